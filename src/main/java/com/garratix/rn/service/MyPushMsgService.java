/*
 * Receives a push-channel token from the push SDK callback, keeps it in a static field, and tries
 * at once to bind the current user to it through an MPPush RPC. bindUser can also be called on its
 * own, but it returns false until a token has arrived. The token and the bound flag are static, so
 * the instance callback and the static bind method share them.
 */
package com.garratix.rn.service;

import alipay.yunpushcore.rpc.ResultPbPB;

import android.util.Log;

import com.alipay.mobile.common.rpc.RpcException;
import com.alipay.pushsdk.content.MPPushMsgServiceAdapter;
import com.mpaas.mps.adapter.api.MPPush;
import com.garratix.rn.application.ALiApplication;
import com.garratix.rn.home.bean.User;
import com.garratix.rn.home.bean.UserManager;

public class MyPushMsgService extends MPPushMsgServiceAdapter {

    /**
     * Taken once per service instance; only used to look up the current user when a token arrives.
     */
    private final UserManager userManager = UserManager.getInstance();
    /**
     * Null until the first token callback; bindUser checks it before anything else.
     */
    private static String token; // 全局 token
    private static boolean hasBindingUser;

    // 自建通道收到 token 回调
    @Override
    protected void onTokenReceive(final String token) {
        Log.d(MyPushMsgService.class.getName(), "收到自建通道 token: " + token);
        MyPushMsgService.token = token;
        // A fresh token is treated as unbound until a bind on it succeeds.
        hasBindingUser = false;
        User currUser = userManager.getCurrentUser();
        // With no current user nothing is bound here, and the token stays stored for a later
        // bindUser call.
        if (currUser != null ) {
           bindUser(currUser);
        }
    }

    /**
     * 绑定用户
     * @param user 用户
     */
    public static boolean bindUser(User user) {
        Log.d(MyPushMsgService.class.getName(), "in bindUser... ");
        if (token == null) {
            Log.e(MyPushMsgService.class.getName(), "token has not init ,return false.");
            return false;
        }

        if (user == null) {
            Log.d(MyPushMsgService.class.getName(), "now user is null.");
            return false;
        }

        try {
            // Synchronous RPC; on a reply, success, code and message describe the outcome, and
            // transport failures surface as RpcException below.
            ResultPbPB bindResult = MPPush.bind(ALiApplication.getContext(), user.get_id(), token);
            Log.d(MyPushMsgService.class.getName(), "绑定 userId " + (bindResult.success ? "成功" : "错误：" + bindResult.code));
            Log.d(MyPushMsgService.class.getName(), "userId: " + user.get_id());
            if (bindResult.success) {
                hasBindingUser = true;
                return true;
            } else {
                Log.e(MyPushMsgService.class.getName(), "binding error: " + bindResult.code + ":" + bindResult.message);
                return false;
            }
        } catch (RpcException e) {
            Log.e("bindResult", "token:" + token);
            Log.e("bindResult", "MPPush.bind error: " + e.getMessage(), e);
            return false;
        }
    }

}
