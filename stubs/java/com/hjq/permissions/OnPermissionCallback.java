// Stand-in for the XXPermissions library's result callback.
package com.hjq.permissions;

import java.util.List;

/**
 * Receives the answer to {@link XXPermissions#request}. Callers write it as a lambda when only the
 * granted side matters, so onDenied has an empty default.
 */
public interface OnPermissionCallback {

    /**
     * @param permissions the granted permissions
     * @param allGranted  true when every asked permission is granted
     */
    void onGranted(List<String> permissions, boolean allGranted);

    /**
     * @param permissions   the denied permissions
     * @param doNotAskAgain true when Android will not ask again for one of them (the user chose so)
     */
    default void onDenied(List<String> permissions, boolean doNotAskAgain) {
    }
}
