// Stand-in for the HappyBubble library's BubbleDialog: a Dialog shown next to the view that was tapped.
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A subclass sets its content with addContentView(View) (or Dialog's own setContentView), the
 * caller picks the side with setPosition and the anchor with setClickedView, then show() places
 * the window on that side of the anchor.
 */
public class BubbleDialog extends Dialog {

    /** Which side of the clicked view the bubble appears on. */
    public enum Position {
        LEFT, TOP, RIGHT, BOTTOM
    }

    private Position mPosition = Position.BOTTOM;
    private View mClickedView;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
    }

    public BubbleDialog setPosition(Position position) {
        mPosition = position;
        return this;
    }

    public BubbleDialog setClickedView(View view) {
        mClickedView = view;
        return this;
    }

    public BubbleDialog addContentView(View view) {
        setContentView(view);
        return this;
    }

    @Override
    public void show() {
        if (mClickedView != null) {
            placeNextToClickedView();
        }
        super.show();
    }

    private void placeNextToClickedView() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        // The content keeps its own look and size (no dialog frame, no minimum dialog width).
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // x/y below are screen coordinates, as getLocationOnScreen gives them.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        View decor = window.getDecorView();
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        decor.measure(unspecified, unspecified);
        int width = decor.getMeasuredWidth();
        int height = decor.getMeasuredHeight();

        int[] location = new int[2];
        mClickedView.getLocationOnScreen(location);
        int anchorWidth = mClickedView.getWidth();
        int anchorHeight = mClickedView.getHeight();

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.START;
        params.width = width;
        params.height = height;
        switch (mPosition) {
            case LEFT:
                params.x = location[0] - width;
                params.y = location[1] + (anchorHeight - height) / 2;
                break;
            case TOP:
                params.x = location[0] + (anchorWidth - width) / 2;
                params.y = location[1] - height;
                break;
            case RIGHT:
                params.x = location[0] + anchorWidth;
                params.y = location[1] + (anchorHeight - height) / 2;
                break;
            case BOTTOM:
            default:
                params.x = location[0] + (anchorWidth - width) / 2;
                params.y = location[1] + anchorHeight;
                break;
        }
        window.setAttributes(params);
    }
}
