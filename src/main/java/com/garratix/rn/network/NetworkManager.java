/*
 * Sends authenticated JSON requests over one shared OkHttp client and reports each outcome through
 * a NetworkCallback. The post, put and get methods build the full URL and a Bearer Authorization
 * header, then pass the request to executeRequest. executeRequest asks AuthManager whether the URL
 * needs a token and, if the token has expired, refreshes it before sending; a failed refresh
 * clears the stored login and restarts StartActivity. executeRequestWithNewToken enqueues the call
 * and maps non-2xx bodies to an errorCode. Codes containing "8-" also load a hidden WebView whose
 * page can hand back a new token through WebViewJavaScriptInterface, which stores it under
 * access_token.
 */
package com.garratix.rn.network;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garratix.rn.StartActivity;
import com.garratix.rn.application.ALiApplication;
import com.garratix.rn.login.manager.AuthManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import tool.PreferenceUtils;
import tool.ToastUtil;

public class NetworkManager {
    private static final String TAG = "NetworkManager";
    private static final String BASE_URL = "https://server.cloud-api.example/api/";
    private static final String BASE_URL_LOG = "https://log.app-logs.example/api/";
    private static NetworkManager instance;
    /**
     * Shared by every request, so all calls reuse one connection pool and dispatcher; OkHttp
     * delivers their callbacks on its own worker threads, not the main thread.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * Serializes body to JSON and POSTs it; the target host depends on path, as chosen below.
     */
    public void post(String path, Map<String, Object> body, final NetworkCallback callback) {
        String fullUrl;
        // Only exact string matches count: "upload" goes to the log base URL, the wechat-login
        // path goes to a fixed absolute auth URL, and any other path is appended to BASE_URL,
        // which already ends in a slash, so "users" needs no leading slash.
        if(path.equals("upload")){
            fullUrl = BASE_URL_LOG + path;
        }else if(path.equals("/api/native-auth/v1/wechat-login")){
            fullUrl = "https://auth.login-service.example/api/native-auth/v1/wechat-login";
        }else {
            fullUrl = BASE_URL + path;
        }
        
        Log.d(TAG, "post: 开始POST请求, URL: " + fullUrl);
        String jsonBody = JsonUtil.toJson(body);
        Log.d(TAG, "post: 请求体: " + jsonBody);
        
        // The header carries whatever token AuthManager holds at build time; executeRequest may
        // replace it if that token has expired.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonBody);
        Request request = new Request.Builder()
                .url(fullUrl)
                .post(requestBody)
                .header("Authorization", "Bearer " + AuthManager.getInstance().getTokenStr())
                .build();

        executeRequest(request, callback);
    }

    /**
     * Same as post, but always against BASE_URL with PUT and no special paths.
     */
    public void put(String path, Map<String, Object> body, final NetworkCallback callback) {
        String fullUrl = BASE_URL + path;
        Log.d(TAG, "put: 开始PUT请求, URL: " + fullUrl);
        String jsonBody = JsonUtil.toJson(body);
        Log.d(TAG, "put: 请求体: " + jsonBody);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonBody);
        Request request = new Request.Builder()
                .url(fullUrl)
                .put(requestBody)
                .header("Authorization", "Bearer " + AuthManager.getInstance().getTokenStr())
                .build();

        executeRequest(request, callback);
    }

    /**
     * Appends the encoded params as a query string, so a null or empty map gives just BASE_URL
     * plus path; no body is sent.
     */
    public void get(String path, Map<String, Object> params, final NetworkCallback callback) {
        String fullUrl = BASE_URL + path + buildQueryString(params);
        Log.d(TAG, "get: 开始GET请求, URL: " + fullUrl);
        Request request = new Request.Builder()
                .url(fullUrl)
                .header("Authorization", "Bearer " + AuthManager.getInstance().getTokenStr())
                .build();

        executeRequest(request, callback);
    }

    /**
     * Decides, from AuthManager's view of the URL and the token's age, whether the request goes
     * out now, waits for a refresh, or goes out now while a refresh runs alongside.
     */
    private void executeRequest(final Request request, final NetworkCallback callback) {
        String url = request.url().toString(); // 获取请求的URL
        Log.d(TAG, "executeRequest: 开始执行请求, URL: " + url);
        
        // A null manager or a URL that needs no auth skips every token check, and the request is
        // sent as built.
        AuthManager authManager = AuthManager.getInstance();
        
        // 检查当前请求是否需要token验证
        if (authManager != null && authManager.checkNeedAuth(url)) {
            Log.d(TAG, "executeRequest: 需要鉴权, 检查token状态");
            // 当前URL需要验证token
            if (authManager.isTokenExpired()) {
                Log.w(TAG, "executeRequest: token已过期，需要立即刷新");
                // The request is held until the refresh finishes; the caller's callback then fires
                // only from the retry on success or from onAuthError below.
                authManager.refreshToken(new AuthManager.AuthCallback() {
                    @Override
                    public void onAuthSuccess(JSONObject userInfo) {
                        Log.d(TAG, "executeRequest: token刷新成功，使用新token重试请求");
                        // 获取最新的token并更新请求头
                        String newToken = tool.PreferenceUtils.getInstance().getStringValue("access_token");
                        // newBuilder copies the URL, method and body, and header() replaces the
                        // old Authorization value rather than adding a second one, using the token
                        // the refresh left in preferences.
                        Request newRequest = request.newBuilder()
                                .header("Authorization", "Bearer " + newToken)
                                .build();
                        executeRequestWithNewToken(newRequest, callback);
                    }

                    @Override
                    public void onAuthError(String error) {
                        Log.e(TAG, "executeRequest: token刷新失败: " + error);
                        // The caller is told first; the later steps log the user out by finishing
                        // every activity, dropping the stored user_info and access_token, and
                        // relaunching StartActivity.
                        callback.onError(new Exception("Token refresh failed: " + error));
                        
                        Toast.makeText(ALiApplication.getContext(), "云端需要用户信息验证", Toast.LENGTH_SHORT).show();
                        ALiApplication.getInstance().finishAllActivity();
                    
                        tool.PreferenceUtils.getInstance().remove("user_info");
                        tool.PreferenceUtils.getInstance().remove("access_token");
                        
                        Intent intent = new Intent(ALiApplication.getContext(), StartActivity.class);
                        // Starting an activity from the application context requires NEW_TASK, and
                        // CLEAR_TASK makes StartActivity the only activity left in that task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        ALiApplication.getContext().startActivity(intent);
                    }
                });
            } else if (authManager.isTokenExpiringSoon()) {
                // Here the refresh result is only logged; the request goes out at once with the
                // current, still valid token.
                Log.d(TAG, "executeRequest: token即将过期，在后台刷新");
                // token即将过期，在后台刷新，但立即使用当前token发送请求
                authManager.refreshToken(new AuthManager.AuthCallback() {
                    @Override
                    public void onAuthSuccess(JSONObject userInfo) {
                        Log.d(TAG, "executeRequest: token后台刷新成功");
                    }

                    @Override
                    public void onAuthError(String error) {
                        Log.e(TAG, "executeRequest: token后台刷新失败: " + error);
                    }
                });
                // 立即使用当前token发送请求，不等待刷新完成
                executeRequestWithNewToken(request, callback);
            } else {
                // token有效，直接执行请求
                Log.d(TAG, "executeRequest: token有效，直接执行请求");
                executeRequestWithNewToken(request, callback);
            }
        } else {
            // 当前URL不需要验证token，直接执行请求
            Log.d(TAG, "executeRequest: 不需要鉴权，直接执行请求");
            executeRequestWithNewToken(request, callback);
        }
    }
    
    // 使用新token执行请求的方法
    private void executeRequestWithNewToken(final Request request, final NetworkCallback callback) {
        // This is also the plain send path used when no refresh happened; it enqueues the request
        // exactly as given.
        Log.d(TAG, "executeRequestWithNewToken: 开始执行网络请求, URL: " + request.url().toString());
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "executeRequestWithNewToken: 请求失败, URL: " + call.request().url(), e);
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the entire body into memory and can be called only once, so the
                // text is kept here for both the success and the error branch.
                String responseData = response.body().string();
                String url = call.request().url().toString(); // 获取请求的URL
                Log.d(TAG, "executeRequestWithNewToken: 收到响应, URL: " + url + ", 状态码: " + response.code());
                
                // isSuccessful is true for codes 200 to 299; any other code is treated as an error
                // and its body is parsed.
                if (response.isSuccessful()) {
                    Log.d(TAG, "executeRequestWithNewToken: 请求成功, URL: " + url + ", 响应数据: " + responseData);
                    callback.onSuccess(responseData);
                } else {
                    // 尝试从响应体中提取错误码
                    try {
                        // Gson returns null for an empty body, which keeps the default code, and a
                        // body that is not a JSON object throws into the catch below. Numeric
                        // codes come back as Double, so {"errorCode": 801} yields "801.0".
                        Log.e(TAG, "executeRequestWithNewToken: 请求失败, URL: " + url + ", 响应内容: " + responseData);
                        // 假设错误响应也是JSON格式，包含 errorCode 字段
                        Map<String, Object> errorMap = new Gson().fromJson(responseData, Map.class);
                        String errorCode = "Unknown Error Code";
                        if (errorMap != null && errorMap.containsKey("errorCode")) {
                            errorCode = String.valueOf(errorMap.get("errorCode"));
                        }
                        Log.e(TAG, "executeRequestWithNewToken: 请求失败, URL: " + url + ", 错误码: " + errorCode);
                        // 判断错误码内容
                        if (errorCode.contains("8-")) {
                            // The match is a substring test, so "8-" anywhere in the code triggers
                            // it; the callback still receives the error below either way.
                            Log.d(TAG, "executeRequestWithNewToken: 检测到鉴权错误，启动WebView处理");
                            // 启动一个 WebView
                            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                                // A WebView must be created and used on the main thread, hence the
                                // post to the main looper from OkHttp's worker thread.
                                try {
                                    // 动态创建 WebView
                                    WebView webView = new WebView(ALiApplication.getContext());
                                    // The view is never added to a layout; it only runs the page
                                    // so that the page can report a token back.
                                    webView.setVisibility(View.GONE); // 设置为不可见
                                    WebSettings settings = webView.getSettings();
                                    settings.setJavaScriptEnabled(true);
                                    // The HTTPS page may not pull in plain HTTP resources;
                                    // JavaScript and DOM storage are enabled for the page's
                                    // script.
                                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                                    settings.setDomStorageEnabled(true);

                                    // 设置 WebViewClient 记录页面加载状态
                                    webView.setWebViewClient(new WebViewClient() {
                                        @Override
                                        public void onPageFinished(WebView view, String url) {
                                            super.onPageFinished(view, url);
                                            Log.d(TAG, "WebView: 页面加载完成, URL: " + url);
                                        }

                                        @Override
                                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                            Log.e(TAG, "WebView: 加载错误, 错误码: " + errorCode + ", 描述: " + description + ", URL: " + failingUrl);
                                        }
                                    });

                                    // 添加JavaScript接口
                                    webView.addJavascriptInterface(new WebViewJavaScriptInterface(), "loginSuccessed");

                                    // 加载 URL
                                    String targetUrl = "https://ipc.web-app.example";
                                    // The interface object is exposed to the page under the
                                    // JavaScript name loginSuccessed, so the page calls
                                    // loginSuccessed.loginSuccessed(token) or
                                    // loginSuccessed.onCallback(message).
                                    Log.d(TAG, "WebView: 开始加载URL: " + targetUrl);
                                    webView.loadUrl(targetUrl);

                                } catch (Exception e) {
                                    Log.e(TAG, "WebView: 初始化失败", e);
                                }
                            });
                        }
                        // Sent even when the WebView was started, since the WebView only updates
                        // the stored token and does not retry this request.
                        callback.onError(new Exception("Request failed with status code: " + response.code() + ", errorCode: " + errorCode));
                    } catch (Exception e) {
                        // Reached when the body is not a JSON object or anything in the branch
                        // above throws; the status code is still reported.
                        Log.e(TAG, "executeRequestWithNewToken: 解析错误响应失败", e);
                        // 解析失败时返回通用错误
                        callback.onError(new Exception("Request failed with status code: " + response.code() + ", but error parsing failed."));
                    }
                }
            }
        });
    }

    /**
     * Builds "?k=v&k=v" with both sides URL-encoded as UTF-8, in the map's own iteration order.
     */
    private String buildQueryString(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder queryString = new StringBuilder("?");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            // A null value becomes the text "null" rather than being skipped.
            String value = String.valueOf(entry.getValue());
            try {
                // URLEncoder turns spaces into '+', so {q: "a b", n: 2} gives "?q=a+b&n=2&" before
                // the trim below; a pair whose encoding fails is left out.
                queryString.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "buildQueryString: URL编码失败", e);
            }
        }
        // Drops the trailing '&'; if every pair was left out, this removes the '?' instead and
        // returns an empty string.
        queryString.setLength(queryString.length() - 1);
        return queryString.toString();
    }

    /**
     * onSuccess gets the raw body of a 2xx response; onError gets the IOException from a failed
     * call or an Exception wrapping the status and errorCode.
     */
    public interface NetworkCallback {
        void onSuccess(String response);

        void onError(Exception e);
    }

    // JavaScript接口
    public class WebViewJavaScriptInterface {
        /**
         * Page JavaScript calls this on a WebView background thread, so the log and toast are
         * posted to the main looper.
         */
        @JavascriptInterface
        public void onCallback(String message) {
            new Handler(Looper.getMainLooper()).post(() -> {
                Log.d(TAG, "WebView: 收到JavaScript回调消息: " + message);
                ToastUtil.ToastCenter(ALiApplication.getContext(), "鉴权信息过期");
            });
        }
        
        /**
         * Strips every "Bearer " occurrence and saves the rest as access_token, the same key the
         * expired-token retry reads; a null argument is ignored.
         */
        @JavascriptInterface
        public void loginSuccessed(String accessToken) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (accessToken != null) {
                    Log.d(TAG, "WebView: 登录成功，收到token");
                    
                    // 处理accessToken，移除Bearer前缀
                    String token = accessToken.replace("Bearer ", "");
                    
                    // 更新本地保存的token
                    PreferenceUtils.getInstance().setStringValue("access_token", token);
                    
                    Log.d(TAG, "WebView: token已更新");
                }
            });
        }
    }
}
