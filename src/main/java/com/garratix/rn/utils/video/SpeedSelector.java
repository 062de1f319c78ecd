/*
 * Builds a dialog that lists four playback speeds as tappable text rows and highlights the row
 * whose value equals the speed passed in. The constructor inflates the layout, fills the list and
 * records each row in itemViews. setOnClickListener then attaches one listener to all of those
 * rows, so it must be called after construction before any row responds. setClickedView only
 * records the screen position of a view, and a one-shot layout listener records the dialog's
 * measured size once it is laid out.
 */
package com.garratix.rn.utils.video;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratix.rn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeedSelector extends Dialog {
    private View.OnClickListener clickListener;
    private final Handler handler = new Handler();
    /**
     * Holds the rows in the order they were added, 2.0x first and 0.5x last. setOnClickListener
     * walks only this list, so a row added to the layout but not here would get no listener.
     */
    private final List<View> itemViews = new ArrayList<>();
    private View rootView;
    /**
     * Both stay 0 until the first layout pass fills them in from the global layout listener.
     */
    private int width, height;

    private int clickedViewX, clickedViewY; // 点击的内容物的位置

    private float currentSpeed;


    /**
     * 构造函数，初始化选择器
     *
     * @param context      上下文
     * @param currentSpeed 当前速度
     */
    public SpeedSelector(Context context, float currentSpeed) {
        super(context, R.style.SpeedSelectDialogTheme);

        itemViews.clear();

        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.video_speed_selector, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(47, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(rootView);
        // 设置透明背景、居中、自适应大小且不变暗
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setDimAmount(0f);
        }

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself on the first call makes the size capture run once; without it,
                // every later layout pass would overwrite width and height.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // 在这里获取宽度和高度
                width = rootView.getWidth();
                height = rootView.getHeight();

                Log.d(SpeedSelector.class.getName(),"Width: " + width + ", Height: " + height);
            }
        });

        this.currentSpeed = currentSpeed;

        LinearLayout linearLayout = rootView.findViewById(R.id.speed_list);
        // Clears any children declared in the layout, so only the four rows built below appear.
        linearLayout.removeAllViews();
        final float density = context.getResources().getDisplayMetrics().density;//屏幕密度

        //添加textview
        for (String item : Arrays.asList("2.0x", "1.5x", "1.0x", "0.5x")) {
            // Strips the suffix to get the number, so "1.5x" becomes 1.5f, which is then compared
            // with currentSpeed.
            float itemValue = Float.parseFloat(item.replace("x", ""));
            TextView speedText = new TextView(getContext());
            speedText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Padding is given in dp and converted to pixels; at density 2.0 this is 20 px left
            // and right and 2 px top and bottom.
            speedText.setPadding(Math.round(10 * density), Math.round(1 * density), Math.round(10 * density), Math.round(1 * density));

            speedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            speedText.setText(item);
            speedText.setTag("itemText");

            // This is exact float equality: a currentSpeed of 1.5f highlights the "1.5x" row, but
            // a value such as 1.25f matches none, and every row keeps the unselected colors.
            if (currentSpeed == itemValue) {
                speedText.setTextColor(context.getResources().getColor(R.color.black_1a1a1a));
                speedText.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                speedText.setTextColor(context.getResources().getColor(com.kongzue.dialogx.R.color.white));
                speedText.setBackgroundColor(context.getResources().getColor(R.color.gray_2B33_alpha70));
            }

            itemViews.add(speedText);

            linearLayout.addView(speedText);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * 设置点击的视图位置
     *
     * @param view 点击的视图
     * @return 当前对象，支持链式调用
     */
    public SpeedSelector setClickedView(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        clickedViewX = location[0];
        clickedViewY = location[1];
        Log.i(SpeedSelector.class.getName(),"clickedViewX:" + clickedViewX);
        Log.i(SpeedSelector.class.getName(),"clickedViewY:" + clickedViewY);
        Log.i(SpeedSelector.class.getName(),"clickedViewWidth:" + view.getWidth());
        return this;
    }

    /**
     * Replaces the listener on every row. Because all rows share one listener, it must tell the
     * rows apart itself, for example by the clicked TextView's text.
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        for (View itemView : itemViews) {
            itemView.setOnClickListener(clickListener);
        }
    }

}
