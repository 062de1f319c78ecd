/*
 * Drives the sign-in screens end to end under Robolectric against servers that StandIns starts
 * once for the class: password, SMS and WeChat sign-in, the agreement checkbox and its links, and
 * NetworkManager's token refresh and logout. Each test starts from cleared preferences and a token
 * lifetime of 3600. Network replies arrive on background threads, so await keeps idling the main
 * looper until a condition holds. Preferences, AuthManager and NetworkManager are singletons read
 * across steps, which is why each test resets the shared result holder and the stored token before
 * the next call.
 */
package com.garratix.rn.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import base.StartWebViewActivity;

import com.garratix.rn.MainActivity;
import com.garratix.rn.R;
import com.garratix.rn.StandIns;
import com.garratix.rn.StartActivity;
import com.garratix.rn.login.activity.LoginActivity;
import com.garratix.rn.login.activity.PasswordLoginActivity;
import com.garratix.rn.login.activity.SmsLoginActivity;
import com.garratix.rn.login.manager.AuthManager;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import tool.PreferenceUtils;

/** Jobs 5-9: password, SMS and WeChat sign-in, the login screen's rules, session upkeep. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    /**
     * Used both to type into the SMS form and to read back the code the SMS server recorded for
     * this number.
     */
    private static final String PHONE = "13800000000";

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for the class because every test talks to the same servers; stopped again
        // in stopServers.
        StandIns.startServers();
    }

    @AfterClass
    public static void stopServers() {
        StandIns.stop();
    }

    @Before
    public void reset() {
        // Clearing preferences drops any "access_token" a previous test stored, so no test starts
        // signed in.
        PreferenceUtils.getInstance().clearPreference();
        // Restores the token lifetime on the shared servers, so a test that changes it does not
        // affect the next one.
        StandIns.servers.setTokenLifetime(3600);
    }

    /**
     * Checks the condition, then sleeps 50 ms and idles the main looper so callbacks posted from
     * network threads can run, for up to 15 seconds; the final assertTrue fails the test on
     * timeout. A condition that is already true returns at once, without idling.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String toast() {
        // Null when no toast has been shown yet.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String token() {
        // Holds the id token after a sign-in and "" after logout, as the last test asserts.
        return PreferenceUtils.getInstance().getStringValue("access_token");
    }

    private static <T extends Activity> T open(Class<T> c, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners are ready; a null intent gives the activity a default one.
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static LoginActivity loginScreen(boolean agreed) {
        // Returns the resumed login screen with the agreement box set as asked; false drives the
        // refusal path.
        LoginActivity login = open(LoginActivity.class, null);
        ((CheckBox) login.findViewById(R.id.cbAgreement)).setChecked(agreed);
        return login;
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Signed in: MainActivity opened, the login screen closed, and "access_token" holds the id token. */
    private static void assertSignedIn(Activity from) {
        // getNextStartedActivity removes the intent it returns, so this check can only be made
        // once per start.
        assertEquals(MainActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        // The stored token must be the AuthManager's current id token, not some other token from
        // the response.
        assertEquals(AuthManager.getInstance().getCurrentAuthState().getIdToken(), token());
        // A JWT-shaped token: header, payload and signature joined by two dots, giving three
        // parts.
        assertEquals(3, token().split("\\.").length);
    }

    @Test
    public void passwordLoginSignsInAndWrongPasswordStays() throws Exception {
        // The agreement must be accepted, or the password button only shows a toast and starts
        // nothing.
        LoginActivity login = loginScreen(true);
        login.findViewById(R.id.btnPasswordLogin).performClick();
        // The intent is kept so its result can later be handed back to the login screen.
        Intent request = shadowOf(login).getNextStartedActivity();
        PasswordLoginActivity p = open(PasswordLoginActivity.class, request);
        type(p, R.id.etUsername, "demo");
        type(p, R.id.etPassword, "wrong");
        p.findViewById(R.id.btnLogin).performClick();
        // The re-enabled login button marks the end of the failed request, after which the error
        // toast can be read.
        await(() -> p.findViewById(R.id.btnLogin).isEnabled());
        assertTrue(toast().contains("用户名或密码错误"));
        // A wrong password keeps the form open for another try.
        assertFalse(p.isFinishing());

        type(p, R.id.etPassword, "demo123");
        p.findViewById(R.id.btnLogin).performClick();
        await(p::isFinishing);
        assertSignedIn(p);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // Feeds RESULT_OK back into the login screen as the password screen's answer; the login
        // screen closes on it.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void smsLoginWithTheSentCodeAndWrongCodeShowsError() throws Exception {
        SmsLoginActivity s = open(SmsLoginActivity.class, null);
        type(s, R.id.etPhoneNumber, PHONE);
        s.findViewById(R.id.btnGetCode).performClick();
        // The sent-code toast shows the server has stored a code for PHONE, so lastSmsCode can
        // read it.
        await(() -> "验证码已发送".equals(toast()));
        String code = StandIns.servers.lastSmsCode(PHONE);
        // Picks a wrong code that surely differs from the sent one: "111111" if the server sent
        // "000000", otherwise "000000".
        type(s, R.id.etVerificationCode, code.equals("000000") ? "111111" : "000000");
        s.findViewById(R.id.btnLogin).performClick();
        // As with the password form, the button being enabled again marks the end of the failed
        // request.
        await(() -> s.findViewById(R.id.btnLogin).isEnabled());
        assertTrue(toast().contains("验证码错误"));

        type(s, R.id.etVerificationCode, code);
        s.findViewById(R.id.btnLogin).performClick();
        await(s::isFinishing);
        assertSignedIn(s);
    }

    /** WeChat's part: its answer to the app's sign-in request, sent through the SDK's channel, opens WXEntryActivity. */
    private static void weChatAnswers(Intent request, String code) {
        // A null code stands for the user cancelling: ERR_USER_CANCEL and no code; any other value
        // is a successful answer that carries the code.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = code == null ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        // The state is read back from the app's own request extras, so the answer matches the
        // request it replies to.
        resp.state = new SendAuth.Req(request.getExtras()).state;
        Bundle b = new Bundle();
        resp.toBundle(b);
        // Put into the bundle alongside the response fields before it is handed to the SDK's
        // message channel.
        b.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // Addressed to this app's package, so the channel's intent lands in this app.
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = b;
        // The wrapper reports WeChat's package name, so the message leaves as if WeChat sent it.
        MMessageActV2.send(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // The channel starts the entry activity from the application context, so the intent is
        // taken from the application's queue.
        Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // WXEntryActivity passes the answer on and finishes right after being created.
        assertTrue(open(WXEntryActivity.class, delivered).isFinishing());
    }

    @Test
    public void weChatLoginWithoutAppCancelledAndSignedIn() throws Exception {
        LoginActivity login = loginScreen(true);
        View button = login.findViewById(R.id.btnWeChatLogin);
        button.performClick();
        // Without WeChat installed, the click only shows the not-installed toast.
        assertEquals("您还未安装微信客户端", toast());
        // The button stays enabled, so the user can try again after installing.
        assertTrue(button.isEnabled());

        // WeChat installed: its package, signed with the certificate the SDK checks
        java.lang.reflect.Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        // setAccessible lets the test read the SDK's field whatever its declared access.
        cert.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) cert.get(null))};
        // Registers the package with the expected signature, so the SDK counts WeChat as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);

        button.performClick();
        // Disabled while the app waits for WeChat's answer.
        assertFalse(button.isEnabled());
        Intent request = shadowOf(login).getNextStartedActivity();
        // The request goes to WeChat's package, not to an activity in this app.
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        weChatAnswers(request, null);
        // The cancel handling is posted to the main looper; idling runs it before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已取消微信登录", toast());
        // Re-enabled after the cancel, so a second attempt is possible.
        assertTrue(button.isEnabled());

        button.performClick();
        // The second click's request is taken straight from the queue, since the first one has
        // already been consumed.
        weChatAnswers(shadowOf(login).getNextStartedActivity(), "wx-code");
        await(login::isFinishing);
        assertSignedIn(login);
    }

    @Test
    public void agreementRequiredAndLinksOpenTheWebScreen() {
        LoginActivity login = loginScreen(false);
        // Each of the three sign-in buttons is refused while the agreement box is unchecked.
        for (int id : new int[] {R.id.btnPasswordLogin, R.id.btnSmsLogin, R.id.btnWeChatLogin}) {
            // Reset so the assertion sees this click's toast, not the previous button's.
            ShadowToast.reset();
            login.findViewById(id).performClick();
            assertEquals("请阅读并同意服务协议", toast());
            // A refused click starts no activity.
            assertNull(shadowOf(login).getNextStartedActivity());
        }
        // The refused WeChat click must not leave its button disabled.
        assertTrue(login.findViewById(R.id.btnWeChatLogin).isEnabled());

        login.findViewById(R.id.forgetPassword).performClick();
        assertWebScreen(login, "https://ipc-app.example/zh/login/forgetPwd");
        TextView policy = login.findViewById(R.id.tvPrivacyPolicy);
        // The text's clickable spans in order: the first opens the user agreement, the second the
        // privacy policy, as asserted below.
        ClickableSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class);
        links[0].onClick(policy);
        assertWebScreen(login, "https://ipc-app.example/zh/resource/userAgreement");
        links[1].onClick(policy);
        assertWebScreen(login, "https://ipc-app.example/zh/resource/privacyPolicy");
    }

    private static void assertWebScreen(Activity from, String url) {
        // Takes the next started intent, so each call checks exactly one click.
        Intent web = shadowOf(from).getNextStartedActivity();
        assertEquals(StartWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("WEB_URL"));
    }

    @Test
    public void expiredTokenRefreshedBeforeTheCallAndFailedRefreshLogsOut() throws Exception {
        // One holder for every reply in this test: a user JSONObject or error string from sign-in,
        // then a response string or exception from NetworkManager; it is set to null before each
        // call so await waits for the new reply.
        AtomicReference<Object> result = new AtomicReference<>();
        AuthManager.getInstance().nativeLogin("demo", "demo123", new AuthManager.AuthCallback() {
            @Override
            public void onAuthSuccess(JSONObject userInfo) {
                result.set(userInfo);
            }

            @Override
            public void onAuthError(String error) {
                result.set(error);
            }
        });
        await(() -> result.get() != null);
        // A String here would mean the sign-in itself failed.
        assertTrue(result.get() instanceof JSONObject);

        // an id token that expired a minute ago: refreshed (refresh_token grant) before the call goes out
        String expired = "eyJhbGciOiJIUzI1NiJ9." + Base64.encodeToString(("{\"exp\":" + (System.currentTimeMillis() / 1000 - 60) + "}").getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".sig";
        NetworkManager.NetworkCallback callback = new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                result.set(response);
            }

            @Override
            public void onError(Exception e) {
                result.set(e);
            }
        };
        // The id token is stored already expired; the assertions below check it was refreshed
        // before the profile call went out.
        PreferenceUtils.getInstance().setStringValue("access_token", expired);
        result.set(null);
        NetworkManager.getInstance().get("web/profile/paas/user/v1/user/self", null, callback);
        await(() -> result.get() != null);
        // The profile reply names the demo user, so the call succeeded with the new token.
        assertTrue(String.valueOf(result.get()).contains("demo"));
        // The refresh replaced the stored token…
        assertNotEquals(expired, token());
        // …with the id token AuthManager now holds.
        assertEquals(AuthManager.getInstance().getCurrentAuthState().getIdToken(), token());

        // a call the server answers with an error: the caller hears it, with the server's error code
        result.set(null);
        NetworkManager.getInstance().get("web/no/such/route", null, callback);
        await(() -> result.get() != null);
        // An error reply reaches onError as an exception whose text carries the server's code; the
        // message argument prints whatever came back.
        assertTrue(String.valueOf(result.get()), result.get() instanceof Exception && result.get().toString().contains("0-404"));

        // the refresh token no longer counts: logged out to StartActivity
        StandIns.servers.revokeTokens();
        // The same expired token again; this time the refresh is refused, because the tokens were
        // revoked.
        PreferenceUtils.getInstance().setStringValue("access_token", expired);
        result.set(null);
        NetworkManager.getInstance().get("web/profile/paas/user/v1/user/self", null, callback);
        await(() -> result.get() != null);
        assertTrue(result.get() instanceof Exception);
        // The logout runs on the main looper after the error reaches the caller; idling lets it
        // clear the token, start StartActivity and show its toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", token());
        // StartActivity is started from the application context, so its intent is read from the
        // application's queue.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("云端需要用户信息验证", toast());
    }
}
