/*
 * Receives results that the WeChat SDK delivers to this activity and turns sign-in results into
 * local broadcasts. Each launching intent, from onCreate or onNewIntent, goes to the shared IWXAPI
 * instance's handleIntent, which calls back onReq or onResp on this object. For sign-in responses,
 * onResp sends WX_AUTH_SUCCESS with the authorization code on success and WX_AUTH_FAILED with the
 * error code otherwise. It then finishes the activity.
 */
package com.garratix.rn.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.BaseAppCompatActivity;

import com.garratix.rn.application.ALiApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends BaseAppCompatActivity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    /**
     * Taken from the application in onCreate and reused by onNewIntent, which does no lookup of
     * its own.
     */
    private IWXAPI api;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "onCreate: 初始化WXEntryActivity");
        
        // 从Application获取IWXAPI的实例
        api = ALiApplication.getWxApi();
        Log.d(TAG, "onCreate: 获取微信API实例: " + (api != null ? "成功" : "失败"));
        
        Intent intent = getIntent();
        Log.d(TAG, "onCreate: 处理Intent: " + intent.getAction() + ", data: " + intent.getDataString());
        api.handleIntent(intent, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        Log.d(TAG, "onNewIntent: 收到新的Intent: " + intent.getAction() + ", data: " + intent.getDataString());
        // Updating the stored intent keeps later getIntent calls in step with the intent now being
        // handled.
        setIntent(intent); // 重要：将新的intent设置为当前intent
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(TAG, "onReq: 收到微信请求: " + baseReq.getType());
    }


    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp: 收到微信响应: " + resp.getType() + ", errCode: " + resp.errCode);
        
        // Only sign-in responses are broadcast; other response types fall through to finish with
        // nothing sent. The cast below is valid only inside this check.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    String code = authResp.code;
                    Log.d(TAG, "onResp: 微信授权成功");
                    // 通知LoginManager处理微信授权
                    Intent broadcastIntent = new Intent("WX_AUTH_SUCCESS");
                    broadcastIntent.putExtra("code", code);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    Log.d(TAG, "onResp: 已发送广播通知LoginManager");
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    Log.d(TAG, "onResp: 用户拒绝授权");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    Log.d(TAG, "onResp: 用户取消授权");
                    break;
                default:
                    Log.e(TAG, "onResp: 微信授权失败，错误码: " + resp.errCode);
                    break;
            }
            // Every other outcome tells LoginManager too, so the sign-in in progress ends.
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("WX_AUTH_FAILED").putExtra("errCode", resp.errCode));
        }
        Log.d(TAG, "onResp: 结束WXEntryActivity");
        // Runs for every response type, so the activity closes after each onResp callback.
        finish();
    }

}
