/*
 * Base screen for each step of the device binding flow. onCreate sends a UmamiClient report before
 * calling super.onCreate, then sets the layout chosen by the subclass. The insets listener pads
 * the root view, fills in the default title and subtitle, wires the back button, and shows the
 * step number and indicator dots from getStepIndex. It then calls initViews last, so subclasses
 * can override those defaults. Subclasses must supply getBaseLayout and getStepIndex.
 */
package com.garratix.rn.device.binding;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import base.BaseAppCompatActivity;

import com.bumptech.glide.Glide;
import com.garratix.rn.R;
import com.garratix.rn.utils.UmamiClient;

public abstract class BaseBindingStepActivity extends BaseAppCompatActivity {

    private final UmamiClient umamiClient = new UmamiClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        umamiClient.send(this);
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(getBaseLayout());
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            //设置title
            TextView title = v.findViewById(R.id.tv_title);
            title.setText(R.string.ble_binding_title);
            TextView defaultSubTitle = v.findViewById(R.id.tv_sub_title);
            defaultSubTitle.setText(R.string.ble_binding_sub_title);
            //返回按钮
            v.findViewById(R.id.img_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            TextView stepIndex = v.findViewById(R.id.step_idx);
            // The step index starts at 0 but is displayed starting at 1, so a step index of 2
            // shows "3".
            stepIndex.setText(String.valueOf(getStepIndex() + 1));
            //step indicator dot
            ViewGroup stepIndicator = v.findViewById(R.id.step_indicator);
            int indicatorCnt = stepIndicator.getChildCount();
            // Each dot whose position equals the step index gets the primary color, and every
            // other dot gets gray. If the index is at or beyond the child count, no dot is
            // highlighted.
            for (int i = 0; i < indicatorCnt; i++) {
                View dot = stepIndicator.getChildAt(i);
                if (i == getStepIndex()) {
                    dot.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    dot.setBackgroundColor(getResources().getColor(R.color.gray_ddd));
                }
            }
            // Called after the defaults are applied, so whatever a subclass sets here wins.
            // Because it runs inside the listener, it repeats on each inset dispatch.
            initViews(v, insets);
            return insets;
        });
    }

    /**
     * Does nothing by default, so subclasses that need no extra view setup can skip overriding it.
     */
    protected void initViews(View rootView, WindowInsetsCompat insets) {

    }

    /**
     * Loads the image through Glide, showing the loading drawable until the image arrives, then
     * scales it to fit inside the view.
     */
    public final void loadImageFromUrl(String url, ImageView imageView) {
        Glide.with(this)
                .load(url)
                .fitCenter()
                .placeholder(R.drawable.ui_loading)
                .into(imageView);
    }

    /**
     * 获取实际布局文件
     *
     * @return 布局文件
     */
    protected abstract int getBaseLayout();

    /**
     * 当前步骤序号（从 0 开始）
     *
     * @return 步骤序号
     */
    protected abstract int getStepIndex();

}
