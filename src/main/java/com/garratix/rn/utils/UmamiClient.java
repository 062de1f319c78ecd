/*
 * Reports page views, user identification and named events for Android activities by building a
 * JSON body with fastjson and posting it asynchronously through OkHttp to a fixed analytics
 * endpoint. Each of the three public paths either takes an explicit URL or derives one from the
 * activity and prefixes it with "/zh". The derived URL is the @UmamiUrl value, or else the class
 * name turned into a snake_case path. Every post carries the same common fields: a website ID
 * picked by whether the app is debuggable, the screen size and a WebView user agent. An instance
 * remembers the last URL it sent and reports it as the referrer of its next call, so referrers
 * chain only across calls made on the same instance.
 */
package com.garratix.rn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.common.utils.StringUtils;
import com.garratix.rn.application.ALiApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UmamiClient {
    private static final String WEBSITE_TEST = "YOUR_UMAMI_TEST_WEBSITE_ID";
    private static final String WEBSITE_PRO = "YOUR_UMAMI_PRO_WEBSITE_ID";
    private static final String UMAMI_ENDPOINT = "https://analytics.example/api/send";
    private static final String TAG = "umami";

    /**
     * One OkHttp client per instance; enqueue runs each post on its dispatcher threads, off the
     * calling thread.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * URL of the previous call on this instance; it is empty until the first call, then becomes
     * the referrer of the next one.
     */
    private String referrer = "";
    /**
     * Shared by all instances once a WebView has reported it; it stays null after a failed lookup,
     * so the next call retries.
     */
    private static String userAgent;
    /**
     * Null until the first isDebug() call, then holds the debuggable flag for the rest of the
     * process.
     */
    private static Boolean isDebug;

    /**
     * Shared by every request: results are only logged, never retried or passed back to the
     * caller.
     */
    private static final Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "umami error:" + e.getMessage(), e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // string() reads the whole body and closes it, which releases the connection.
            Log.d(TAG, "umami response:" + response.body().string());
        }
    };

    /**
     * Delegates to send(Activity, String), so the referrer update happens there.
     */
    public void send(Activity activity) {
        // Example: com.garratix.rn.device.detail.RecordDetailActivity without the annotation is sent as
        // "/zh/device/detail/record_detail".
        final String url = getUrlFromActivity(activity);
        send(activity, "/zh" + url);
    }

    private boolean isDebug() {
        if(isDebug != null){
            return isDebug;
        }else{
            Context context = ALiApplication.getContext();
            // A null ApplicationInfo counts as non-debuggable, which selects the production
            // website ID.
            isDebug = (context.getApplicationInfo() != null &&
                    (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            return isDebug;
        }
    }

    /**
     * Page view: posts {type:"event", payload} with no event name; the referrer is left out on an
     * instance's first call because the field starts empty.
     */
    public void send(Activity activity, String url) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("website", isDebug() ? WEBSITE_TEST : WEBSITE_PRO); // Replace with your Umami website ID
        payload.put("hostname", "app.example");
        payload.put("screen", getScreenResolution(activity));
        payload.put("language", "zh-CN");
        // Add additional data as needed
        payload.put("url", url);
        if (!StringUtils.isEmpty(referrer)) {
            payload.put("referrer", referrer);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("type", "event");
        data.put("payload", payload);

        String jsonPayload = JSON.toJSONString(data);

        // 创建请求体
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonPayload);

        // 构建请求

        Request request = new Request.Builder()
                .url(UMAMI_ENDPOINT)
                .post(body)
                .header("User-Agent", getUserAgent(activity))
                .build();

        // 异步发送请求
        client.newCall(request).enqueue(callback);
        // Set right after enqueueing, before the outcome is known, so a failed post still becomes
        // the next referrer.
        referrer = url;
    }

    public void identify(Activity activity, String sub) {
        final String url = getUrlFromActivity(activity);
        identify(activity, "/zh" + url, sub);
    }

    /**
     * Same payload as a page view plus data.sub, sent with type "identify"; sub is passed on
     * without any check.
     */
    public void identify(Activity activity, String url, String sub) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("website", isDebug() ? WEBSITE_TEST : WEBSITE_PRO); // Replace with your Umami website ID
        payload.put("hostname", "app.example");
        payload.put("screen", getScreenResolution(activity));
        payload.put("language", "zh-CN");
        // Add additional data as needed
        payload.put("url", url);
        if (!StringUtils.isEmpty(referrer)) {
            payload.put("referrer", referrer);
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("sub", sub);
        payload.put("data", dataMap);

        Map<String, Object> data = new HashMap<>();
        data.put("type", "identify");
        data.put("payload", payload);

        String jsonPayload = JSON.toJSONString(data);

        // 创建请求体
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonPayload);

        // 构建请求

        Request request = new Request.Builder()
                .url(UMAMI_ENDPOINT)
                .post(body)
                .header("User-Agent", getUserAgent(activity))
                .build();

        // 异步发送请求
        client.newCall(request).enqueue(callback);
        // Identify advances the referrer chain exactly like a page view.
        referrer = url;
    }

    public void trackEvent(Activity activity, String eventName, Map<String, Object> dataMap) {
        final String url = getUrlFromActivity(activity);
        this.trackEvent(activity, "/zh" + url, eventName, dataMap);
    }

    /**
     * Unlike the other two paths, this one always sends a referrer ("/" when none is stored yet)
     * and always sends a data object, empty when the caller passes null.
     */
    public void trackEvent(Activity activity, String url, String eventName, Map<String, Object> dataMap) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("website", isDebug() ? WEBSITE_TEST : WEBSITE_PRO); // Replace with your Umami website ID
        payload.put("hostname", "app.example");
        payload.put("screen", getScreenResolution(activity));
        payload.put("language", "zh-CN");
        payload.put("url", url);

        // referrer为""或者空的话，则设置为"/"
        if (StringUtils.isEmpty(referrer)) {
            // Stored in the field as well as the payload, though the assignment at the end of this
            // method overwrites it with this call's URL.
            referrer = "/";
        }
        payload.put("referrer", referrer);
        // Add additional data as needed
        if (dataMap == null) {
            dataMap = new HashMap<>();
        }
        payload.put("name", eventName);
        payload.put("data", dataMap);

        Map<String, Object> data = new HashMap<>();
        data.put("type", "event");
        data.put("payload", payload);

        String jsonPayload = JSON.toJSONString(data);

        // 创建请求体
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonPayload);

        // 构建请求

        Request request = new Request.Builder()
                .url(UMAMI_ENDPOINT)
                .post(body)
                .header("User-Agent", getUserAgent(activity))
                .build();

        // 异步发送请求
        client.newCall(request).enqueue(callback);
        referrer = url;
    }


    /**
     * 获取设备屏幕分辨率（宽x高）
     * @param context 上下文（需使用 Activity 类型的上下文）
     * @return 格式为 "宽x高" 的字符串，如 "1080x1920"
     */
    private static String getScreenResolution(Activity context) {
        // 创建 DisplayMetrics 对象，用于存储屏幕信息
        DisplayMetrics dm = new DisplayMetrics();
        // 获取 WindowManager 服务（注意参数名为 "window"）
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            // 获取默认显示屏，并将屏幕信息（分辨率、密度等）填充到 DisplayMetrics 中
            wm.getDefaultDisplay().getMetrics(dm);
            // 返回分辨率字符串（宽度像素 x 高度像素）
            return dm.widthPixels + "x" + dm.heightPixels;
        } else {
            // 当 WindowManager 为空时，返回默认值并记录错误日志
            Log.e(TAG, "无法获取WindowManager服务，返回默认分辨率 0x0");
            return "0x0";
        }
    }

    /**
     * The annotation wins whenever it is present, even with its default empty value, which makes
     * the public overloads send just "/zh". Only an absent annotation falls back to the class
     * name.
     */
    private static String getUrlFromActivity(Activity activity) {

        // 从注解获取URL值
        UmamiUrl annotation = activity.getClass().getAnnotation(UmamiUrl.class);
        String result = annotation != null ? annotation.value() : null;

        if (result == null) {
            // 当注解不存在时，转换类名
            String className = activity.getClass().getName();
            // Example: com.garratix.rn.device.detail.RecordDetailActivity becomes
            // com.garratix.rn.device.detail.RecordDetail.
            if (className.endsWith("Activity")) {
                className = className.substring(0, className.length() - "Activity".length());
            }
            String simplifiedPrefix = "com.garratix.rn";
            if (className.startsWith(simplifiedPrefix)) {
                // Removing the package prefix leaves a leading dot, e.g.
                // ".device.detail.RecordDetail", which the dot replacement turns into the leading
                // slash.
                className = className.replaceFirst(simplifiedPrefix, "");
            }
            String camelPath = className.replace(".", "/"); // 将包名的点替换为斜杠
            // Conversion runs after the dots become slashes, so a capital right after a slash is
            // lowercased without an underscore: "/device/detail/RecordDetail" gives
            // "/device/detail/record_detail".
            result = camelCaseToSnakeCase(camelPath);
            // Classes outside com.garratix.rn keep their full path: "org.x.FooActivity" becomes
            // "/org/x/foo".
            if (!result.startsWith("/")) {
                result = "/" + result;
            }
        }
        return result;
    }

    /**
     * 将字符串中的大驼峰或小驼峰命名转换为小写蛇形命名。
     * 保留非大写字符（如点、下划线、斜杠）不变，并在大写字母前插入下划线。
     *
     * @param input 输入字符串，可能包含大驼峰或小驼峰命名
     * @return 转换后的小写蛇形命名字符串
     */
    private static String camelCaseToSnakeCase(String input) {
        // Runs of capitals are split letter by letter: "URLPage" becomes "u_r_l_page". Digits and
        // other non-uppercase characters never trigger an underscore.
        StringBuilder result = new StringBuilder();
        // '\0' marks the start of input, so a leading capital gets no underscore; an empty input
        // yields an empty string.
        char previousChar = '\0'; // 初始化前一个字符为空字符（无前一个字符）

        for (int i = 0; i < input.length(); i++) {
            char currentChar = input.charAt(i);

            if (Character.isUpperCase(currentChar)) {
                // 当前字符为大写字母时的处理

                // 情况1：前一个字符是分隔符（如.或/），直接追加小写形式
                if (previousChar == '.' || previousChar == '/') {
                    result.append(Character.toLowerCase(currentChar));
                }
                // 情况2：前一个字符是其他字符且非首字符，插入下划线
                else if (previousChar != '\0') {
                    result.append("_").append(Character.toLowerCase(currentChar));
                }
                // 情况3：首字符为大写，直接转换为小写
                else {
                    result.append(Character.toLowerCase(currentChar));
                }
            } else {
                // 当前字符为非大写字母时，直接追加到结果
                result.append(currentChar);
            }

            // 更新前一个字符为当前字符
            previousChar = currentChar;
        }

        return result.toString();
    }

    /**
     * Creates a throwaway WebView only to read its default user agent. A successful value is
     * cached for all instances, but the fallback returned on failure is not cached, so later calls
     * try the WebView again.
     */
    private String getUserAgent(Context context) {
        if(userAgent != null){
            return userAgent;
        }else{
            try {
                // Any exception thrown while constructing the WebView or reading its settings
                // lands in the catch below.
                WebView webView = new WebView(context);
                WebSettings webSettings = webView.getSettings();
                userAgent = webSettings.getUserAgentString();
                Log.i(TAG, "userAgent:" + userAgent);
                return userAgent;
            } catch (Exception exception) {
                Log.e(TAG, exception.getMessage(), exception);
                // 使用默认的ua
                return "Mozilla/5.0 (Linux; Android 8.0.0; SM-G955U Build/R16NW) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Mobile Safari/537.36 Edg/135.0.0.0";
            }
        }
    }
}
