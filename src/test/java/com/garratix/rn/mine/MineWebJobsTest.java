/*
 * Tests the Mine tab of MainActivity and the web screen StartWebViewActivity with its JavaScript
 * bridge, against StandIns servers started once for the class. Before each test, signIn resets the
 * PreferenceUtils and CacheManager singletons, signs in as demo, then waits until the refresh
 * grant that follows the sign-in has landed. open builds the web screen with its URL and title
 * extras; js calls a bridge method by reflection on a thread named "JavaBridge"; row binds a list
 * row by hand; answer plays the system's reply to a permission request. Storage objects and the
 * token lifetime live on the shared servers, so tests that change them set them back.
 */
package com.garratix.rn.mine;

import static com.garratix.rn.StandIns.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garratix.rn.MainActivity;
import com.garratix.rn.R;
import com.garratix.rn.StandIns;
import com.garratix.rn.StartActivity;
import com.garratix.rn.home.CacheManager;
import com.garratix.rn.login.activity.LoginActivity;
import com.garratix.rn.login.manager.AuthManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import base.StartWebViewActivity;
import tool.PreferenceUtils;

/** Jobs 16 (the Mine tab) and 17 (the web screen and its JS bridge), signed in as the seeded user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // BitmapFactory decodes the page's image
public class MineWebJobsTest {
    /**
     * The signed-in user's id; objects stored under "gallery/" and "memory/" keys with this id
     * count toward the storage figure shown on the tab.
     */
    static final String USER = "6650a1b2c3d4e5f6a7b8c9d0";
    static final String WEB = "https://ipc-app.example";
    /**
     * Every Mine link is expected to open MY followed by a page name.
     */
    static final String MY = WEB + "/zh/pixelbot/my/";

    @BeforeClass
    public static void start() throws Exception {
        StandIns.startAll();
    }

    @AfterClass
    public static void stop() {
        StandIns.stop();
    }

    @Before
    public void signIn() {
        PreferenceUtils.INSTANCE = null; // each test has its own application
        // CacheManager's singleton is cleared too, so getInstance builds it again for this test's
        // application.
        ReflectionHelpers.setStaticField(CacheManager.class, "instance", null);
        PreferenceUtils.getInstance().setIntValue("login", 1);
        boolean[] done = new boolean[1];
        AuthManager.getInstance().nativeLogin("demo", "demo123", new AuthManager.AuthCallback() {
            @Override public void onAuthSuccess(org.json.JSONObject userInfo) { done[0] = true; }
            @Override public void onAuthError(String error) { throw new AssertionError(error); }
        });
        // Completes once the password grant succeeds; an error throws on the callback thread
        // instead.
        poll(() -> done[0]);
        // each sign-in also refreshes its token at once; the screens here are opened after that
        poll(() -> "refresh_token".equals(AuthManager.getInstance().getCurrentAuthState().getLastTokenResponse().request.grantType));
    }

    /**
     * Reads the current text of a TextView on the activity.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String nextUrl(Activity a) {
        // Consumes the next started intent, checks that it opens the web screen, and returns its
        // URL.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(StartWebViewActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra(StartWebViewActivity.WEB_URL);
    }

    /**
     * Returns the controller rather than the activity, so a test can pause it later; setup()
     * leaves it resumed.
     */
    static ActivityController<StartWebViewActivity> open(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), StartWebViewActivity.class)
                .putExtra(StartWebViewActivity.WEB_URL, url).putExtra(StartWebViewActivity.WEB_TITLE, "t");
        return Robolectric.buildActivity(StartWebViewActivity.class, i).setup();
    }

    static WebView webView(Activity a) {
        return a.findViewById(R.id.webView);
    }

    /** The page's call: the bridge method runs on a "JavaBridge" thread, as in the WebView. */
    static Object js(Activity a, String method, String arg) throws Exception {
        // The bridge object is looked up under the method's own name, so each method is called on
        // the interface registered under that name.
        Object bridge = shadowOf(webView(a)).getJavascriptInterface(method);
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        // Slot 0 holds the return value, slot 1 any throwable, since the lambda cannot throw to
        // the test thread.
        Object[] result = new Object[2];
        Thread t = new Thread(() -> {
            // Exceptions from the bridge method arrive wrapped by Method.invoke and are rethrown
            // below as an AssertionError.
            try { result[0] = m.invoke(bridge, arg); } catch (Throwable e) { result[1] = e; }
        }, "JavaBridge");
        t.start();
        // join() makes the call synchronous; the idle after it runs any work the method posted to
        // the main thread.
        t.join();
        if (result[1] != null) throw new AssertionError((Throwable) result[1]);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void mineTabShowsProfileDevicesPetsStorageAndOpensEachLink() {
        // 2048 + 1024 = 3072 bytes across the two buckets, which the tab shows as 3072 / 1024 =
        // "3.00KB".
        StandIns.servers.putObject("example-gallery-prod", "gallery/" + USER + "/a.jpg", new byte[2048]);
        StandIns.servers.putObject("example-cloudstorage-1d", "memory/" + USER + "/m.mp4", new byte[1024]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switching to the Mine tab starts its loading; idling runs the fragment transaction.
        main.findViewById(R.id.item_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        poll(() -> "3.00KB".equals(text(main, R.id.text_space)));
        assertEquals("小明", text(main, R.id.user_name));
        assertEquals("两只猫的铲屎官", text(main, R.id.user_bio));
        poll(() -> "3个智能设备".equals(text(main, R.id.textDeviceCount)));
        // The Mine fragment is found by its "mine" tag, so its pet list is searched in the
        // fragment's own view.
        RecyclerView pets = main.getSupportFragmentManager().findFragmentByTag("mine").requireView().findViewById(R.id.recyclerView);
        poll(() -> pets.getAdapter() != null && pets.getAdapter().getItemCount() == 2);
        // Drops intents started during setup, so nextUrl only sees what the link clicks start.
        shadowOf(main).clearNextStartedActivities();
        // links and pages are paired by index: clicking links[i] must open MY + pages[i].
        int[] links = {R.id.user_avatar, R.id.ll_device, R.id.gallery_action, R.id.servicelist, R.id.servicelistai, R.id.settings, R.id.helpFeedback};
        String[] pages = {"editProfile", "myDevice", "gallery", "servicelist", "servicelistai", "settings", "help-feedback"};
        for (int i = 0; i < links.length; i++) {
            main.findViewById(links[i]).performClick();
            assertEquals(MY + pages[i], nextUrl(main));
        }
        // The second pet row opens the pet editor.
        row(pets, 1).performClick();
        assertEquals(MY + "editPet", nextUrl(main));
        // The first device row opens the device page.
        row((RecyclerView) main.findViewById(R.id.recyclerView_device), 0).performClick();
        assertEquals(MY + "myDevice", nextUrl(main));
    }

    /** The row the list's adapter makes for a position. */
    static View row(RecyclerView list, int position) {
        // Creates and binds a holder directly, without layout, so the click listener set at
        // binding time is there to be clicked.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void storageFigureIsFetchedAgainEachTimeTheTabIsShown() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.item_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits only for some figure in bytes units to appear, whatever other tests have stored.
        poll(() -> text(main, R.id.text_space).endsWith("B"));
        // Leaving the tab and coming back must fetch the figure again.
        main.findViewById(R.id.item_device).performClick();
        // 1 << 20 = 1,048,576 bytes; with the 3072 bytes another test may have stored, 1,051,648 /
        // 1,048,576 ≈ 1.003, which still shows as "1.00MB".
        StandIns.servers.putObject("example-gallery-prod", "gallery/" + USER + "/big.mp4", new byte[1 << 20]);
        main.findViewById(R.id.item_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        poll(() -> "1.00MB".equals(text(main, R.id.text_space)));
        // An empty object under the same key puts the total back down for later tests.
        StandIns.servers.putObject("example-gallery-prod", "gallery/" + USER + "/big.mp4", new byte[0]);
    }

    @Test
    public void webScreenLoadsItsUrlWithTheLoginCookies() {
        StartWebViewActivity a = open(MY + "settings").get();
        // The page is loaded with the exact URL from the intent.
        assertEquals(MY + "settings", shadowOf(webView(a)).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(WEB);
        // The cookie carries the current id token with a "Bearer " prefix.
        assertTrue(cookies, cookies.contains("access_token=Bearer " + AuthManager.getInstance().getCurrentAuthState().getIdToken()));
        assertTrue(cookies, cookies.contains("NEXT_LOCALE=zh"));
        // The OIDC user key is stored in the form Uri.encode produces.
        assertTrue(cookies, cookies.contains(Uri.encode("oidc.user:https://saas.insightauth.com:YOUR_OIDC_CLIENT_ID")));
        // a link to another of the app's pages opens here; one to an outside site opens in the phone's browser
        WebViewClient client = shadowOf(webView(a)).getWebViewClient();
        // Both calls return true: the app's own page is loaded into this WebView, and the outside
        // link goes to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView(a), MY + "gallery"));
        assertTrue(client.shouldOverrideUrlLoading(webView(a), "https://www.example.org/help"));
        assertEquals(MY + "gallery", shadowOf(webView(a)).getLastLoadedUrl());
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/help", browser.getDataString());
    }

    @Test
    public void timerRefreshesTheTokenAndCookieOnlyWhileResumed() throws Exception {
        // 200 seconds is under the five-minute window, so the web screen's timer finds the token
        // due for refresh on each run.
        StandIns.servers.setTokenLifetime(200); // within the 5 minutes that count as expiring soon
        try {
            // Signs in again so the token in use was issued with the short lifetime.
            signIn();
            String first = PreferenceUtils.getInstance().getStringValue("access_token");
            ActivityController<StartWebViewActivity> c = open(MY + "settings");
            // Opening the screen refreshes at once, replacing the first token.
            poll(() -> !first.equals(PreferenceUtils.getInstance().getStringValue("access_token")));
            String second = PreferenceUtils.getInstance().getStringValue("access_token");
            // The cookie follows the stored token.
            poll(() -> CookieManager.getInstance().getCookie(WEB).contains(second));
            // Advancing the main looper 60 seconds lets the timer run again and refresh once more.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            poll(() -> !second.equals(PreferenceUtils.getInstance().getStringValue("access_token")));
            c.pause();
            String paused = PreferenceUtils.getInstance().getStringValue("access_token");
            // After pause, 61 seconds pass with no refresh; the real sleep and the idle give any
            // request a late start time to show up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(paused, PreferenceUtils.getInstance().getStringValue("access_token"));
        } finally {
            // Puts the shared lifetime back even when an assertion fails.
            StandIns.servers.setTokenLifetime(3600);
        }
    }

    @Test
    public void bridgeVersionRefreshFullScreenAndBack() throws Exception {
        StandIns.servers.setTokenLifetime(3600);
        StartWebViewActivity a = open(MY + "settings").get();
        // The version request is answered by evaluating getVersion with "android_" followed by the
        // app's versionName.
        js(a, "requestMessage", "requestGetVersion");
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        assertEquals("getVersion('android_" + version + "');", shadowOf(webView(a)).getLastEvaluatedJavascript());
        // Each videoFull call toggles the fullscreen flag; the first call sets it and returns
        // true.
        assertEquals(true, js(a, "videoFull", ""));
        assertTrue((a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        js(a, "videoFull", "");
        assertEquals(0, a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        String token = PreferenceUtils.getInstance().getStringValue("access_token");
        // The refresh is asynchronous: the call returns true first, and the stored token changes
        // later.
        assertEquals(true, js(a, "refreshWebToken", ""));
        poll(() -> !token.equals(PreferenceUtils.getInstance().getStringValue("access_token")));
        // A path below "/pixelbot/my" keeps the screen open; "/pixelbot/my" itself closes it.
        js(a, "backViewController", "/pixelbot/my/settings");
        assertFalse(a.isFinishing());
        js(a, "backViewController", "/pixelbot/my");
        assertTrue(a.isFinishing());
    }

    @Test
    public void loginSuccessedStoresTheTokenAndOpensHomeTheFirstTimeOnly() throws Exception {
        StartWebViewActivity a = open(WEB).get();
        // signIn has already stored a token, so the new one replaces it with its "Bearer " prefix
        // removed and nothing is started.
        js(a, "loginSuccessed", "Bearer second");
        assertEquals("second", PreferenceUtils.getInstance().getStringValue("access_token"));
        assertNull(shadowOf(a).getNextStartedActivity());
        PreferenceUtils.getInstance().setStringValue("access_token", "");
        // With the token cleared first, the same call is treated as a first sign-in: MainActivity
        // opens and the web screen closes.
        js(a, "loginSuccessed", "Bearer first");
        assertEquals("first", PreferenceUtils.getInstance().getStringValue("access_token"));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void refreshHomeReturnsToHomeOrClosesOnHome() throws Exception {
        // With "selected_tab" at 2, refreshHome starts MainActivity with "goto_home" set; at 1 it
        // only closes the web screen.
        PreferenceUtils.getInstance().setIntValue("selected_tab", 2);
        StartWebViewActivity a = open(MY + "settings").get();
        js(a, "refreshHome", "");
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("goto_home", false));
        assertTrue(a.isFinishing());
        PreferenceUtils.getInstance().setIntValue("selected_tab", 1);
        StartWebViewActivity b = open(MY + "settings").get();
        js(b, "refreshHome", "");
        assertNull(shadowOf(b).getNextStartedActivity());
        assertTrue(b.isFinishing());
    }

    @Test
    public void nameQuitSignsOutClearsCachesAndTheStartShowsLogin() throws Exception {
        CacheManager cache = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        // Both caches are filled first so the sign-out is seen to empty them.
        cache.saveBannerListCache(List.of("banner"));
        cache.saveImageCache("https://images.example/a.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        StartWebViewActivity a = open(MY + "settings").get();
        js(a, "nameQuit", "");
        assertEquals("", PreferenceUtils.getInstance().getStringValue("access_token"));
        // Sign-out removes every cookie for the web site, not just the token.
        assertNull(CookieManager.getInstance().getCookie(WEB));
        assertTrue(cache.getBannerListCache().isEmpty());
        assertEquals(0, cache.getCacheSize());
        // The WebView is destroyed along with the screen.
        assertTrue(shadowOf(webView(a)).wasDestroyCalled());
        assertTrue(a.isFinishing());
        Intent start = shadowOf(a).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        StartActivity s = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        // With the token gone, StartActivity sends the user to the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // the next session's home images are cached again
        cache.saveImageCache("https://images.example/b.png", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // The cache still accepts images after being cleared.
        assertTrue(cache.getCacheSize() > 0);
    }

    @Test
    public void photoAlbumSaveAsksThenSavesTheImageOrTellsTheRefusal() throws Exception {
        Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The page sends the image as base64 in data.value.data, with a file name and a type.
        String json = "{\"data\":{\"value\":{\"name\":\"a.png\",\"type\":\"image\",\"data\":\""
                + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}}}";
        StartWebViewActivity a = open(MY + "gallery").get();
        // With a rationale due, the first refusal is reported through the toast below.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.READ_MEDIA_IMAGES", true);
        js(a, "photoAlbumSave", json);
        // The helper replays the system's answer to the request the bridge call just made.
        answer(a, false); // a first refusal
        assertEquals("获取相册权限失败", ShadowToast.getTextOfLatestToast());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The stream is registered for the first row under the images collection, where the insert
        // is expected to land, so the written bytes can be checked.
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        js(a, "photoAlbumSave", json);
        answer(a, true);
        // The PNG from the page is stored with the JPEG MIME type.
        assertEquals("image/jpeg", shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("mime_type"));
        assertEquals((byte) 0xFF, saved.toByteArray()[0]); // a JPEG
    }

    static void answer(Activity a, boolean grant) {
        // The permission request made most recently by the activity.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // Granting also marks the permissions granted in the application, so later permission
        // checks pass.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length];
        // One result per requested permission, all granted or all denied.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false); // as the system does on the answer
        // Delivered directly, as the system would; idling then runs the work the handler posts.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        StartWebViewActivity a = open(MY + "editProfile").get();
        WebChromeClient chrome = shadowOf(webView(a)).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        // Each Uri array handed back to the page is collected, so the test can read what the page
        // received.
        ValueCallback<Uri[]> callback = picked::add;
        // Returning true means the screen took charge of the callback and started a picker.
        assertTrue(chrome.onShowFileChooser(webView(a), callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        // The picker is started for a result, so its intent is read from the for-result queue.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // The picked URI comes back as the result's data and reaches the page as a one-element
        // array.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertEquals("content://media/external/images/media/7", picked.get(0)[0].toString());
    }
}
