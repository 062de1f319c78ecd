package com.garratix.rn.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.garratix.rn.R;
import com.xujiaji.happybubble.BubbleDialog;

/**
 * The home screen's "+" bubble menu (layout home_bubble): add a device or scan a QR code. A tap
 * reports the entry's label to the listener; the caller dismisses the dialog.
 */
public class CustomOperateDialog extends BubbleDialog implements View.OnClickListener {
    private static final String ADD_DEVICE = "添加设备";
    private static final String SCAN = "扫一扫";

    private OnClickCustomButtonListener mListener;

    public CustomOperateDialog(Context context) {
        super(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.home_bubble, null);
        rootView.findViewById(R.id.tv_add_device).setOnClickListener(this);
        rootView.findViewById(R.id.tv_scan).setOnClickListener(this);
        addContentView(rootView);
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }
        if (v.getId() == R.id.tv_add_device) {
            mListener.onClick(ADD_DEVICE);
        } else if (v.getId() == R.id.tv_scan) {
            mListener.onClick(SCAN);
        }
    }

    public void setClickListener(OnClickCustomButtonListener listener) {
        this.mListener = listener;
    }

    public interface OnClickCustomButtonListener {
        void onClick(String label);
    }
}
