/*
 * Gives web screens one shared static entry point that passes the address and title on to
 * StartWebViewActivity.
 */
package base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 网页页面的基类；网页页面本身是 StartWebViewActivity，startAct 打开它并带上地址和标题。
 */
public abstract class BaseWebViewActivity extends AppCompatActivity {

    public static void startAct(Context mFromActivity, String mStrUrl, String mStrTitle) {
        StartWebViewActivity.startAct(mFromActivity, mStrUrl, mStrTitle);
    }
}
