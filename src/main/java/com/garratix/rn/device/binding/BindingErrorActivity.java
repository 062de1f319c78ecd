/*
 * Binding failure screen, shown as step 3 with the third dot highlighted. It clears the default
 * subtitle and offers an exit button that returns to MainActivity.
 */
package com.garratix.rn.device.binding;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.WindowInsetsCompat;

import com.garratix.rn.MainActivity;
import com.garratix.rn.R;
import com.garratix.rn.utils.UmamiUrl;

/**
 * 绑定失败页
 */
@UmamiUrl(value = "/pixelbot/device/binding/binding_error")
public class BindingErrorActivity extends BaseBindingStepActivity {

    @Override
    protected int getBaseLayout() {
        return R.layout.activity_binding_error;
    }

    @Override
    protected int getStepIndex() {
        return 2;
    }

    @Override
    protected void initViews(View rootView, WindowInsetsCompat insets) {
        super.initViews(rootView, insets);
        TextView subTitle = rootView.findViewById(R.id.tv_sub_title);
        // This works only because the base class calls initViews after it has set the default
        // subtitle.
        subTitle.setText("");
        Button exitBtn = rootView.findViewById(R.id.exitBtn);
        exitBtn.setEnabled(true);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindingErrorActivity.this, MainActivity.class);
                // CLEAR_TOP brings an existing MainActivity in the task to the front and removes
                // the activities above it. This closes the binding screens without calling finish.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Passing 0 for both animations turns off the transition animation.
                overridePendingTransition(0, 0);
            }
        });
    }
}
