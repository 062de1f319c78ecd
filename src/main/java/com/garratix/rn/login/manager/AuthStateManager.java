package com.garratix.rn.login.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garratix.rn.application.ALiApplication;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * 持久化 AppAuth 的 AuthState
 * The state is kept as its JSON form in the private "auth_state" preferences file, and cached in
 * memory after the first read.
 */
public class AuthStateManager {
    private static final String TAG = "AuthStateManager";
    private static final String STORE_NAME = "auth_state";
    private static final String KEY_STATE = "state";

    private static volatile AuthStateManager instance;
    private final SharedPreferences mPrefs;
    private AuthState mCurrentAuthState;

    private AuthStateManager(Context context) {
        mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取AuthStateManager单例实例
     */
    public static AuthStateManager getInstance() {
        if (instance == null) {
            synchronized (AuthStateManager.class) {
                if (instance == null) {
                    instance = new AuthStateManager(ALiApplication.getContext());
                }
            }
        }
        return instance;
    }

    /**
     * 获取当前认证状态
     * Never null: with nothing stored, or a stored value that cannot be read, a new empty
     * AuthState is returned.
     */
    public synchronized AuthState getCurrent() {
        if (mCurrentAuthState != null) {
            return mCurrentAuthState;
        }
        AuthState state = null;
        String json = mPrefs.getString(KEY_STATE, null);
        if (json != null) {
            try {
                state = AuthState.jsonDeserialize(json);
            } catch (JSONException e) {
                Log.e(TAG, "读取认证状态失败", e);
            }
        }
        mCurrentAuthState = state != null ? state : new AuthState();
        return mCurrentAuthState;
    }

    /**
     * 保存认证状态
     */
    public synchronized void updateAuthState(AuthState state) {
        mPrefs.edit().putString(KEY_STATE, state.jsonSerializeString()).commit();
        mCurrentAuthState = state;
    }

    /**
     * 清除认证状态
     */
    public synchronized void clear() {
        mPrefs.edit().remove(KEY_STATE).commit();
        mCurrentAuthState = null;
    }
}
