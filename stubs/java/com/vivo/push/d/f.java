// Stand-in for the vivo push SDK's callback that gives the guide request's answer to e's listener.
package com.vivo.push.d;

import com.vivo.push.restructure.request.IPushRequestCallback;

final class f implements IPushRequestCallback<Integer> {

    private final e mTask;

    f(e task) {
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
