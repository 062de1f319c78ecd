package com.garratix.rn.home;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garratix.rn.R;
import com.xujiaji.happybubble.BubbleDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The live view's pet-teasing bubble menu (layout dialog_webrtc): four dog actions, four cat
 * actions and the automatic/manual teasing modes. A tap reports the entry's label to the listener;
 * the caller dismisses the dialog.
 */
public class CustomOperateDialogWebrtc extends BubbleDialog implements View.OnClickListener {
    private static final int[] IDS = {
            R.id.tv_dog_pant, R.id.tv_dog_company, R.id.tv_dog_want_play, R.id.tv_dog_excited,
            R.id.tv_cat_angry, R.id.tv_cat_company, R.id.tv_cat_coquetry, R.id.tv_cat_play,
            R.id.tv_auto_pet, R.id.tv_manual_pet};
    private static final String[] LABELS = {
            "狗狗喘气", "狗狗陪伴", "狗狗想玩", "狗狗兴奋",
            "猫咪生气", "猫咪陪伴", "猫咪撒娇", "猫咪玩耍",
            "自动逗宠", "手动逗宠"};

    private final Map<String, TextView> buttons = new HashMap<>();
    private OnClickCustomButtonListener mListener;

    public CustomOperateDialogWebrtc(Context context) {
        super(context);
        View rootView = LayoutInflater.from(context).inflate(R.layout.dialog_webrtc, null);
        for (int i = 0; i < IDS.length; i++) {
            TextView button = rootView.findViewById(IDS[i]);
            button.setTag(LABELS[i]);
            button.setOnClickListener(this);
            buttons.put(LABELS[i], button);
        }
        addContentView(rootView);
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onClick((String) v.getTag());
        }
    }

    public void setClickListener(OnClickCustomButtonListener listener) {
        this.mListener = listener;
    }

    /**
     * Colours the entry with this label. A mode is shown highlighted only while the laser is on,
     * so with laser false the entry goes back to black whatever color is passed.
     */
    public void setButtonTextColor(String label, int color, boolean laser) {
        TextView button = buttons.get(label);
        if (button != null) {
            button.setTextColor(laser ? color : Color.BLACK);
        }
    }

    public interface OnClickCustomButtonListener {
        void onClick(String label);
    }
}
