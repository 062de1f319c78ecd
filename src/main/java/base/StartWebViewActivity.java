/*
 * Hosts a WebView that loads a URL passed in the launching Intent, writes login cookies from the
 * stored OAuth/OIDC auth state, and exposes a JavaScript bridge to the page. onCreate writes the
 * cookies when an access token is stored, then initView reads the Intent extras, installs the
 * WebView clients, starts the load and registers the bridge objects. While the activity is
 * resumed, a main-thread timer checks token expiry every 60 seconds; after a refresh it rewrites
 * the cookies and reloads the page. Bridge calls from the page drive logout, the login hand-off,
 * closing or navigating home, fullscreen toggling, and saving base64 images or videos to the
 * gallery after a media permission request. Links that are not http(s), or whose host is not in
 * WEB_HOSTS, go to an external app through ACTION_VIEW.
 */
package base;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.garratix.rn.MainActivity;
import com.garratix.rn.R;
import com.garratix.rn.StartActivity;
import com.garratix.rn.application.ALiApplication;
import com.garratix.rn.home.CacheManager;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.login.manager.AuthManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.openid.appauth.AuthState;

import org.json.JSONException;
import org.json.JSONObject;

import tool.AppStatusConstant;
import tool.AppStatusManager;
import tool.DataCleanManager;
import tool.LogUtil;
import tool.PreferenceUtils;
import tool.ToastUtil;
import tool.UploadLogUtils;

public class StartWebViewActivity extends BaseWebViewActivity {
  /**
   * Intent extra keys written by startAct and read back by initData.
   */
  public static final String WEB_TITLE = "WEB_TITLE";
  public static final String WEB_URL = "WEB_URL";
  private String title;

  private String url;

  private static final int FILE_CHOOSER_REQUEST_CODE = 1;
  private ValueCallback<Uri[]> mFilePathCallback;
  /**
   * Last Referer header seen by shouldInterceptRequest; shouldOverrideUrlLoading adds it as a
   * referer header to in-view loads, and an empty value means no header is added.
   */
  private String mReffer = "";

  private static final String APP_ID = "YOUR_WECHAT_APP_ID"; // 替换为你的 AppId
  private AuthManager authManager;
  /**
   * Unregistered in onDestroy only when non-null.
   */
  private BroadcastReceiver wxAuthReceiver;
  private WebView webView;

  private FrameLayout fullScreenContainer;
  private View customView;
  private WebChromeClient.CustomViewCallback customViewCallback;


  /**
   * 60 * 1000 = 60000 ms between runs; the first run is posted with no delay by startTimer.
   */
  private static final long TIMER_INTERVAL = 60 * 1000; // 60秒，可调整
  private Handler timerHandler;
  private Runnable timerRunnable;
  /**
   * Guards against double starts and stops, and the runnable re-posts itself only while this is
   * true.
   */
  private boolean isTimerRunning = false;

  /**
   * True while the fullscreen system UI flags are applied; flipped on every videoFull bridge call.
   */
  private boolean videoFull = false;

  // 本应用网页及其登录页的主机：只有这些网页在本页内打开（可调用本页的JS接口），其他网页交给系统浏览器
  private static final List<String> WEB_HOSTS = Arrays.asList("ipc-app.example", "app-portal.example", "app.example",
          "app.vendor.example", "ota.example", "saas.insightauth.com");

  /**
   * Starts this activity with both extras; the title is read into a field by initData.
   */
  public static void startAct(Context mFromActivity, String mStrUrl, String mStrTitle) {
    Intent mIntent = new Intent(mFromActivity, StartWebViewActivity.class);
    mIntent.putExtra(WEB_TITLE, mStrTitle);
    mIntent.putExtra(WEB_URL, mStrUrl);

    mFromActivity.startActivity(mIntent);
  }

  /**
   * Same as above without a title, so WEB_TITLE reads back as null.
   */
  public static void startAct(Context mFromActivity, String mStrUrl) {
    Intent mIntent = new Intent(mFromActivity, StartWebViewActivity.class);

    mIntent.putExtra(WEB_URL, mStrUrl);
    mFromActivity.startActivity(mIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EdgeToEdge.enable(this);
    setContentView(R.layout.privacy_policy);
    // With edge-to-edge on, content draws behind the system bars, so the root view is padded by
    // their insets to keep the page out from under them.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
      Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
      return insets;
    });

    // The handler and runnable must exist before onResume calls startTimer; onCreate always runs
    // first.
    initTimer();
    // The gesture back closes the page outright instead of walking the WebView history.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // 这里实现自定义的手势返回逻辑
        Log.d("Gesture", "检测到滑动返回手势！");
        finish(); // 关闭当前 Activity 并返回上一页
      }
    });
    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
    try {
      // At this point webView is still null, so only the cookie part of setLoginCookie has an
      // effect; checked exceptions from it are rethrown unchecked.
      if (!TextUtils.isEmpty(PreferenceUtils.getInstance().getStringValue("access_token"))) {
        setLoginCookie();
      }
    } catch (JSONException e) {
      throw new RuntimeException(e);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

    // Runs after the cookies are written, so the first loadUrl can send them.
    initView();
  }
  private void initTimer() {
    // Bound to the main looper, so each run and the UI work it triggers stay on the UI thread.
    timerHandler = new Handler(Looper.getMainLooper());
    timerRunnable = new Runnable() {
      @Override
      public void run() {
        // Runs the check, then schedules the next run only if the timer is still on; stopTimer
        // also removes any pending post.
        executeTimerTask();
        // 根据需要决定是否继续定时任务
        if (isTimerRunning) {
          timerHandler.postDelayed(this, TIMER_INTERVAL);
        }
      }
    };
  }
  /**
   * 执行定时任务的具体逻辑
   */
  private void executeTimerTask() {
    Log.d("WebViewTimer", "定时任务执行: " + System.currentTimeMillis());


    // authManager is only assigned in setLoginCookie, so the check does nothing until cookies have
    // been written once.
    if (authManager != null) {
      if (authManager.isTokenExpiringSoon() || authManager.isTokenExpired()) {
        Log.d("WebViewTimer", "Token即将过期或已过期，正在刷新...");
        try {
          authManager.refreshToken(new AuthManager.AuthCallback() {
            @Override
            public void onAuthSuccess(JSONObject userInfo) throws JSONException, UnsupportedEncodingException {
              if(!TextUtils.isEmpty(PreferenceUtils.getInstance().getStringValue("access_token"))){
                setLoginCookie();
              }
              Log.d("WebViewTimer", "Token刷新成功，Cookie已更新");
              if (webView != null) {
                // The callback thread is not known here, so the WebView is touched only through
                // runOnUiThread.
                runOnUiThread(() -> {
                  String currentUrl = webView.getUrl();
                  if (currentUrl != null && !currentUrl.isEmpty()) {
                    Log.d("WebViewTimer", "正在刷新WebView: " + currentUrl);
                    webView.reload(); // 直接使用WebView的reload刷新当前页面
                  }
                });
              }
            }

            @Override
            public void onAuthError(String error) {// 没有必要的刷新失败处理
            }
          });

        } catch (Exception e) {
          Log.e("WebViewTimer", "刷新Token失败: " + e.getMessage());
        }
      }

    }
  }

  /**
   * 启动定时任务
   */
  private void startTimer() {
    if (!isTimerRunning) {
      isTimerRunning = true;
      // Posts without delay, so the first check runs right after resume.
      timerHandler.post(timerRunnable);
      Log.d("WebViewTimer", "定时器已启动");
    }
  }

  /**
   * 停止定时任务
   */
  private void stopTimer() {
    if (isTimerRunning) {
      isTimerRunning = false;
      timerHandler.removeCallbacks(timerRunnable);
      Log.d("WebViewTimer", "定时器已停止");
    }
  }


  /**
   * Reads the current AuthState, decodes the ID token payload and writes three cookies for the
   * app's web origin: a bearer access_token, an OIDC user entry and a locale. Nothing is written
   * unless the state is authorized and the ID token has exactly three parts.
   */
  private void setLoginCookie() throws JSONException, UnsupportedEncodingException {
    runOnUiThread(() -> {
      if (webView != null) {
        // 设置WebView选项
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
      }
    });

    // Keeping the singleton here is what enables the timer check and refreshWebToken.
    authManager = AuthManager.getInstance();
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);

    AuthState authState = authManager.getCurrentAuthState();
    // 检查授权状态是否有效
    if (authState != null && authState.isAuthorized()) {
    // 获取idToken
    String idToken = authState.getIdToken();
    String token = authState.getAccessToken();
    String scope =  authState.getScope();
    // A JWT has three dot-separated parts; the claims are the middle part in URL-safe base64. For
    // "h.p.s", "p" is decoded and parsed as JSON.
    String [] idTokenArr = idToken.split("\\.");

      if(idTokenArr.length==3){
        String payloadData = new String(Base64.decode(idTokenArr[1],Base64.URL_SAFE));
        JSONObject payloadObj = new JSONObject(payloadData);
        // 提取字段
        String sub = payloadObj.optString("sub", null);
        String head = payloadObj.optString("head", null);
        String nick = payloadObj.optString("nick", null);
        String name = payloadObj.optString("name", null);
        String atHash = payloadObj.optString("at_hash", null);
        String aud = payloadObj.optString("aud", null);
        long exp = payloadObj.optLong("exp", 0);
        long iat = payloadObj.optLong("iat", 0);
        String iss = payloadObj.optString("iss", null);
        // Cookie value is the literal "Bearer " followed by the raw ID token.
        String idTokenCookieStr = "access_token=Bearer "+(idToken!=null?idToken:"");
        // Only claims present in the token are copied; exp and iat of 0 mean missing and are
        // skipped.
        JSONObject profileAll = new JSONObject();
        if (sub != null) {
          profileAll.put("sub", sub);
        }
        if (name != null) {
          profileAll.put("name", name);
        }
        if (nick != null) {
          profileAll.put("nick", nick);
        }
        if (head != null) {
          profileAll.put("head", head);
        }
        if (atHash != null) {
          profileAll.put("at_hash", atHash);
        }
        if (aud != null) {
          profileAll.put("aud", aud);
        }
        if (exp != 0) {
          profileAll.put("exp", exp);
        }
        if (iat != 0) {
          profileAll.put("iat", iat);
        }
        if (iss != null) {
          profileAll.put("iss", iss);
        }


        // Key is the URL-encoded issuer and client id pair, value is the URL-encoded JSON token
        // record; expires_at is exp minus one, so exp 1000 gives 999.
        String idUserCookieStr = URLEncoder.encode(String.format("oidc.user:https://saas.insightauth.com:%s", "YOUR_OIDC_CLIENT_ID"), "UTF-8") + "=" + URLEncoder.encode(String.format("%s", new JSONObject()
                .put("id_token", idToken)
                .put("session_state", JSONObject.NULL)
                .put("access_token", token)
                .put("token_type", "Bearer")
                .put("scope", scope)
                .put("profile", profileAll)
                .put("expires_at", exp - 1)
        ), "UTF-8");
        // All three cookies go to the same origin, and the locale is fixed to zh.
        cookieManager.setCookie("https://ipc-app.example", idTokenCookieStr);
        cookieManager.setCookie("https://ipc-app.example", idUserCookieStr);
        cookieManager.setCookie("https://ipc-app.example", "NEXT_LOCALE=zh");
        Log.d("FadeMove","idUserCookie set");
      }

    }

  }

  private void initView() {
    // "000" is logged as the user id when no user is signed in.
    String userId = UserManager.getInstance().getCurrentUser()==null?"000":UserManager.getInstance().getCurrentUser().get_id();
    UploadLogUtils.getInstance().logUploading(userId);
    // Must run before loadWebview, because it fills the url field that is loaded.
    initData();
    webView = findViewById(R.id.webView);
    // Installs the clients and starts the load; the settings below are applied right after the
    // call.
    loadWebview(url);
    WebSettings webViewSettings = webView.getSettings();
    webViewSettings.setDomStorageEnabled(true);
    webViewSettings.setJavaScriptEnabled(true);
    webViewSettings.setAllowFileAccess(true);
    webViewSettings.setMediaPlaybackRequiresUserGesture(false);
    // Each name gets its own clickOnJS instance, and every instance exposes all annotated methods,
    // so the page picks the object by name and may call any bridge method on it.
    webView.addJavascriptInterface(new clickOnJS(), "backViewController");
    webView.addJavascriptInterface(new clickOnJS(), "requestMessage");
    webView.addJavascriptInterface(new clickOnJS(), "loginSuccessed");
    webView.addJavascriptInterface(new clickOnJS(), "nameQuit");
    webView.addJavascriptInterface(new clickOnJS(), "refreshHome");
    webView.addJavascriptInterface(new clickOnJS(), "getVersion");
    webView.addJavascriptInterface(new clickOnJS(), "photoAlbumSave");
    webView.addJavascriptInterface(new clickOnJS(), "refreshWebToken");
    webView.addJavascriptInterface(new clickOnJS(), "videoFull");
  }


  // 添加方法处理新的Intent
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces what getIntent returns; the page is not reloaded and initData is not rerun here.
    setIntent(intent);
  }

  /**
   * Forwards the page message to extractNameAndData only when every requested permission is
   * granted; partial grants and denials just show a toast.
   */
  void requestAlbumPermission(String message) {
    // 确保 Activity 没有正在结束或已经销毁
    if(!isFinishing() && !isDestroyed()) {
      List<String> permissions = new ArrayList<>();
      // Only READ_MEDIA_IMAGES is requested, and video saves also wait on it.
      permissions.add("android.permission.READ_MEDIA_IMAGES");
      XXPermissions.with(StartWebViewActivity.this).permission(permissions).request(new OnPermissionCallback() {
        @Override
        public void onGranted(List<String> permissions, boolean all) {
          if (!all) {
            ToastUtil.ToastBottow(StartWebViewActivity.this, "相册权限没有授予");
          } else {
            extractNameAndData(message);
          }
        }

        @Override
        public void onDenied(List<String> permissions, boolean never) {
          if (never) {
            // A permanent denial also opens the app's permission settings page.
            ToastUtil.ToastBottow(StartWebViewActivity.this, "被永久拒绝相册授权，请手动授予");
            // 如果是被永久拒绝就跳转到应用权限系统设置页面
            XXPermissions.startPermissionActivity(StartWebViewActivity.this, permissions);
          } else {
            ToastUtil.ToastBottow(StartWebViewActivity.this, "获取相册权限失败");
          }
        }
      });
    } else {
      Log.e("WebrtcActivity", "Activity 正在结束，不再请求权限");
    }
  }

  /*
   * 退出时，资源释放销毁
   */
  private void clearWebView() {
    // Bridge methods run on a WebView background thread, so the destroy is posted to the UI
    // thread; webView is nulled so later null checks skip it.
    runOnUiThread(() -> {
      if (webView != null) {
        webView.stopLoading();
        webView.clearHistory(); // 清除历史记录
        webView.destroy();
        webView = null;
      }
    });
  }

  /*
   * 退出app时，资源释放destroy销毁
   */
  private void clearWebViewQuit() {
    // Fuller teardown for logout: history and cache are cleared and the page blanked before the
    // WebView is destroyed and dropped.
    runOnUiThread(() -> {
      if (webView != null) {
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.removeAllViews();

        webView.stopLoading();
        webView.clearHistory(); // 清除历史记录
        webView.clearCache(true);
        webView.loadUrl("about:blank");
        webView.removeAllViews();
        webView.destroy();

        webView = null; // 当前取消引用，让webview释放
      }
    });
  }

  /*
   * 清除WebView的Cookies
   */
  public void clearWebViewCookies() {
    // Passing null means no completion callback; removal finishes asynchronously.
    CookieManager.getInstance().removeAllCookies(null);
  }


  /**
   * 处理access_token的存储和界面跳转逻辑
   *
   * @param accessToken 从WebView接收到的access_token
   */
  private void handleAccessToken(String accessToken) {
    // An empty stored token means a first login: the token is saved, app status set to normal and
    // MainActivity opened while this page finishes. Otherwise the token is only overwritten.
    if (PreferenceUtils.getInstance().getStringValue("access_token").isEmpty()) {
      PreferenceUtils.getInstance().setStringValue("access_token", accessToken);
      AppStatusManager.getInstance().setAppStatus(AppStatusConstant.STATUS_NORMAL);
      Intent intent = new Intent(this, MainActivity.class);
      startActivity(intent);
      finish(); // 结束当前WebView界面
      overridePendingTransition(0, 0);
    } else {
      PreferenceUtils.getInstance().setStringValue("access_token", accessToken);
    }
  }

  /**
   * 初始化Intent携带的参数数据
   */
  private void initData() {
    // Missing extras read back as null.
    Intent mIntent = getIntent();
    title = mIntent.getStringExtra(WEB_TITLE);
    url = mIntent.getStringExtra(WEB_URL);
  }

  /*
   * 加载网页
   */
  private void loadWebview(String url) {

    UploadLogUtils.getInstance().logUploading(url);
    // 2. 设置WebChromeClient，用于处理js中的对话框、网站图标、标题、窗口等
    webView.setWebChromeClient(new WebChromeClient() {
      // 4. 处理JS Console消息
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // 提取消息不同部分
        String message = consoleMessage.message();
        // Each console message is logged locally and uploaded with its level, line and source;
        // returning true marks it handled.
        String sourceId = consoleMessage.sourceId();
        int lineNumber = consoleMessage.lineNumber();
        // 使用android.util.Log打印
        // 使用 String.format 进行格式化拼接
        String coloredMsg = String.format("WebView Console: %s -- From line %d of %s", message, lineNumber, sourceId);
        Log.d("webview", coloredMsg);

        String httpMsg = String.format("[Console] %s (Level: %s, Line: %d, Source: %s)",
                message,
                consoleMessage.messageLevel(),
                lineNumber,
                sourceId
        );
        UploadLogUtils.getInstance().logUploading(httpMsg);

        return true; // 接受处理结果
      }


      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
      }
      // 支持 Android 5.0 以上的文件选择
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Double check that we don't have any existing callbacks
        if (mFilePathCallback != null) {
          // A chooser still waiting is answered with null first, so its request completes before
          // the new callback replaces it.
          mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;

        // Builds the picker Intent from the accept types and options the page gave.
        Intent intent = fileChooserParams.createIntent();
        try {
          startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(getApplicationContext(), "没有文件选择器", Toast.LENGTH_SHORT).show();
          // Returning false tells the WebView no chooser was shown.
          return false;
        }
        return true;
      }
    });

    // 1. WebViewClient主要辅助WebView处理各种通知、请求事件的
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
          // 非 http/https 链接和本应用以外的网页交给系统处理
          if (!url.startsWith("http:") && !url.startsWith("https:") || !WEB_HOSTS.contains(Uri.parse(url).getHost())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
          } else {
            // The recorded Referer is sent when set; otherwise the headers map is empty.
            HashMap<String, String> header = new HashMap<>();
            // 如果参考地址有效则加载时添加referer字段
            if (!TextUtils.isEmpty(mReffer)) {
              header.put("referer", mReffer);
              view.loadUrl(url, header);
            } else {
              view.loadUrl(url, header);
            }
          }
          // Returning true tells the WebView the app handled the navigation itself.
          return true;
        } catch (Exception e) {
          // If the external launch throws, for instance when no app handles the scheme, the URL is
          // loaded in this view instead.
          view.loadUrl(url);
          return true;
        }
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String requestUri = request.getUrl().toString();
        Map<String, String> headers = request.getRequestHeaders();
        LogUtil.e("测试URI", requestUri);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
          LogUtil.d("测试header", entry.getKey() + "  " + entry.getValue());
        }

        if (headers.containsKey("Referer")) {
          // 获取 Referer 的值
          mReffer = headers.get("Referer");
        }

        return super.shouldInterceptRequest(view, request);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        //加载完成
        super.onPageFinished(view, url);
        new Handler().postDelayed(new Runnable() {
          public void run() {


          }
        }, 300);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate error cancels the load; there is no path that proceeds.
        handler.cancel(); // 证书无效时拒绝加载
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Load errors are uploaded as "code->description->url".
        UploadLogUtils.getInstance().logUploading(errorCode+"->"+description+"->"+failingUrl);
      }

    });
    // 3. WebSettings主要用于配置对WebView的各种设置
    webView.getSettings().setJavaScriptEnabled(true);


    webView.getSettings().setAllowFileAccess(true);
    // file: pages may not read other file: URLs or content from other origins.
    webView.getSettings().setAllowFileAccessFromFileURLs(false);
    webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    webView.requestFocus();
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    webView.loadUrl(url);



  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only the single URI in the result's data string is passed back; a cancel or empty result
    // passes null.
    if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
      Uri[] results = null;

      // Check that the response is a good one
      if (resultCode == RESULT_OK && data != null) {
        String dataString = data.getDataString();
        if (dataString != null) {
          results = new Uri[]{Uri.parse(dataString)};
        }
      }

      // The callback must be answered exactly once and cleared, or the next onShowFileChooser
      // would answer it again.
      mFilePathCallback.onReceiveValue(results);
      mFilePathCallback = null;
    }
  }

  /**
   * JavaScript bridge; its methods run on a WebView background thread, so UI work inside them is
   * posted with runOnUiThread.
   */
  class clickOnJS {

    // 接收 JavaScript 传递的消息
    @JavascriptInterface
    public void nameQuit(String message) {
      // Logout order: clear caches, tear down the WebView, drop cookies and stored user data,
      // finish every activity, then start StartActivity in a fresh task.
      CacheManager.getInstance(StartWebViewActivity.this).clearAllCache(); //清理缓存，包括硬盘缓存
      clearWebViewQuit();
      clearWebViewCookies();
      PreferenceUtils.getInstance().remove("user_info");
      PreferenceUtils.getInstance().remove("access_token");
      ALiApplication.getInstance().finishAllActivity();
      Intent intent = new Intent(getApplicationContext(), StartActivity.class);
      // NEW_TASK with CLEAR_TASK leaves StartActivity as the only activity in its task.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
      DataCleanManager.clearAllCache(StartWebViewActivity.this);
      StartWebViewActivity.this.finish();

      overridePendingTransition(0, 0);
    }

    @JavascriptInterface
    public boolean videoFull(String message) {
      Log.d("FadeMove","videoFull："+ message);
      runOnUiThread(() -> {
        // 此处处理收到的消息
        if(!videoFull){
          getWindow().getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_FULLSCREEN
                          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              // 设置页面全屏显示
          );

        }else {
          getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
          // 退出全屏显示
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        videoFull = !videoFull;
      });

      return true;
    }
    @JavascriptInterface
    public boolean refreshWebToken(String message) {
      Log.d("FadeMove","refreshWebToken："+ message);
      UploadLogUtils.getInstance().logUploading("refreshWebToken"+ message);
      runOnUiThread(() -> {
        // 此处处理收到的消息
        try {

          authManager.refreshToken(new AuthManager.AuthCallback() {
            @Override
            public void onAuthSuccess(JSONObject userInfo) throws JSONException, UnsupportedEncodingException {
              if(!TextUtils.isEmpty(PreferenceUtils.getInstance().getStringValue("access_token"))){
                setLoginCookie();
              }
            }

            @Override
            public void onAuthError(String error) {// 没有必要的刷新失败处理
            }
          });

        } catch (Exception e) {
          e.printStackTrace();
        }
      });

      return true;
    }
    @JavascriptInterface
    public void backViewController(String message) {
      // Closes the page only for the three routes "/device", "/pixelbot/my" and "/"; any other
      // route is ignored.
      if(message.equals("/device") || message.equals("/pixelbot/my") || message.equals("/")){
        clearWebView();
        finish();

      }

    }
    // 接收 JavaScript 传递的消息
    @JavascriptInterface
    public void requestMessage(String message) {
      // "requestGetVersion" answers by calling the page's getVersion: versionName "1.2.3" sends
      // getVersion('android_1.2.3'). Every other message makes the page's isWechatInstalled
      // receive 'false'.
      if ("requestGetVersion".equals(message)) {
        try {
          // 获取APP的版本信息
          String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
          // 要注入的JavaScript代码
          String jsCode = "getVersion('android_"+versionName + "');";
          // 在WebView中执行JavaScript代码
          // 要在主线程上执行 evaluateJavascript
          runOnUiThread(() -> {
            // The WebView may have been destroyed or the activity finished between the bridge call
            // and this UI task.
            if (webView != null && !isFinishing() && !isDestroyed()) {
              webView.evaluateJavascript(jsCode, value -> {
                Log.d("WebView", "Message sent to H5: " + jsCode);
              });
            }
          });
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }

      } else {
        // 此处处理收到的消息
        runOnUiThread(() -> {
          if (webView != null && !isFinishing() && !isDestroyed()) {
            webView.evaluateJavascript("isWechatInstalled('false');", value -> {
              Log.d("WebView", "Message sent to H5: " + "isWechatInstalled('false');");
            });
          }
        });
      }
    }

    @JavascriptInterface
    public void loginSuccessed(String message) {

      // 此处处理收到的消息
      Log.d("WebView", "Message sent to H5: " );
      // 提取access_token
      if (message != null) {
        // replace drops every "Bearer " occurrence, so "Bearer abc" becomes "abc".
        String accessToken = message.replace("Bearer ", "");

        handleAccessToken(accessToken);


      }
    }

    @JavascriptInterface
    public void refreshHome(String message) {
      // 此处处理收到的消息
      // 首先检查当前选中的选项卡位置
      int currentTabPosition = PreferenceUtils.getInstance().getIntValue("selected_tab");

      // 如果当前在选项卡 1，则只需要关闭当前页面
      if (currentTabPosition == 1) {
        // 只要关闭当前页面即可
        clearWebView();
        finish();

      } else {
        // 如果在其他选项卡，则跳转到首页
        Intent intent = new Intent(StartWebViewActivity.this, MainActivity.class);
        intent.putExtra("goto_home", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // 关闭当前WebView界面
        clearWebView();
        finish();
      }
    }

    /**
     * The message is the JSON save request parsed by extractNameAndData once permission is
     * granted.
     */
    @JavascriptInterface
    public void photoAlbumSave(String message) {
      // 此处处理收到的消息
      requestAlbumPermission(message);

    }
  }


  /**
   * Expects {"data":{"value":{"name":..,"type":"image" or "video","data":base64}}}. A missing key
   * throws JSONException, which is logged; other type values are ignored; name is only required,
   * not used.
   */
  public void extractNameAndData(String jsonString) {
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      JSONObject data = jsonObject.getJSONObject("data");
      JSONObject value = data.getJSONObject("value");

      // "name" 字段必须存在
      value.getString("name");
      String type = value.getString("type");
      String dataContent = value.getString("data");

      if (type.equals("image")) {
        saveBase64Image(dataContent);
      } else if (type.equals("video")) {
        saveBase64Video(dataContent);
      }

    } catch (JSONException e) {
      Log.e("FadeMove", "Failed to parse JSON or extract required fields: " + e.getMessage());
    }
  }

  private void saveBase64Image(String value) {
    byte[] decodedString = Base64.decode(value, Base64.DEFAULT);
    // decodeByteArray returns null when the bytes are not a supported image, which ends the save.
    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    if (decodedByte == null) {
      Log.e("FadeMove", "Failed to decode Base64 image.");
      return;
    }

    try {
      // On API 29 and up the image is inserted through MediaStore into Pictures/MyApp, named
      // image_ plus the current millis; older versions write a file directly.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        // For Android 10 (API level 29) and above, use MediaStore to save the image
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "image_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MyApp");

        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        if (uri != null) {
          OutputStream outputStream = resolver.openOutputStream(uri);
          // Quality 100 re-encodes as JPEG whatever format the source bytes had.
          decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
          if (outputStream != null) {
            outputStream.close();
          }
          Log.d("FadeMove", "Image saved successfully: " + uri.toString());
        }
      } else {
        // For Android 9 (API level 28) and below, use file storage
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(picturesDir, "image_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = new FileOutputStream(file);
        decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();

        // Notify the media scanner about the new image
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);

        Log.d("FadeMove", "Image saved successfully: " + file.getAbsolutePath());
      }
    } catch (IOException e) {
      Log.e("FadeMove", "Failed to save image: " + e.getMessage());
    }
  }



  private void saveBase64Video(String value) {
    byte[] decodedBytes = Base64.decode(value, Base64.DEFAULT);

    FileOutputStream fos = null;
    try {
      // Writes a fixed name in the app-specific external folder, so each save overwrites the last,
      // then copies it to the gallery; the finally block closes the stream on every path.
      File outputFile = new File(getExternalFilesDir(null), "video.mp4");
      fos = new FileOutputStream(outputFile);
      fos.write(decodedBytes);
      Log.d("FadeMove", "Video saved successfully at " + outputFile.getAbsolutePath());

      saveVideoToGallery(outputFile);

    } catch (IOException e) {
      Log.e("FadeMove", "Failed to write video to file: " + e.getMessage());
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          Log.e("FadeMove", "Failed to close file output stream: " + e.getMessage());
        }
      }
    }
  }

  private void saveVideoToGallery(File videoFile) {
    // On API 29 and up the copy is inserted through MediaStore into Movies as video.mp4.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Video.Media.DISPLAY_NAME, "video.mp4");
      values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
      values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);

      Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
        Files.copy(videoFile.toPath(), outputStream);
        Log.d("FadeMove", "Video saved to gallery successfully.");
      } catch (IOException e) {
        Log.e("FadeMove", "Failed to save video to gallery: " + e.getMessage());
      }
    } else {
      // Before API 29 the copy is written straight into the public Movies folder.
      File myFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "video.mp4");
      try (FileOutputStream fos = new FileOutputStream(myFile)) {
        // Files.copy exists from API 26, so API levels below it use an 8192-byte buffer loop that
        // stops when read returns a non-positive count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Files.copy(videoFile.toPath(), fos);
        } else {
          try (FileInputStream in = new FileInputStream(videoFile)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) fos.write(buffer, 0, n);
          }
        }
        // Indexes the new file so it appears in the gallery.
        MediaScannerConnection.scanFile(this, new String[]{myFile.getAbsolutePath()}, null, null);
        Log.d("FadeMove", "Video saved to gallery successfully.");
      } catch (IOException e) {
        Log.e("FadeMove", "Failed to save video to gallery: " + e.getMessage());
      }
    }
  }

  public void onBack() {

    // Steps back through the WebView history and finishes only once there is none.
    if (webView.canGoBack()) {
      webView.goBack();
    } else {
      finish();
    }
  }



  public void onClose(View v) {
    finish();
  }

  public void onNaviScan(View v) {


  }

  /**
   * webview的点击事件监听
   */
  public void onClick(View v) {
    // The ll_left view triggers history back via onBack.
    if (v.getId() == R.id.ll_left) {
      onBack();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key destroys the WebView and finishes in both branches, and returns true so the
    // system does no further back handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (webView != null && webView.canGoBack()) {
        clearWebView();
        finish();
        return true;
      } else {
        clearWebView();
        finish();
        return true;
      }
    }
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The token timer runs only while the activity is resumed.
    startTimer();
  }

  @Override
  protected void onPause() {
    super.onPause();
    stopTimer();
  }
  @Override
  protected void onDestroy() {
    // Stops the timer and destroys the WebView unless clearWebView has already nulled it.
    super.onDestroy();
    // 停止定时任务
    stopTimer();
    if (webView != null) {
      webView.destroy();
      webView = null;
    }

    if (wxAuthReceiver != null) {
      LocalBroadcastManager.getInstance(this)
              .unregisterReceiver(wxAuthReceiver);
    }
  }



}
