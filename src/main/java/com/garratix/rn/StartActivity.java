/*
 * Routes the app at launch. When the stored "login" flag is 1 (the accept button writes it), a
 * non-empty stored access token opens MainActivity and anything else opens LoginActivity. Any
 * other flag value first shows a consent dialog. In that dialog's text, two bracketed titles are
 * made tappable, coloured and not underlined, and each opens its page in BaseWebViewActivity. Each
 * navigation helper sets the app status to normal, starts its target, finishes this activity and
 * turns off the transition animation, so this launch screen does not stay in the back stack.
 */
package com.garratix.rn;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import base.BaseWebViewActivity;
import base.StartWebViewActivity;

import com.kongzue.dialogx.dialogs.MessageDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.garratix.rn.login.activity.LoginActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import tool.AppStatusConstant;
import tool.AppStatusManager;
import tool.PreferenceUtils;

public class StartActivity extends AppCompatActivity {

    // 填写从微信开放平台申请到的AppID
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    // IWXAPI是第三方app和微信通信的openapi接口
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 启用边到边显示
        EdgeToEdge.enable(this);
        // The layout is set before routing, but the routing helpers finish this activity at once,
        // so it is only visible behind the consent dialog.
        setContentView(R.layout.activity_start);
        if (PreferenceUtils.getInstance().getIntValue("login") == 1) {
            String token = PreferenceUtils.getInstance().getStringValue("access_token");
            // A null or empty token counts as logged out even when the flag is 1.
            if (token != null && !token.isEmpty()) {
                startMainActivity();
            } else {
                startLoginActivity();
            }
        } else {
            showPriviceAndUserDialog();
        }
    }

    private void startMainActivity() {
        AppStatusManager.getInstance().setAppStatus(AppStatusConstant.STATUS_NORMAL);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish() comes right after startActivity, and overridePendingTransition(0, 0) follows
        // both, so neither the closing screen nor the opening one animates.
        finish();
        overridePendingTransition(0, 0);
    }
    private void startWebViewActivity() {
        AppStatusManager.getInstance().setAppStatus(AppStatusConstant.STATUS_NORMAL);
        Intent intent = new Intent(this, StartWebViewActivity.class);
        intent.putExtra("WEB_URL", "https://app-portal.example");
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    private void startLoginActivity() {
        AppStatusManager.getInstance().setAppStatus(AppStatusConstant.STATUS_NORMAL);
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    private void showPriviceAndUserDialog() {
        // Title, message and button texts are empty because the start_dialog layout bound below
        // supplies all visible content and both buttons.
        MessageDialog.show("", "", "", "")
                .setCustomView(new OnBindView<MessageDialog>(R.layout.start_dialog) {
                    @Override
                    public void onBind(MessageDialog dialog, View v) {
                        TextView btn_no = v.findViewById(R.id.btn_no);
                        TextView btn_yes = v.findViewById(R.id.btn_yes);
                        TextView message = v.findViewById(R.id.message);
                        int colorPrimary = ContextCompat.getColor(v.getContext(), R.color.colorPrimary);
                        // 1. 创建 SpannableString
                        String fullText = "请您务必仔细阅读，充分理解服务协议和隐私政策各条款，包括但不限于为了向您提供即时通讯，内容分享等服务，我们需要收集您的设备信息和个人信息。您可阅读《隐私政策》和《服务协议》了解详细信息，如您同意，请点击接受我们的服务。";
                        SpannableString spannableString = new SpannableString(fullText);

                        /** 2. 设置点击事件 **/
                        ClickableSpan clickablePolicy = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Opens the linked page inside the app, with the given string as
                                // the page title.
                                BaseWebViewActivity.startAct(StartActivity.this, "https://app-portal.example/zh/resource/privacyPolicy", "隐私政策");
                            }
                        };

                        ClickableSpan clickableAgreement = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                BaseWebViewActivity.startAct(StartActivity.this, "https://app-portal.example/zh/resource/userAgreement", "服务协议");
                            }
                        };

                        /** 3. 计算点击区域并设置 Span**/
                        // 1.找到《隐私政策》的位置
                        int ysStart = fullText.indexOf("《隐私政策》");
                        // The end index is exclusive and the brackets are included. Each title is
                        // 6 characters, so a title found at index k gets a span covering [k, k+6).
                        // Both titles are in fullText, so indexOf never returns -1 here. If the
                        // text were edited to drop a title, the start would become -1 and setSpan
                        // would throw IndexOutOfBoundsException.
                        int ysEnd = ysStart + "《隐私政策》".length();

                        // 2.找到《服务协议》的位置
                        int xyStart = fullText.indexOf("《服务协议》");
                        int xyEnd = xyStart + "《服务协议》".length();

                        // 3. 设置点击私密和协议
                        spannableString.setSpan(clickablePolicy, ysStart, ysEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The colour span covers exactly the same range as the click span, so the
                        // visible highlight matches the tappable area.
                        spannableString.setSpan(new ForegroundColorSpan(colorPrimary), ysStart, ysEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(clickableAgreement, xyStart, xyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new ForegroundColorSpan(colorPrimary), xyStart, xyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // 4.在Android中，TextView默认不支持链接文本的点击事件，需要调用setMovementMethod才能触发
                        // 并去掉下划线
                        UnderlineSpan underlineSpan = new UnderlineSpan() {
                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                ds.setUnderlineText(false); // 不显示下划线
                            }
                        };
                        // Each range gets its own override instance, which clears the underline
                        // that ClickableSpan draws by default.
                        UnderlineSpan underlineSpanAgreement = new UnderlineSpan() {
                            @Override
                            public void updateDrawState(@NonNull TextPaint ds) {
                                ds.setUnderlineText(false); // 不显示下划线
                            }
                        };
                        spannableString.setSpan(underlineSpan, ysStart, ysEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 下划线
                        spannableString.setSpan(underlineSpanAgreement, xyStart, xyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 下划线

                        message.setText(spannableString);
                        message.setMovementMethod(LinkMovementMethod.getInstance());

                        btn_no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Declining leaves the flag unchanged, so the dialog appears again
                                // on the next launch.
                                dialog.dismiss();
                                finish();
                            }
                        });
                        btn_yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The flag is saved before navigating, so the next launch skips
                                // the dialog. The dialog is not dismissed here; startLoginActivity
                                // finishes this activity instead.
                                PreferenceUtils.getInstance().setIntValue("login", 1);
                                startLoginActivity();
                            }
                        });
                    }
                });
    }
}
