// Stand-in for the mPaaS push API: the push service is not rebuilt, so bind answers locally.
package com.mpaas.mps.adapter.api;

import android.content.Context;
import android.text.TextUtils;

import alipay.yunpushcore.rpc.ResultPbPB;

public final class MPPush {

    private MPPush() {
    }

    /** Binds a user id to a push token: succeeds when both are given. */
    public static ResultPbPB bind(Context context, String userId, String token) {
        ResultPbPB result = new ResultPbPB();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token)) {
            result.success = false;
            result.code = "PARAM_ILLEGAL";
            result.message = "userId and token must not be empty";
        } else {
            result.success = true;
        }
        return result;
    }
}
