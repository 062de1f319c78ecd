// Stand-in for the vivo push SDK's callback that gives the guide request's answer to c's listener.
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;

final class d implements IPushRequestCallback<Integer> {

    private final c mTask;

    d(c task) {
        mTask = task;
    }

    @Override
    public void onSuccess(Integer state) {
        mTask.listener.onStateChanged(state);
    }

    @Override
    public void onError(int errorCode) {
        mTask.listener.onStateChanged(errorCode);
    }
}
