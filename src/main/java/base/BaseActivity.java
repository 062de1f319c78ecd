package base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 视频页面基类：在 BaseAppCompatActivity 的页面登记之外，提供当前页面引用和主线程 Handler。
 * mHandler 不是 final，子类销毁时可以清空它。
 */
public abstract class BaseActivity extends BaseAppCompatActivity {
    protected Activity mBaseActivity = this;
    //主线程handler
    protected Handler mHandler = new Handler(Looper.getMainLooper());
}
