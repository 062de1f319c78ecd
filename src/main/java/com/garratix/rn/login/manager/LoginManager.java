/*
 * WeChat sign-in runs in three steps: a fresh PKCE verifier is stored, a one-shot local broadcast
 * receiver is registered, then the authorization request goes to the WeChat app. The receiver
 * removes itself on the first broadcast it gets. It then either reports the failure or passes the
 * code to AuthManager, whose outcome is forwarded to the caller's callback. At most one receiver
 * exists at a time, and it is swapped under this object's lock.
 */
package com.garratix.rn.login.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garratix.rn.application.ALiApplication;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import net.openid.appauth.CodeVerifierUtil;

import org.json.JSONObject;

import java.util.UUID;

import tool.PreferenceUtils;

/**
 * 登录管理器
 * 负责微信登录：拉起微信授权，收到 WXEntryActivity 转发的授权码后交给 AuthManager 换取令牌
 */
public class LoginManager {
    private static final String TAG = "LoginManager";
    /**
     * volatile so that a thread passing the unlocked null check in getInstance sees a fully built
     * instance.
     */
    private static volatile LoginManager instance;
    /**
     * The receiver of the sign-in in progress. A new sign-in replaces it, so one code is sent to
     * the server once.
     */
    private BroadcastReceiver wxAuthReceiver;

    /**
     * 微信登录回调接口
     */
    public interface WeChatLoginCallback {
        void onSuccess(String message);

        void onError(String error);
    }

    private LoginManager() {
    }

    /**
     * 获取LoginManager单例实例
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * 微信登录
     * The PKCE verifier is saved as "code_verifier", where AuthManager.sendWeChatCodeToServer
     * reads it. WXEntryActivity broadcasts "WX_AUTH_SUCCESS" with the extra "code" once WeChat
     * grants the sign-in, or "WX_AUTH_FAILED" with the extra "errCode" when it is cancelled, denied or
     * fails; the result then reaches the callback on the main thread.
     */
    public void loginWithWeChat(WeChatLoginCallback callback) {
        IWXAPI api = ALiApplication.getWxApi();
        // A null api and a missing WeChat app are handled alike: the callback gets the error and
        // nothing is stored or registered.
        if (api == null || !api.isWXAppInstalled()) {
            Log.e(TAG, "loginWithWeChat: 未安装微信");
            callback.onError("您还未安装微信客户端");
            return;
        }

        // 生成 PKCE 参数
        String codeVerifier = CodeVerifierUtil.generateRandomCodeVerifier();
        // Stored before the request goes out, so it is there when the code comes back; each
        // sign-in overwrites the previous verifier.
        PreferenceUtils.getInstance().setStringValue("code_verifier", codeVerifier);

        // Registered before sendReq, so a result broadcast cannot arrive before anything listens
        // for it.
        registerWxAuthReceiver(callback);

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // A new random value for each request.
        req.state = UUID.randomUUID().toString();
        boolean sent = api.sendReq(req);
        Log.d(TAG, "loginWithWeChat: 发送微信授权请求: " + (sent ? "成功" : "失败"));
        // If WeChat did not accept the request, no broadcast will come, so the receiver is dropped
        // and the error is reported at once.
        if (!sent) {
            unregisterWxAuthReceiver();
            callback.onError("微信授权请求发送失败");
        }
    }

    private synchronized void registerWxAuthReceiver(WeChatLoginCallback callback) {
        // Drops the receiver of any earlier sign-in first, so its callback is never called with
        // this sign-in's result.
        unregisterWxAuthReceiver();
        wxAuthReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistered before anything else, so a second broadcast cannot send a code to
                // the server again.
                unregisterWxAuthReceiver();
                if ("WX_AUTH_FAILED".equals(intent.getAction())) {
                    // A missing errCode reads as 0, which does not match ERR_USER_CANCEL and so
                    // gets the general failure message.
                    callback.onError(intent.getIntExtra("errCode", 0) == BaseResp.ErrCode.ERR_USER_CANCEL ? "已取消微信登录" : "微信授权失败");
                    return;
                }
                String code = intent.getStringExtra("code");
                Log.d(TAG, "onReceive: 收到微信授权码");
                // On success the caller gets a fixed message; the user info AuthManager passes
                // back is not forwarded.
                AuthManager.getInstance().sendWeChatCodeToServer(code, new AuthManager.AuthCallback() {
                    @Override
                    public void onAuthSuccess(JSONObject userInfo) {
                        callback.onSuccess("登录成功");
                    }

                    @Override
                    public void onAuthError(String error) {
                        callback.onError(error);
                    }
                });
            }
        };
        // One filter covers both actions, so the same receiver hears both success and failure.
        IntentFilter filter = new IntentFilter("WX_AUTH_SUCCESS");
        filter.addAction("WX_AUTH_FAILED");
        // The application context is used, so the registration does not depend on the screen that
        // started the sign-in.
        LocalBroadcastManager.getInstance(ALiApplication.getContext())
                .registerReceiver(wxAuthReceiver, filter);
    }

    /**
     * Does nothing when no receiver is registered; it is synchronized with registration, so the
     * field and the registration change together.
     */
    private synchronized void unregisterWxAuthReceiver() {
        if (wxAuthReceiver != null) {
            LocalBroadcastManager.getInstance(ALiApplication.getContext())
                    .unregisterReceiver(wxAuthReceiver);
            wxAuthReceiver = null;
        }
    }
}
