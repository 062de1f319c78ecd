/*
 * Two buttons drive two AuthManager requests: one asks for a code to be sent to the typed number,
 * the other signs in with number and code. Sign-in ends through the callback shared with password
 * login. Each button is off while its request runs.
 */
package com.garratix.rn.login.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import base.BaseAppCompatActivity;

import com.garratix.rn.R;
import com.garratix.rn.login.manager.AuthManager;


import tool.ToastUtil;

/**
 * 短信验证码登录
 * Started by LoginActivity for a result: RESULT_OK after a successful login lets it close too.
 */
public class SmsLoginActivity extends BaseAppCompatActivity {

    private EditText etPhoneNumber;
    private EditText etVerificationCode;
    private Button btnGetCode;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_login);
        etPhoneNumber = findViewById(R.id.etPhoneNumber);
        etVerificationCode = findViewById(R.id.etVerificationCode);
        btnGetCode = findViewById(R.id.btnGetCode);
        btnLogin = findViewById(R.id.btnLogin);
        btnGetCode.setOnClickListener(v -> sendCode());
        btnLogin.setOnClickListener(v -> login());
    }

    /**
     * 获取验证码
     */
    private void sendCode() {
        // Only surrounding spaces are trimmed; nothing is checked here, so an empty number still
        // goes to AuthManager.
        String phone = etPhoneNumber.getText().toString().trim();
        // Both outcomes turn the button back on, so the user can ask again as soon as the request
        // answers.
        btnGetCode.setEnabled(false);
        AuthManager.getInstance().sendSmsCode(phone, new AuthManager.VerificationCodeCallback() {
            @Override
            public void onSuccess(String message) {
                btnGetCode.setEnabled(true);
                ToastUtil.ToastCenter(SmsLoginActivity.this, message);
            }

            @Override
            public void onError(String error) {
                btnGetCode.setEnabled(true);
                ToastUtil.ToastCenter(SmsLoginActivity.this, error);
            }
        });
    }

    /**
     * 验证码登录
     */
    private void login() {
        String phone = etPhoneNumber.getText().toString().trim();
        // The code is trimmed as well, so spaces pasted around it do not break the login.
        String code = etVerificationCode.getText().toString().trim();
        // Disabled while the request runs; the error path enables it again.
        btnLogin.setEnabled(false);
        // The shared callback is given this screen and its button: it finishes the screen on
        // success and turns the button back on on error.
        AuthManager.getInstance().smsLogin(phone, code, PasswordLoginActivity.ending(this, btnLogin));
    }
}
