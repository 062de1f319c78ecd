package com.garratix.rn.login.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import base.BaseAppCompatActivity;

import com.garratix.rn.MainActivity;
import com.garratix.rn.R;
import com.garratix.rn.login.manager.AuthManager;

import org.json.JSONObject;

import tool.AppStatusConstant;
import tool.AppStatusManager;
import tool.ToastUtil;

/**
 * 账号密码登录
 * Started by LoginActivity for a result: RESULT_OK after a successful login lets it close too.
 */
public class PasswordLoginActivity extends BaseAppCompatActivity {

    private EditText etUsername;
    private EditText etPassword;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_login);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString();
        // Disabled while the request runs; the error path enables it again.
        btnLogin.setEnabled(false);
        AuthManager.getInstance().nativeLogin(username, password, ending(this, btnLogin));
    }

    /** How both login screens end: MainActivity on success, the server's error (and the button again) otherwise. */
    static AuthManager.AuthCallback ending(Activity screen, View btnLogin) {
        return new AuthManager.AuthCallback() {
            @Override
            public void onAuthSuccess(JSONObject userInfo) {
                AppStatusManager.getInstance().setAppStatus(AppStatusConstant.STATUS_NORMAL);
                screen.startActivity(new Intent(screen, MainActivity.class));
                screen.setResult(RESULT_OK);
                screen.finish();
                // 防闪方案：禁用切换动画
                screen.overridePendingTransition(0, 0);
            }

            @Override
            public void onAuthError(String error) {
                btnLogin.setEnabled(true);
                ToastUtil.ToastCenter(screen, error);
            }
        };
    }
}
