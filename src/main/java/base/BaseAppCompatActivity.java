/*
 * Adds every screen to the application's list of open screens when it is created and removes it
 * when it is destroyed. It also sends a page visit for annotated screens, except binding steps.
 */
package base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garratix.rn.application.ALiApplication;
import com.garratix.rn.device.binding.BaseBindingStepActivity;
import com.garratix.rn.utils.UmamiClient;
import com.garratix.rn.utils.UmamiUrl;

/**
 * 页面基类：创建时登记到 ALiApplication 的已打开页面列表，销毁时移除。
 * finishAllActivity 和回到前台的 onFront 都依赖这份列表。
 * 带 @UmamiUrl 的页面在创建时发送一次页面访问；绑定步骤页由 BaseBindingStepActivity 自己发送。
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs inside super.onCreate of the subclass, so the screen is in the list before the
        // subclass's own setup code runs.
        ALiApplication.getInstance().addActivity(this);
        if (getClass().isAnnotationPresent(UmamiUrl.class) && !(this instanceof BaseBindingStepActivity)) {
            new UmamiClient().send(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ALiApplication.getInstance().removeActivity(this);
    }
}
