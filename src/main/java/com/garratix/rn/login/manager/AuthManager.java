/*
 * Drives OpenID Connect sign-in through one shared instance. The constructor fixes the
 * authorization and token endpoints and seeds an AuthState. The password, SMS and external-code
 * logins each POST JSON to a native-auth endpoint that answers with an authorization code. That
 * code, bound to a PKCE verifier, is wrapped in an AppAuth AuthorizationResponse and exchanged for
 * tokens using HTTP Basic client authentication, after which the AuthState is saved, the ID token
 * is written to preferences and the user-info endpoint is queried. Refresh, expiry checks on the
 * stored ID token and logout all work on the same AuthState, and every caller callback is posted
 * to the main looper.
 */
package com.garratix.rn.login.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.garratix.rn.application.ALiApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import tool.PreferenceUtils;
import tool.UploadLogUtils;

/**
 * OIDC认证管理器
 * 负责管理用户的登录、授权状态和令牌刷新
 * 使用单例模式确保全局只有一个实例
 */
public class AuthManager {
    private static final String TAG = "AuthManager";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to threads that skip the lock.
     */
    private static volatile AuthManager instance;
    /**
     * Null when the AppAuth service could not be created in the constructor. Token exchange,
     * refresh and dispose call it without a null check.
     */
    private final AuthorizationService mAuthService;
    /**
     * Source of the single AuthState that login, refresh, isAuthorized and logout read and
     * replace.
     */
    private final AuthStateManager mAuthStateManager;
    /**
     * Set once by discoverConfiguration and read later from OkHttp callback threads, so an
     * AtomicReference gives those threads a visible value. It stays null if the AppAuth service
     * failed to start, and the login and refresh methods report that case as the service not being
     * ready.
     */
    private final AtomicReference<AuthorizationServiceConfiguration> mServiceConfig = new AtomicReference<>();
    /**
     * One client shared by every REST call in this class, so all of them share its timeouts,
     * logging and connection pool.
     */
    private final OkHttpClient okHttpClient;
    /**
     * Content type for every JSON POST body this class builds.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Written only in the constructor, where it decides whether endpoint setup runs.
     */
    private boolean isServiceAvailable = true;

    /**
     * 认证回调接口
     */
    public interface AuthCallback {
        /**
         * Receives the parsed user-info JSON after a login. refreshToken calls it with null on
         * success.
         */
        void onAuthSuccess(JSONObject userInfo) throws JSONException, UnsupportedEncodingException;

        /**
         * Receives a readable message. Transport, HTTP, parsing and token-exchange failures from
         * every stage of a flow all arrive here.
         */
        void onAuthError(String error);
    }

    /**
     * 验证码回调接口
     */
    public interface VerificationCodeCallback {
        /**
         * Receives the server's message field when the reply reports result true.
         */
        void onSuccess(String message);

        /**
         * Receives the server message when result is false, or a prefixed transport or parsing
         * error.
         */
        void onError(String error);
    }

    /**
     * 私有构造函数，防止外部实例化，确保单例模式
     */
    private AuthManager(Context context) {
        // 初始化认证服务
        AuthorizationService service = null;
        // A failed AppAuth setup is logged instead of thrown, so the singleton is still built. In
        // that case mAuthService stays null and no endpoint configuration is set.
        try {
            service = new AuthorizationService(context);
            isServiceAvailable = true;
        } catch (Exception e) {
            Log.e(TAG, "初始化 AuthorizationService 失败", e);
            isServiceAvailable = false;
        }
        mAuthService = service;

        // The AuthState manager is itself a shared instance, so state written here is what every
        // other caller of it sees.
        mAuthStateManager = AuthStateManager.getInstance();

        // 初始化OkHttpClient，添加日志拦截器
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BASIC logs only the request line and the response status, size and timing, not headers
        // or bodies. The password in login bodies therefore does not reach the HTTP log.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Connect, read and write each time out after 30 seconds. A call that exceeds any of them
        // ends in onFailure with an IOException.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();

        // 立即启动OIDC配置发现过程（仅在服务可用时）
        if (isServiceAvailable) {
            // Runs synchronously, so mServiceConfig is already set by the time getInstance
            // returns, unless the service failed.
            discoverConfiguration();
        }
    }

    /**
     * 获取AuthManager单例实例
     */
    public static AuthManager getInstance() {
        // The unlocked check skips synchronization once the instance exists. The second check
        // inside the lock stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager(ALiApplication.getContext());
                }
            }
        }
        return instance;
    }

    /**
     * 发现OIDC配置，初始化授权服务
     * 使用手动配置方式
     */
    private void discoverConfiguration() {
        // No discovery document is fetched. Both endpoints are fixed below, so this step needs no
        // network access and cannot fail on the network.
        Log.d(TAG, "开始发现 OIDC 配置");
        // 直接设置OIDC服务配置，不依赖自动发现机制
        AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(
                Uri.parse("https://saas.insightauth.com/auth"),  // 授权端点
                Uri.parse("https://saas.insightauth.com/token")  // 令牌端点
        );

        // Published before the AuthState check so login methods can read it even if state seeding
        // is skipped.
        mServiceConfig.set(serviceConfig);

        // 确保有AuthState来跟踪认证状态
        if (mAuthStateManager.getCurrent() == null) {
            // An AuthState bound to this configuration is created only when the manager holds
            // none, so a state restored from an earlier session is kept as is.
            AuthState initialState = new AuthState(serviceConfig);
            mAuthStateManager.updateAuthState(initialState);
        }

        Log.d(TAG, "OIDC 配置设置完成");
    }

    /**
     * 开始OIDC原生登录流程
     *
     * @param username 用户名
     * @param password 密码
     * @param callback 认证回调
     */
    public void nativeLogin(String username, String password, AuthCallback callback) {
        Log.d(TAG, "开始 OIDC 原生登录流程");

        // 获取服务配置
        AuthorizationServiceConfiguration config = mServiceConfig.get();
        // Checked before any network work. When the AppAuth service failed, this is always null,
        // because discoverConfiguration never ran.
        if (config == null) {
            Log.e(TAG, "OIDC 配置未就绪");
            notifyError(callback, "认证服务未就绪，请稍后重试");
            return;
        }

        // 生成 PKCE 参数
        String codeVerifier = generateCodeVerifier();
        // The verifier is 43 URL-safe characters drawn from 32 random bytes. Only its SHA-256
        // challenge is sent to the login endpoint. The verifier itself stays in this call's
        // closure until the later token exchange.
        String codeChallenge = generateCodeChallenge(codeVerifier);

        Log.d(TAG, "生成 PKCE 参数 - code_challenge: " + codeChallenge);

        // 构建请求参数
        Map<String, Object> loginData = new HashMap<>();
        // The real map keeps the plain password for the request body. Only the logData copy below
        // is masked.
        loginData.put("username", username);
        loginData.put("password", password);
        loginData.put("client_id", "YOUR_CLIENT_ID");

        // 重定向URI
        loginData.put("redirect_uri", "com.garratix.rn:/oauth2redirect");
        // The client_id, redirect_uri and scope sent here are sent again by
        // createAuthorizationResponse and the token request. OAuth 2.0 requires the redirect URI
        // in the exchange to match the one tied to the code.
        loginData.put("code_challenge", codeChallenge);
        loginData.put("code_challenge_method", "S256");

        // 添加 scope，包含 offline_access 以获取 refresh_token
        loginData.put("scope", "openid profile offline_access");

        Log.d(TAG, "准备发送登录请求到: https://saas.insightauth.com/api/native-auth/v1/login");
        // 日志中隐藏密码
        Map<String, Object> logData = new HashMap<>(loginData);
        logData.put("password", "******");
        Log.d(TAG, "请求参数: " + new JSONObject(logData).toString());

        // 创建请求
        RequestBody body = RequestBody.create(
                JSON, new JSONObject(loginData).toString());

        Request request = new Request.Builder()
                .url("https://saas.insightauth.com/api/native-auth/v1/login")
                .post(body)
                .build();

        // 发送请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Runs on an OkHttp worker thread for transport errors such as timeouts or unreachable
            // hosts. notifyError moves the message to the main thread.
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "登录请求失败", e);
                notifyError(callback, "登录请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any exception while reading or parsing becomes an error callback, and finally
                // closes the response on every path. This includes a reply without a code field
                // and a failure inside the token-exchange setup.
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        Log.d(TAG, "收到成功响应");

                        // 解析 JSON 响应，提取授权码
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        // getString throws JSONException when code is absent or null, which the
                        // catch below turns into an error message.
                        String authorizationCode = jsonResponse.getString("code");

                        // The code came back in a JSON body rather than a browser redirect, so the
                        // AppAuth response object is assembled locally from it.
                        Log.d(TAG, "成功获取授权码");

                        // 构建 AuthorizationResponse 对象
                        AuthorizationResponse authResponse = createAuthorizationResponse(config, authorizationCode, codeVerifier);

                        // 交换授权码获取令牌
                        exchangeAuthorizationCode(authResponse, callback);
                    } else {
                        // 处理错误响应
                        String errorBody = response.body() != null ? response.body().string() : "未知错误";
                        Log.e(TAG, "登录失败 - 状态码: " + response.code() + ", 错误响应: " + errorBody);
                        notifyError(callback, "登录失败: " + errorBody);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "处理登录响应异常", e);
                    notifyError(callback, "处理登录响应异常: " + e.getMessage());
                } finally {
                    // Closing releases the connection back to the pool. The body was already read
                    // with string(), which consumes it once.
                    response.close();
                }
            }
        });
    }

    /**
     * 创建 AuthorizationResponse 对象
     * 支持 offline_access scope 以获取 refresh_token
     */
    private AuthorizationResponse createAuthorizationResponse(AuthorizationServiceConfiguration config, String authorizationCode, String codeVerifier) {
        // Builds a synthetic AppAuth request and response pair around a code obtained over REST,
        // so the library's token-exchange helpers can be used without a browser redirect. The
        // request repeats the client id, response type code, redirect URI and scope sent at login.
        Log.d(TAG, "创建授权响应，scope: openid profile offline_access");

        // 构建授权请求，包含 offline_access scope
        AuthorizationRequest.Builder requestBuilder = new AuthorizationRequest.Builder(
                config,
                "YOUR_CLIENT_ID",
                "code",
                Uri.parse("com.garratix.rn:/oauth2redirect")
        ).setScope("openid profile offline_access");

        // 设置 PKCE 参数
        if (codeVerifier != null) {
            // Recomputes the challenge from the verifier. Because SHA-256 is deterministic, the
            // value equals the one sent at login. A null verifier leaves the request without PKCE.
            String codeChallenge = generateCodeChallenge(codeVerifier);
            requestBuilder.setCodeVerifier(codeVerifier, codeChallenge, "S256");
        }

        AuthorizationRequest authRequest = requestBuilder.build();

        // 记录构建的请求参数用于调试
        Log.d(TAG, "授权请求参数:");
        // These log lines echo the request fields, so mismatches with the login body can be
        // compared in the log.
        Log.d(TAG, "scope: " + authRequest.scope);
        Log.d(TAG, "client_id: " + authRequest.clientId);
        Log.d(TAG, "redirect_uri: " + authRequest.redirectUri);

        // 构建授权响应，包含授权码
        AuthorizationResponse authResponse = new AuthorizationResponse.Builder(authRequest)
                .setAuthorizationCode(authorizationCode)
                .build();

        Log.d(TAG, "授权响应创建完成，scope: " + authResponse.request.scope);

        return authResponse;
    }

    /**
     * 交换授权码获取令牌
     */
    private void exchangeAuthorizationCode(AuthorizationResponse authResponse, AuthCallback callback) {
        // Rebuilds the authorization request from the response's own fields, then lets
        // createTokenExchangeRequest derive a TokenRequest carrying configuration, client id,
        // redirect URI and verifier. A second TokenRequest is built from those values with grant
        // type, code and scope set explicitly and an empty extra-parameter map. The POST carries
        // HTTP Basic client authentication, and success continues into fetchUserInfo.
        Log.d(TAG, "开始交换授权码获取令牌");

        // 构建授权请求，包含 offline_access scope
        AuthorizationRequest.Builder requestBuilder = new AuthorizationRequest.Builder(
                authResponse.request.configuration,
                authResponse.request.clientId,
                authResponse.request.responseType,
                authResponse.request.redirectUri
        ).setScope("openid profile offline_access"); // 包含 offline_access scope

        // 从请求中获取 codeVerifier
        if (authResponse.request.codeVerifier != null) {
            // The verifier is copied forward so the token request can prove possession of the
            // secret whose challenge the login endpoint received.
            requestBuilder.setCodeVerifier(
                    authResponse.request.codeVerifier,
                    generateCodeChallenge(authResponse.request.codeVerifier),
                    "S256"
            );
        }
        // The first TokenRequest below is only a carrier for derived values. The second one is the
        // request actually sent.
        AuthorizationRequest authRequest = requestBuilder.build();

        // 创建TokenRequest
        TokenRequest baseTokenRequest = new AuthorizationResponse.Builder(authRequest)
                .setAuthorizationCode(authResponse.authorizationCode)
                .build()
                .createTokenExchangeRequest();

        // 构建Token请求参数
        Map<String, String> additionalParams = new HashMap<>();

        // 重新构建TokenRequest
        TokenRequest tokenRequest = new TokenRequest.Builder(
                baseTokenRequest.configuration,
                baseTokenRequest.clientId
        )
                .setGrantType("authorization_code")
                .setRedirectUri(baseTokenRequest.redirectUri)
                .setCodeVerifier(baseTokenRequest.codeVerifier)
                .setAuthorizationCode(authResponse.authorizationCode)
                .setScope("openid profile offline_access") // 确保 scope 正确
                .setAdditionalParameters(additionalParams) // 不添加额外参数
                .build();

        // 构建客户端认证参数（HTTP Basic）
        String clientSecret = "YOUR_CLIENT_SECRET";
        // The credential is Base64 of clientId, a colon and the secret. NO_WRAP keeps the header
        // value on one line, and for example "a:b" encodes to YTpi. The header then reads "Basic "
        // followed by that string.
        String base64ClientSecret = Base64.encodeToString(
                ("YOUR_CLIENT_ID" + ":" + clientSecret).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP
        );

        // 记录Token请求参数用于调试
        Log.d(TAG, "Token 请求参数:");
        Log.d(TAG, "grant_type: " + tokenRequest.grantType);
        Log.d(TAG, "redirect_uri: " + tokenRequest.redirectUri);
        Log.d(TAG, "client_id: YOUR_CLIENT_ID");
        Log.d(TAG, "scope: " + tokenRequest.scope);

        // Supplies the Basic header and no body parameters, so the client credentials travel only
        // in the Authorization header.
        ClientAuthentication clientAuth = new ClientAuthentication() {
            @Override
            public Map<String, String> getRequestHeaders(String clientId) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Basic " + base64ClientSecret);
                return headers;
            }

            @Override
            public Map<String, String> getRequestParameters(String clientId) {
                return Collections.emptyMap(); // 不需要额外参数
            }
        };

        // AppAuth posts the token request and reports either a TokenResponse or an
        // AuthorizationException to the callback below.
        mAuthService.performTokenRequest(
                tokenRequest,
                clientAuth,
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
                        // A non-null response is treated as success. The exception, normally null
                        // here, is still passed to update.
                        if (tokenResponse != null) {
                            Log.d(TAG, "令牌交换成功");

                            Log.d(TAG, "获取到访问令牌: " + (tokenResponse.accessToken != null ? "是" : "否"));
                            Log.d(TAG, "获取到刷新令牌: " + (tokenResponse.refreshToken != null ? "是" : "否"));

                            // 获取当前AuthState并更新
                            AuthState authState = mAuthStateManager.getCurrent();
                            UploadLogUtils.getInstance().logUploading("令牌交换成功");
                            // update merges the new access, refresh and ID tokens into the
                            // AuthState the manager currently holds. The state is then saved back
                            // so isAuthorized and refreshToken see it.
                            authState.update(tokenResponse, ex);

                            // 保存更新后的AuthState
                            mAuthStateManager.updateAuthState(authState);

                            // Stores the ID token, not the access token, under the access_token
                            // key. getTokenStr, isTokenExpired and isTokenExpiringSoon read this
                            // value and parse its exp claim.
                            PreferenceUtils.getInstance().setStringValue("access_token", tokenResponse.idToken);

                            // 获取用户信息
                            fetchUserInfo(callback);
                        } else {
                            Log.e(TAG, "令牌交换失败", ex);

                            // 提取详细错误信息
                            String errorDetails = "未知错误";
                            // Keeps the default text when no exception was supplied. A null
                            // message from the exception is passed through as is.
                            if (ex != null) {
                                errorDetails = ex.getMessage();
                            }

                            UploadLogUtils.getInstance().logUploading("令牌交换失败" + errorDetails);

                            // 尝试提取更具体的错误信息
                            if (ex != null && errorDetails != null) {
                                // The substring checks run in order, so a message containing both
                                // invalid_client and invalid_grant maps to the
                                // client-authentication text. Unmatched messages pass through
                                // unchanged.
                                Log.e(TAG, "错误详情: " + errorDetails);

                                // 检查常见的错误类型
                                if (errorDetails.contains("invalid_client") ||
                                        errorDetails.contains("unauthorized_client")) {
                                    errorDetails = "客户端认证失败，请检查客户端ID和密钥配置";
                                } else if (errorDetails.contains("invalid_grant")) {
                                    errorDetails = "授权码无效或已过期";
                                } else if (errorDetails.contains("invalid_redirect_uri")) {
                                    errorDetails = "重定向URI不匹配";
                                }
                            }

                            // Always reports through notifyError, so the caller sees a main-thread
                            // onAuthError.
                            notifyError(callback, "令牌交换失败: " + errorDetails);
                        }
                    }
                }
        );
    }

    /**
     * Returns whatever AuthState the manager holds at the moment of the call.
     */
    public AuthState getCurrentAuthState() {
        return mAuthStateManager.getCurrent();
    }

    /**
     * 获取用户信息
     */
    private void fetchUserInfo(AuthCallback callback) {
        AuthState authState = mAuthStateManager.getCurrent();

        // Dereferences the state without a null check. Its one caller runs it right after a token
        // exchange has updated and saved that state.
        if (!authState.isAuthorized()) {
            Log.e(TAG, "未授权，无法获取用户信息");
            notifyError(callback, "未授权，无法获取用户信息");
            return;
        }

        // Starts a refresh_token grant whose callback only prints to standard output. Its outcome
        // does not reach the caller's callback.
        refreshToken(new AuthCallback() {
            @Override
            public void onAuthSuccess(JSONObject userInfo) {
                System.out.println("onAuthSuccess");
            }

            @Override
            public void onAuthError(String error) {
                System.out.println("onAuthSuccess");
            }
        });

        // AppAuth hands over the current access token, refreshing it first when it is expired or
        // flagged for refresh. It then calls the lambda with either the tokens or an exception.
        authState.performActionWithFreshTokens(
                mAuthService,
                (accessToken, idToken, ex) -> {
                    if (ex != null) {
                        Log.e(TAG, "令牌刷新失败", ex);
                        notifyError(callback, "令牌刷新失败: " + ex.getMessage());
                        return;
                    }

                    // 请求用户信息API
                    Request userInfoRequest = new Request.Builder()
                            .url("https://saas.insightauth.com/me")
                            .addHeader("Authorization", "Bearer " + accessToken)
                            .get()
                            .build();

                    // A GET to the user-info endpoint with the Bearer access token. A 2xx JSON
                    // body becomes the success payload for the caller.
                    okHttpClient.newCall(userInfoRequest).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e(TAG, "获取用户信息失败", e);
                            notifyError(callback, "获取用户信息失败: " + e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                if (response.isSuccessful() && response.body() != null) {
                                    String userInfoJson = response.body().string();
                                    JSONObject userInfo = new JSONObject(userInfoJson);
                                    notifySuccess(callback, userInfo);
                                } else {
                                    String errorBody = response.body() != null ? response.body().string() : "未知错误";
                                    Log.e(TAG, "获取用户信息失败: " + errorBody);
                                    // Only the HTTP status reaches the caller, while the body is
                                    // logged. A 2xx reply with non-JSON content instead lands in
                                    // the catch.
                                    notifyError(callback, "获取用户信息失败: HTTP " + response.code());
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "处理用户信息响应异常", e);
                                notifyError(callback, "处理用户信息响应异常: " + e.getMessage());
                            } finally {
                                response.close();
                            }
                        }
                    });
                }
        );
    }

    /**
     * 生成 code_verifier
     * 遵循 RFC 7636 标准
     */
    private String generateCodeVerifier() {
        // 32 bytes are 256 bits, which at 6 bits per Base64 character rounds up to 43 characters
        // without padding. That length lies inside the 43 to 128 character range PKCE allows for a
        // verifier.
        SecureRandom random = new SecureRandom();
        byte[] codeVerifierBytes = new byte[32];
        random.nextBytes(codeVerifierBytes);
        // Base64URL 编码，无填充
        return Base64.encodeToString(codeVerifierBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * 生成 code_challenge（SHA-256）
     */
    private String generateCodeChallenge(String codeVerifier) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The verifier is pure ASCII, so ISO-8859-1 yields exactly the ASCII bytes that S256
            // hashes. The 32-byte digest also encodes to 43 characters.
            byte[] hash = digest.digest(codeVerifier.getBytes(StandardCharsets.ISO_8859_1));
            // Base64URL 编码，无填充
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "SHA-256 算法不可用", e);
            // SHA-256 is a MessageDigest algorithm every Java platform must provide, so this
            // branch only runs on a broken runtime. It surfaces as an unchecked exception to the
            // login method.
            throw new RuntimeException("无法计算code_challenge", e);
        }
    }

    /**
     * 通知认证成功
     */
    private void notifySuccess(AuthCallback callback, JSONObject userInfo) {
        if (callback != null) {
            // A fresh main-looper Handler per call runs the callback on the UI thread, whichever
            // thread finished the network work.
            new Handler(ALiApplication.getContext().getMainLooper()).post(() -> {
                if (callback != null)
                    try {
                        // Checked exceptions thrown by the caller's success handler are rethrown
                        // unchecked on the main thread, where nothing in this class catches them.
                        callback.onAuthSuccess(userInfo);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
            });
        }
    }

    /**
     * 通知认证错误
     */
    private void notifyError(AuthCallback callback, String error) {
        // A null callback drops the error silently. Otherwise the message is posted to the main
        // thread.
        if (callback != null) {
            new Handler(ALiApplication.getContext().getMainLooper()).post(() ->
                    callback.onAuthError(error)
            );
        }
    }

    /**
     * 登出用户
     */
    public void logout() {
        // Clears the shared AuthState through the manager. This method itself does not touch the
        // access_token or code_verifier preference entries.
        mAuthStateManager.clear();
    }

    /**
     * 获取AuthorizationService实例
     */
    public AuthorizationService getAuthService() {
        // Null when construction of the AppAuth service failed.
        return mAuthService;
    }

    // 清理资源
    public void dispose() {
        // 清理OIDC客户端资源
        mAuthService.dispose();

        // The executor is asked to stop, given 800 ms to finish, then forced. An interrupt during
        // the wait also forces it and restores the thread's interrupt flag for the caller.
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // 清理OkHttpClient连接池
        okHttpClient.dispatcher().executorService().shutdown();
        // After the dispatcher is shut down and pooled connections are evicted, this client cannot
        // run further enqueued calls. The singleton field is not reset, so getInstance keeps
        // returning this instance.
        okHttpClient.connectionPool().evictAll();
    }

    /**
     * 检查用户是否已经登录
     */
    public boolean isAuthorized() {
        AuthState authState = mAuthStateManager.getCurrent();
        // Every check must pass to return true. AppAuth must report authorized, the access, ID and
        // refresh tokens must all be present, and the client secret must not have expired. A
        // single miss returns false.
        if (authState == null) {
            return false;
        }
        // 检查是否已经授权且有有效的令牌
        if (authState.isAuthorized() && authState.getAccessToken() != null) {
            // 检查客户端密钥是否过期
            if (authState.hasClientSecretExpired()) {
                return false;
            }
            // 检查是否有有效的ID Token
            if (authState.getIdToken() == null) {
                return false;
            }
            return authState.getRefreshToken() != null;
        }
        return false;
    }

    /**
     * 刷新令牌
     */
    public void refreshToken(AuthCallback callback) {
        AuthState authState = mAuthStateManager.getCurrent();
        UploadLogUtils.getInstance().logUploading("刷新Token");

        // A missing or unauthorized state fails fast through the callback without any network
        // call.
        if (authState == null || !authState.isAuthorized()) {
            notifyError(callback, "未授权，无法刷新令牌");
            return;
        }

        // Read again here because this method is public and may run when the AppAuth service never
        // produced a configuration.
        AuthorizationServiceConfiguration config = mServiceConfig.get();
        if (config == null) {
            notifyError(callback, "认证服务配置未就绪");
            return;
        }

        // 构建刷新令牌请求
        TokenRequest tokenRequest = new TokenRequest.Builder(
                config,
                "YOUR_CLIENT_ID"
        )
                .setGrantType("refresh_token")
                .setRefreshToken(authState.getRefreshToken())
                .build();
        // Base64编码
        String clientSecretEncoded = Base64.encodeToString(
                ("YOUR_CLIENT_ID" + ":" + "YOUR_CLIENT_SECRET").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP
        );

        // Same Basic client authentication as the code exchange, rebuilt here from the same client
        // id and secret.
        ClientAuthentication clientAuth = new ClientAuthentication() {
            @Override
            public Map<String, String> getRequestHeaders(String clientId) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Basic " + clientSecretEncoded);
                return headers;
            }

            @Override
            public Map<String, String> getRequestParameters(String clientId) {
                return Collections.emptyMap();
            }
        };

        // 发送刷新令牌请求
        mAuthService.performTokenRequest(
                tokenRequest,
                clientAuth,
                new AuthorizationService.TokenResponseCallback() {
                    @Override
                    public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                        if (response != null) {

                            Log.d(TAG, "令牌刷新成功");
                            // Merges the refreshed tokens into the state captured before the
                            // request, then saves it.
                            authState.update(response, ex);

                            // 保存更新后的AuthState
                            mAuthStateManager.updateAuthState(authState);

                            // Replaces the stored ID token, so later expiry checks use the
                            // refreshed token's exp claim.
                            PreferenceUtils.getInstance().setStringValue("access_token", response.idToken);

                            // The return value is discarded. The call only logs if the new ID
                            // token cannot be parsed.
                            getTokenExpireTime(response.idToken);

                            // Success carries null user info, so a success handler here receives
                            // null rather than a JSON object.
                            notifySuccess(callback, null);

                        } else {
                            Log.e(TAG, "令牌刷新失败", ex);
                            String error = ex != null ? ex.getMessage() : "未知错误";
                            notifyError(callback, "令牌刷新失败: " + error);
                        }
                    }
                }
        );
    }

    /**
     * Returns the JWT exp claim in milliseconds. The token splits on dots into header, payload and
     * signature, and the payload is Base64URL-decoded and parsed as JSON. For exp = 1000 the
     * result is 1,000,000. Any failure returns 0, including a null token, a part count other than
     * 3, bad Base64 or a missing exp.
     */
    private long getTokenExpireTime(String idToken) {
        try {
            // 分解 JWT token
            String[] parts = idToken.split("\\.");
            if (parts.length == 3) {
                // Base64URL解码
                byte[] decodedBytes = Base64.decode(parts[1], Base64.URL_SAFE);
                String payloadJson = new String(decodedBytes, StandardCharsets.UTF_8);

                // 解析JWT payload获取过期时间
                JSONObject payloadObj = new JSONObject(payloadJson);
                long exp = payloadObj.getLong("exp"); // JWT中的exp是Unix时间戳（秒）
                return exp * 1000; // 转换为毫秒
            } else {
                Log.e(TAG, "Token 不合法，parts.length = " + parts.length);
            }
        } catch (Exception e) {
            Log.e(TAG, "解析 token 过期时间失败", e);
        }
        // Both expiry checks treat 0 as already expired.
        return 0; // 解析失败返回0，表示立即过期
    }

    /**
     * 检查token是否即将过期（提前5分钟判断）
     */
    public boolean isTokenExpiringSoon() {
        // Applies a 300,000 ms margin (5 × 60 × 1000) to the stored ID token's expiry. A token
        // expiring 200,000 ms from now counts as expiring soon, while one 400,000 ms away does
        // not. An already expired token gives a negative gap and also returns true.
        String token = getTokenStr();

        long expireTime = getTokenExpireTime(token);
        Log.d(TAG, "expireTime:" + expireTime);
        if (expireTime == 0) return true; // 解析失败，视为即将过期

        long currentTime = System.currentTimeMillis();
        long timeUntilExpire = expireTime - currentTime;

        // 如果在5分钟内过期，认为即将过期
        return timeUntilExpire < 5 * 60 * 1000;
    }

    public String getTokenStr() {
        return PreferenceUtils.getInstance().getStringValue("access_token");
    }

    /**
     * 检查token是否已过期
     */
    public boolean isTokenExpired() {
        // No margin is applied here. With an expiry of 1,000,000 ms, a current time of 999,999
        // gives false and 1,000,000 gives true.
        String token = getTokenStr();

        long expireTime = getTokenExpireTime(token);
        Log.d(TAG, "expireTime:" + expireTime);
        if (expireTime == 0) return true; // 解析失败，视为已过期

        long currentTime = System.currentTimeMillis();

        return currentTime >= expireTime;
    }

    /**
     * Returns false for the log upload URL, which must match exactly, and for any URL containing
     * the password-login or wechat-login path. Every other URL returns true, including sms-login
     * and send-sms-code. A null url throws NullPointerException from equals.
     */
    public boolean checkNeedAuth(String url) {

        // 需要排除的接口路径
        if (url.equals("https://log.app-logs.example/api/upload")) {
            return false;
        }
        // 需要排除的接口路径
        if (url.contains("/api/native-auth/v1/login") || url.contains("/api/native-auth/v1/wechat-login")) {
            return false;
        }
        return true;
    }

    /**
     * 发送微信授权码到服务器获取身份令牌
     *
     * @param code     微信授权码
     * @param callback 认证回调
     */
    public void sendWeChatCodeToServer(String code, AuthCallback callback) {
        // Unlike the other login methods, a null callback makes this return before any work.
        if (callback == null) {
            return;

        }
        Log.d(TAG, "sendWeChatCodeToServer: 开始发送微信授权码到服务器");

        // 从偏好设置中获取保存的code_verifier
        String codeVerifier = PreferenceUtils.getInstance().getStringValue("code_verifier");
        // The verifier comes from preferences, where smsLogin stores it after a successful SMS
        // login. If it is absent or empty, an error is reported without a request. Its challenge
        // is sent below and the verifier itself is used in the exchange, so both come from one
        // stored value.
        if (codeVerifier == null || codeVerifier.isEmpty()) {
            Log.e(TAG, "sendWeChatCodeToServer: code_verifier为空");
            notifyError(callback, "登录失败: 缺少code_verifier");
            return;
        }

        Log.d(TAG, "sendWeChatCodeToServer: 获取到code_verifier");

        // 构建请求参数
        Map<String, Object> loginData = new HashMap<>();
        loginData.put("code", code);
        loginData.put("client_id", "YOUR_CLIENT_ID");
        loginData.put("redirect_uri", "com.garratix.rn:/oauth2redirect");

        // 从code_verifier生成code_challenge
        String codeChallenge = generateCodeChallenge(codeVerifier);
        loginData.put("code_challenge", codeChallenge);
        loginData.put("code_challenge_method", "S256");

        // The code is masked only in this log copy, while the map sent to the server keeps it.
        Map<String, Object> wechatLogData = new HashMap<>(loginData);
        wechatLogData.put("code", "******");
        Log.d(TAG, "sendWeChatCodeToServer: 构建请求参数: " + wechatLogData);

        // 创建请求
        RequestBody body = RequestBody.create(
                JSON, new JSONObject(loginData).toString());

        Request request = new Request.Builder()
                .url("https://saas.insightauth.com/api/native-auth/v1/wechat-login")
                .post(body)
                .build();

        // 发送请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "sendWeChatCodeToServer: 请求失败", e);
                notifyError(callback, "登录失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        Log.d(TAG, "sendWeChatCodeToServer: 服务器响应成功");

                        // 解析JSON响应，提取授权码
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        String authorizationCode = jsonResponse.getString("code");

                        Log.d(TAG, "成功获取授权码");

                        // 获取OIDC配置
                        AuthorizationServiceConfiguration config = mServiceConfig.get();

                        // The configuration is read only after the server replies, unlike
                        // nativeLogin and smsLogin, which check it before sending.
                        if (config != null) {
                            // 构建AuthorizationResponse对象
                            AuthorizationResponse authResponse = createAuthorizationResponse(config, authorizationCode, codeVerifier);

                            // 交换授权码获取令牌
                            exchangeAuthorizationCode(authResponse, callback);
                        } else {
                            Log.e(TAG, "OIDC 配置未就绪");
                            notifyError(callback, "认证服务未就绪，请稍后重试");
                        }
                    } else {
                        // 处理错误响应
                        String errorBody = response.body() != null ? response.body().string() : "未知错误";
                        Log.e(TAG, "sendWeChatCodeToServer: 请求失败 - 状态码: " + response.code() + ", 错误响应: " + errorBody);
                        notifyError(callback, "登录失败: " + errorBody);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "处理微信登录响应异常", e);
                    notifyError(callback, "处理微信登录响应异常: " + e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * 发送短信验证码到指定手机号
     *
     * @param phone    手机号
     * @param callback 验证码发送回调
     */
    public void sendSmsCode(String phone, VerificationCodeCallback callback) {
        // Needs no configuration or PKCE values. It only asks the server to send a code to the
        // phone number.
        Log.d(TAG, "准备发送短信验证码到: " + phone);

        // 构建请求参数
        Map<String, Object> smsData = new HashMap<>();
        smsData.put("phone", phone);
        smsData.put("client_id", "YOUR_CLIENT_ID");

        Log.d(TAG, "请求参数: " + new JSONObject(smsData).toString());

        // 创建请求
        RequestBody body = RequestBody.create(
                JSON, new JSONObject(smsData).toString());

        Request request = new Request.Builder()
                .url("https://saas.insightauth.com/api/native-auth/v1/send-sms-code")
                .post(body)
                .build();

        // 发送请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "发送验证码请求失败", e);
                notifyVerificationCodeError(callback, "发送验证码失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        Log.d(TAG, "收到成功响应: " + responseBody);

                        // 解析 JSON 响应
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        // Expects a JSON reply with a boolean result and a string message. A 2xx
                        // reply with result false still goes to onError with the server's message,
                        // and a missing field throws into the catch.
                        boolean result = jsonResponse.getBoolean("result");
                        String message = jsonResponse.getString("message");

                        if (result) {
                            notifyVerificationCodeSuccess(callback, message);
                        } else {
                            notifyVerificationCodeError(callback, message);
                        }
                    } else {
                        // 处理错误响应
                        String errorBody = response.body() != null ? response.body().string() : "未知错误";
                        Log.e(TAG, "发送验证码失败 - 状态码: " + response.code() + ", 错误响应: " + errorBody);
                        notifyVerificationCodeError(callback, "发送验证码失败: " + errorBody);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "处理验证码响应异常", e);
                    notifyVerificationCodeError(callback, "处理验证码响应异常: " + e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * 通知验证码发送成功
     */
    private void notifyVerificationCodeSuccess(VerificationCodeCallback callback, String message) {
        // Posts to the main thread like notifySuccess. A null callback is ignored.
        if (callback != null) {
            new Handler(ALiApplication.getContext().getMainLooper()).post(() -> {
                callback.onSuccess(message);
            });
        }
    }

    /**
     * 通知验证码发送失败
     */
    private void notifyVerificationCodeError(VerificationCodeCallback callback, String error) {
        // Same main-thread posting for errors. A null callback drops the message.
        if (callback != null) {
            new Handler(ALiApplication.getContext().getMainLooper()).post(() -> {
                callback.onError(error);
            });
        }
    }

    /**
     * 处理短信验证码登录请求
     *
     * @param phone    手机号
     * @param code     验证码
     * @param callback 认证回调
     */
    public void smsLogin(String phone, String code, AuthCallback callback) {
        // Follows the same PKCE flow as nativeLogin, with phone and code sent in place of username
        // and password.
        Log.d(TAG, "开始短信验证码登录流程");

        // 获取服务配置
        AuthorizationServiceConfiguration config = mServiceConfig.get();
        if (config == null) {
            Log.e(TAG, "OIDC配置未就绪");
            notifyError(callback, "认证服务未就绪，请稍后重试");
            return;
        }

        // 生成 PKCE 参数
        String codeVerifier = generateCodeVerifier();
        String codeChallenge = generateCodeChallenge(codeVerifier);

        Log.d(TAG, "生成PKCE参数 - code_challenge: " + codeChallenge);

        // 构建请求参数
        Map<String, Object> loginData = new HashMap<>();
        loginData.put("phone", phone);
        loginData.put("code", code);
        loginData.put("client_id", "YOUR_CLIENT_ID");

        // 重定向URI
        loginData.put("redirect_uri", "com.garratix.rn:/oauth2redirect");
        loginData.put("code_challenge", codeChallenge);
        loginData.put("code_challenge_method", "S256");

        // 添加 scope，包含 offline_access 以获取 refresh_token
        loginData.put("scope", "openid profile offline_access");

        Log.d(TAG, "准备发送短信登录请求到: https://saas.insightauth.com/api/native-auth/v1/sms-login");
        Map<String, Object> smsLogData = new HashMap<>(loginData);
        smsLogData.put("code", "******");
        Log.d(TAG, "请求参数: " + new JSONObject(smsLogData).toString());

        // 创建请求
        RequestBody body = RequestBody.create(
                JSON, new JSONObject(loginData).toString());

        Request request = new Request.Builder()
                .url("https://saas.insightauth.com/api/native-auth/v1/sms-login")
                .post(body)
                .build();

        // 发送请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "短信登录请求失败", e);
                notifyError(callback, "短信登录请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String responseBody = response.body().string();
                        Log.d(TAG, "收到成功响应");

                        // 解析JSON响应，提取授权码
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        String authorizationCode = jsonResponse.getString("code");

                        Log.d(TAG, "成功获取授权码");

                        // 将code_verifier保存到偏好设置中，以便后续使用
                        PreferenceUtils.getInstance().setStringValue("code_verifier", codeVerifier);

                        // 构建AuthorizationResponse对象
                        AuthorizationResponse authResponse = createAuthorizationResponse(config, authorizationCode, codeVerifier);

                        // 交换授权码获取令牌
                        exchangeAuthorizationCode(authResponse, callback);
                    } else {
                        // 处理错误响应
                        String errorBody = response.body() != null ? response.body().string() : "未知错误";
                        Log.e(TAG, "短信登录失败 - 状态码: " + response.code() + ", 错误响应: " + errorBody);
                        notifyError(callback, "短信登录失败: " + errorBody);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "处理短信登录响应异常", e);
                    notifyError(callback, "处理短信登录响应异常: " + e.getMessage());
                } finally {
                    response.close();
                }
            }
        });
    }
}
