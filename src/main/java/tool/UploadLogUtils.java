/*
 * Sends one app log entry by posting to the "upload" endpoint through NetworkManager. Each entry
 * is tagged with the current user's id, or "000" when there is no current user, plus a millisecond
 * timestamp and an empty error code. The outcome is only printed to standard output, and the
 * caller receives no success or failure result.
 */
package tool;

import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.network.NetworkManager;

import java.util.HashMap;
import java.util.Map;

public class UploadLogUtils {
    private static UploadLogUtils instance;

    public static UploadLogUtils getInstance() {
        if (instance == null) {
            instance = new UploadLogUtils();
        }
        return instance;
    }

    public void logUploading(String errorText) {
        // The timestamp is taken when the method is called, in epoch milliseconds, and is stored
        // in the map as a boxed Long.
        long timestamp = System.currentTimeMillis();

        String userId = "000";
        if (UserManager.getInstance().getCurrentUser() != null) {
            userId = UserManager.getInstance().getCurrentUser().get_id();
        }

        String errorCode = "";
        Map<String, Object> params = new HashMap<>();
        params.put("logType", "app");
        params.put("userId", userId);
        params.put("timestamp", timestamp);
        params.put("errorCode", errorCode);
        params.put("log", errorText);

        // The callbacks capture errorText, so a success message echoes the full log text that was
        // sent.
        NetworkManager.getInstance().post("upload", params, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String result) {
                System.out.println("日志上传成功: " + errorText);
            }

            @Override
            public void onError(Exception e) {
                System.out.println("日志上传失败: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
}
