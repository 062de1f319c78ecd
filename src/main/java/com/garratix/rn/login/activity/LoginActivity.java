/*
 * Shows the login-method screen and sends the user to password, SMS or WeChat login, each gated on
 * the agreement checkbox being ticked. Password and SMS login open child activities for a result,
 * and onActivityResult closes this screen when one of them returns RESULT_OK. WeChat login goes
 * through the LoginManager singleton. On success its callback marks the app status normal, opens
 * MainActivity and finishes this screen. onCreate must inflate the layout before initViews, and
 * initViews must run before setupLoginMethodListeners, which attaches listeners to the fields that
 * initViews assigns.
 */
package com.garratix.rn.login.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import base.BaseAppCompatActivity;
import base.StartWebViewActivity;

import com.garratix.rn.MainActivity;
import com.garratix.rn.R;
import com.garratix.rn.application.ALiApplication;
import com.garratix.rn.login.manager.LoginManager;
import com.garratix.rn.utils.UmamiUrl;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import tool.AppStatusConstant;
import tool.AppStatusManager;

@UmamiUrl("/login")
public class LoginActivity extends BaseAppCompatActivity {
    
    private static final String TAG = "LoginActivity";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; they
     * only need to be distinct from each other.
     */
    private static final int PASSWORD_LOGIN_REQUEST = 1001;
    private static final int SMS_LOGIN_REQUEST = 1002;
    private static final int REGISTER_REQUEST = 1003;
    
    private LinearLayout btnPasswordLogin;
    private LinearLayout btnWeChatLogin;

    private CheckBox cbAgreement;
    private TextView tvForgotPassword;
    private ProgressBar progressBar;
    
    private LoginManager loginManager;
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // Inflating the layout comes first because every findViewById in initViews would return
        // null without it.
        setContentView(R.layout.login_method_selection);
        //get api实例
        api = ALiApplication.getWxApi();
        Log.d(TAG, "onCreate: 获取微信API实例: " + (api != null ? "成功" : "失败"));

        // 初始化管理器
        loginManager = LoginManager.getInstance();

        // Order matters: setupLoginMethodListeners dereferences btnPasswordLogin, btnWeChatLogin
        // and tvForgotPassword, which initViews assigns, and it also uses the loginManager set
        // just above.
        initViews();
        setupLoginMethodListeners();
        setupPrivacyPolicy();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        btnPasswordLogin = findViewById(R.id.btnPasswordLogin);
        btnWeChatLogin = findViewById(R.id.btnWeChatLogin);
        cbAgreement = findViewById(R.id.cbAgreement);
        tvForgotPassword = findViewById(R.id.forgetPassword);
        progressBar = findViewById(R.id.progressBar);
        LinearLayout llSmsLogin = findViewById(R.id.btnSmsLogin);
        llSmsLogin.setOnClickListener(v -> {
            // Each login entry point repeats this gate: if the agreement is unticked, it shows a
            // toast and returns before any navigation.
            if(!cbAgreement.isChecked()) {
                Toast.makeText(this,"请阅读并同意服务协议",Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(LoginActivity.this, SmsLoginActivity.class);
            startActivityForResult(intent, SMS_LOGIN_REQUEST);
        });
    }

    /**
     * 设置登录方式监听器
     */
    private void setupLoginMethodListeners() {
        // 密码登录
        btnPasswordLogin.setOnClickListener(v -> {
            if(!cbAgreement.isChecked()) {
                Toast.makeText(this,"请阅读并同意服务协议",Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(LoginActivity.this, PasswordLoginActivity.class);
            startActivityForResult(intent, PASSWORD_LOGIN_REQUEST);
        });

        // 微信登录
        btnWeChatLogin.setOnClickListener(v -> {
            if(!cbAgreement.isChecked()) {
                Toast.makeText(this,"请阅读并同意服务协议",Toast.LENGTH_SHORT).show();
                return;
            }
            // The button stays disabled until a callback arrives, so repeated taps cannot start
            // overlapping WeChat logins; both onSuccess and onError re-enable it.
            btnWeChatLogin.setEnabled(false);
            // 调用微信登录
            loginManager.loginWithWeChat(new LoginManager.WeChatLoginCallback() {
                @Override
                public void onSuccess(String message) {
                    // Callback work is posted to the UI thread because it touches views and starts
                    // activities.
                    runOnUiThread(() -> {
                        btnWeChatLogin.setEnabled(true);
                        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                        // Marks the app status normal before leaving, then starts MainActivity and
                        // finishes this screen, so pressing back does not return to login.
                        AppStatusManager.getInstance().setAppStatus(AppStatusConstant.STATUS_NORMAL);
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                        // 防闪方案：禁用切换动画
                        overridePendingTransition(0, 0);
                    });
                }
                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        // Restores the idle UI by hiding the progress bar and enabling the button
                        // again, so the user can retry.
                        progressBar.setVisibility(View.GONE);
                        btnWeChatLogin.setEnabled(true);
                        Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        });
        // 忘记密码
        tvForgotPassword.setOnClickListener(v -> {
            // Forgot-password has no agreement gate; it opens a web page through
            // StartWebViewActivity instead of a native screen.
            StartWebViewActivity.startAct(this,"https://ipc-app.example/zh/login/forgetPwd","忘记密码");
        });
    }
    /**
     * 设置隐私政策链接，精准点击跳转对应URL
     */
    private void setupPrivacyPolicy() {
        TextView tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy);

        // 1. 构建可点击的ClickableSpan
        SpannableString spannableString = new SpannableString(
                "我已阅读并同意《用户协议》和《隐私政策》"
        );

        // 2. 用户协议点击跳转
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Passes null as the title here, while the other two web pages pass a title
                // string.
                StartWebViewActivity.startAct(LoginActivity.this,"https://ipc-app.example/zh/resource/userAgreement",null);
            }

        };

        // 3. 隐私政策点击跳转
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                StartWebViewActivity.startAct(LoginActivity.this, "https://ipc-app.example/zh/resource/privacyPolicy","隐私政策");
            }


        };

        // 4. 设置span的范围（精准匹配文字位置）
        int userAgreementStart = spannableString.toString().indexOf("《用户协议》");
        // The ranges come from searching the literal text, so they follow any change in wording.
        // For the current string, the first marker spans 7 to 13 and the second 14 to 20. If a
        // marker were missing, indexOf would return -1 and setSpan would throw.
        int userAgreementEnd = userAgreementStart + "《用户协议》".length();
        int privacyPolicyStart = spannableString.toString().indexOf("《隐私政策》");
        int privacyPolicyEnd = privacyPolicyStart + "《隐私政策》".length();

        // 5. 应用span
        spannableString.setSpan(userAgreementSpan, userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacyPolicySpan, privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 设置统一颜色
        spannableString.setSpan(
                new ForegroundColorSpan(Color.BLACK),
                userAgreementStart,
                userAgreementEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannableString.setSpan(
                new ForegroundColorSpan(Color.BLACK),
                privacyPolicyStart,
                privacyPolicyEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // 去除点击时的下划线
        spannableString.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                // Clearing the flag in updateDrawState turns this UnderlineSpan into one that
                // removes underlining over the same range as the ClickableSpan.
                ds.setUnderlineText(false);
            }
        }, userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(new UnderlineSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 6. 设置到TextView并启用点击功能
        tvPrivacyPolicy.setText(spannableString);
        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the text would
        // still show but would not respond to taps.
        tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 处理子页面返回结果
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are acted on; a cancelled child returns the user here with this
        // screen still open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PASSWORD_LOGIN_REQUEST: // 密码登录
                case SMS_LOGIN_REQUEST:      // 验证码登录
                // The three codes fall through to one branch, so any successful child closes this
                // screen without starting MainActivity from here.
                case REGISTER_REQUEST:       // 注册跳转
                    // 登录成功，回到主页
                    finish();
                    // 防闪方案：禁用切换动画
                    overridePendingTransition(0, 0);
                    break;
            }
        }
    }
}
