package base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garratix.rn.application.ALiApplication;

/**
 * 页面基类：创建时登记到 ALiApplication 的已打开页面列表，销毁时移除。
 * finishAllActivity 和回到前台的 onFront 都依赖这份列表。
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ALiApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ALiApplication.getInstance().removeActivity(this);
    }
}
