/*
 * Robolectric tests that drive the app's utilities through their public calls: object storage
 * sizing, version and scan-record parsing, a hex byte buffer, caches, preferences, status-bar
 * flags, reachability, random strings and SVG drawing. Servers are started once for the class, and
 * only the storage test signs in and uses them.
 */
package com.garratix.rn;

import static com.garratix.rn.StandIns.poll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.PictureDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.caverock.androidsvg.SVG;
import com.garratix.rn.home.CacheManager;
import com.garratix.rn.login.manager.AuthManager;
import com.garratix.rn.utils.HexByteBuffer;
import com.garratix.rn.utils.OssUtils;
import com.garratix.rn.utils.ScanRecordUtil;
import com.garratix.rn.utils.VersionUtils;
import com.garratix.rn.utils.svg.SvgDrawableTranscoder;
import com.garratix.rn.utils.svg.SvgSoftwareLayerSetter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import tool.PreferenceUtils;
import tool.RandomUtils;
import tool.ReachabilityManager;
import tool.StatusBarUtil;

/** Job 29: the utilities the jobs rest on, through their public calls. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIns.startServers();
    }

    @AfterClass
    public static void stop() {
        StandIns.stop();
    }

    @Test
    public void ossClientSizesGetsAndDeletesObjects() throws Exception {
        // Signs in first, so an access token is stored before initOss runs with its sts path.
        StandIns.signIn();
        String bucket = "example-gallery-prod";
        // Seeds two objects under gallery/u-5 of 100 and 50 bytes, so getSize should give 150.
        StandIns.servers.putObject(bucket, "gallery/u-5/a.jpg", new byte[100]);
        StandIns.servers.putObject(bucket, "gallery/u-5/b.jpg", new byte[50]);
        // One-element arrays hold the values the callbacks set, since lambdas cannot assign local
        // variables.
        OssUtils.Oss[] oss = new OssUtils.Oss[1];
        OssUtils.initOss(RuntimeEnvironment.getApplication(), "oss-accelerate.aliyuncs.com", "web/ipc/saas/gallery/v1/sts", o -> oss[0] = o);
        poll(() -> oss[0] != null);
        Long[] size = new Long[1];
        oss[0].getSize(bucket, "gallery/u-5", s -> size[0] = s);
        poll(() -> size[0] != null);
        assertEquals(150L, (long) size[0]);
        // 150 objects of 2 bytes each under u-6 must sum to 300.
        for (int i = 0; i < 150; i++) StandIns.servers.putObject(bucket, "gallery/u-6/" + i + ".jpg", new byte[2]);
        size[0] = null;
        oss[0].getSize(bucket, "gallery/u-6", s -> size[0] = s); // more objects than one listing page holds
        poll(() -> size[0] != null);
        assertEquals(300L, (long) size[0]);
        assertEquals(100L, oss[0].getObject(bucket, "gallery/u-5/a.jpg").getContentLength());
        oss[0].deleteByName(bucket, "gallery/u-5/a.jpg");
        // deleteByName completes before returning, as the server no longer has the object straight
        // after.
        assertNull(StandIns.servers.getObject(bucket, "gallery/u-5/a.jpg"));
        try {
            oss[0].getObject(bucket, "gallery/u-5/a.jpg");
            fail("a missing object must fail");
        } catch (RuntimeException expected) {
            // the SDK's error, rethrown unchecked
        }
    }

    @Test
    public void versionCompareAndTheFirmwareGate() {
        // Segments compare as numbers, so 10 beats 9, and a missing segment counts as 0, so "1.0"
        // equals "1".
        assertTrue(VersionUtils.compare("1.10", "1.9") > 0);
        assertEquals(0, VersionUtils.compare("1.0", "1"));
        assertTrue(VersionUtils.isAtLeast("1.1.41", "1.1.41"));
        assertTrue(VersionUtils.isAtLeast("1.2", "1.1.41"));
        assertFalse(VersionUtils.isAtLeast("1.1.40", "1.1.41"));
        // 1.1.9 is lower than 1.1.41 because 9 < 41, though "9" sorts after "41" as text.
        assertFalse(VersionUtils.isAtLeast("1.1.9", "1.1.41"));
        // A leading v on the installed version is accepted.
        assertTrue(VersionUtils.isAtLeast("v1.1.41", "1.1.41"));
    }

    @Test
    public void scanRecordSplitsIntoItems() {
        // 3 = type + "AB"; 9 = type 0xFF + 8 bytes; then the zero length that ends the record
        byte[] record = {3, 0x09, 'A', 'B', 9, (byte) 0xFF, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0};
        List<ScanRecordUtil.AdItem> ads = ScanRecordUtil.parseToAds(record);
        assertEquals(2, ads.size());
        assertEquals(0x09, ads.get(0).getType());
        assertEquals("AB", ads.get(0).getContent());
        assertEquals((byte) 0xFF, ads.get(1).getType());
        // The second item's content is expected to be empty even though it carries eight bytes.
        assertEquals("", ads.get(1).getContent());
        // Length 5 covers five bytes, but only two follow it, so nothing is returned.
        assertTrue("a cut item is dropped", ScanRecordUtil.parseToAds(new byte[] {5, 0x09, 'A'}).isEmpty());
    }

    @Test
    public void hexByteBufferEditsAndFinds() {
        HexByteBuffer buf = new HexByteBuffer(2);
        // Starting capacity 2 is outgrown: 0A, then 0A FF 01, then 55 inserted at index 1 gives 0A
        // 55 FF 01.
        buf.append((byte) 0x0A).append(new byte[] {(byte) 0xFF, 0x01}).insert(1, new byte[] {0x55});
        assertEquals("0A55FF01", buf.toString());
        // find returns the start index of a match, and -1 when none starts at or after the given
        // index.
        assertEquals(2, buf.find(new byte[] {(byte) 0xFF, 0x01}, 0));
        assertEquals(-1, buf.find(new byte[] {0x0A}, 1));
        // getBytes(1, 2) gives the two bytes 55 FF.
        assertArrayEquals(new byte[] {0x55, (byte) 0xFF}, buf.getBytes(1, 2));
        // clear(0, 2) removes 0A 55 and returns the buffer, leaving FF 01.
        assertEquals("FF01", buf.clear(0, 2).toString());
        try {
            // Index 3 lies past the two remaining bytes, so insert throws.
            buf.insert(3, (byte) 0);
            fail("insert past the end");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void cacheManagerSavesAndClears() {
        CacheManager cache = CacheManager.getInstance(RuntimeEnvironment.getApplication());
        cache.saveBannerListCache(Arrays.asList("a.jpg", "b.jpg"));
        cache.saveImageCache("https://images.example/a.jpg", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertEquals(Arrays.asList("a.jpg", "b.jpg"), cache.getBannerListCache());
        // A saved list and one 4x4 bitmap make the reported size positive.
        assertTrue(cache.getCacheSize() > 0);
        // Clearing empties both lists, drops the image and brings the size to 0.
        cache.clearAllCache();
        assertTrue(cache.getBannerListCache().isEmpty());
        assertTrue(cache.getDeviceListCache().isEmpty());
        assertEquals(0, cache.getCacheSize());
        assertNull(cache.getImageCache("https://images.example/a.jpg"));
    }

    @Test
    public void preferencesKeepValuesUntilRemovedOrCleared() {
        PreferenceUtils.INSTANCE = null; // bind to this test's application
        PreferenceUtils prefs = PreferenceUtils.getInstance();
        prefs.clearPreference();
        // Missing ints read as 0 and missing strings as "".
        assertEquals(0, prefs.getIntValue("login"));
        assertEquals("", prefs.getStringValue(PreferenceUtils.USER_NAME));
        prefs.setIntValue("login", 1);
        prefs.setStringValue(PreferenceUtils.USER_NAME, "demo");
        // Values land in the "user_info" shared preferences file, read here without
        // PreferenceUtils.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE).getInt("login", 0));
        prefs.remove("login");
        assertEquals(0, prefs.getIntValue("login"));
        prefs.clearPreference();
        assertEquals("", prefs.getStringValue(PreferenceUtils.USER_NAME));
    }

    @Test
    public void statusBarColourAndTextMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Takes a colour resource id, not a colour value, and leaves exactly the light-status-bar
        // flag set.
        StatusBarUtil.setStatusBarColor(activity, R.color.colorPrimary);
        assertEquals(activity.getColor(R.color.colorPrimary), activity.getWindow().getStatusBarColor());
        View decor = activity.getWindow().getDecorView();
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
        StatusBarUtil.setLightStatusBar(activity, false, true);
        // These arguments clear the light flag and set the stable and fullscreen layout flags.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.getSystemUiVisibility());
        StatusBarUtil.hideBottomUIMenu(activity, true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // The height is the platform's status_bar_height dimension in px.
        assertEquals(activity.getResources().getDimensionPixelSize(activity.getResources().getIdentifier("status_bar_height", "dimen", "android")),
                StatusBarUtil.getStatusBarHeight(activity));
    }

    @Test
    public void reachabilityFollowsTheNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ReachabilityManager reach = ReachabilityManager.getInstance(); // ALiApplication has run init
        assertTrue(reach.isConnected());
        ShadowLog.clear();
        // The broadcast is expected to reach a receiver that logs the change under the tag "mark".
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("mark").stream().anyMatch(l -> l.msg.equals("网络状态改变")));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // No broadcast follows this change, so isConnected must read the current network rather
        // than a stored flag.
        assertFalse(reach.isConnected());
    }

    @Test
    public void randomStringsAreAlphanumeric() {
        String a = RandomUtils.generateRandomString(21);
        // 21 characters from A-Z, a-z and 0-9, and two calls are expected to differ.
        assertTrue(a.matches("[A-Za-z0-9]{21}"));
        assertNotEquals(a, RandomUtils.generateRandomString(21));
        // A length of 0 gives an empty string.
        assertEquals("", RandomUtils.generateRandomString(0));
    }

    @Test
    public void svgBecomesAPictureInASoftwareLayer() throws Exception {
        SVG svg = SVG.getFromString("<svg xmlns='http://www.w3.org/2000/svg' width='20' height='10'><rect width='20' height='10'/></svg>");
        // A 20 by 10 SVG becomes a PictureDrawable of the same intrinsic size.
        PictureDrawable drawable = new SvgDrawableTranscoder().transcode(new SimpleResource<>(svg), new Options()).get();
        assertEquals(20, drawable.getIntrinsicWidth());
        assertEquals(10, drawable.getIntrinsicHeight());
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // ImageViewTarget is abstract, so setResource is supplied to put the drawable on the view.
        ImageViewTarget<PictureDrawable> target = new ImageViewTarget<PictureDrawable>(view) {
            @Override protected void setResource(PictureDrawable resource) { view.setImageDrawable(resource); }
        };
        SvgSoftwareLayerSetter setter = new SvgSoftwareLayerSetter();
        // Returning false leaves Glide to set the resource as usual, and the listener only
        // switches the view to a software layer.
        assertFalse(setter.onResourceReady(drawable, "a.svg", target, DataSource.LOCAL, true));
        assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());
        // On failure the layer type goes back to none, again returning false.
        assertFalse(setter.onLoadFailed(null, "a.svg", target, true));
        assertEquals(View.LAYER_TYPE_NONE, view.getLayerType());
    }
}
