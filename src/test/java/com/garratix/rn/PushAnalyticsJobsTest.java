/*
 * Robolectric tests for handing push tokens to MyPushMsgService and binding the signed-in user,
 * for vivo push SDK calls, for analytics events and for log upload. StandIns starts the servers
 * once for the class, and the helpers read back the events and uploads those servers recorded.
 * Results arrive asynchronously, so poll, state and answer turn them into values and fail after
 * ten seconds. MyPushMsgService and UserManager keep static state between tests, so tests first
 * set what they read.
 */
package com.garratix.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.garratix.rn.device.binding.BindingStep1Activity;
import com.garratix.rn.home.bean.User;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.login.activity.LoginActivity;
import com.garratix.rn.login.activity.PasswordLoginActivity;
import com.garratix.rn.service.MyPushMsgService;
import com.garratix.rn.utils.UmamiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.vivo.push.IPushActionListener;
import com.vivo.push.restructure.request.IPushRequestCallback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import tool.PreferenceUtils;
import tool.UploadLogUtils;

/** Jobs 26-28: push binding, the vivo push calls, analytics and log upload. */
@RunWith(RobolectricTestRunner.class)
public class PushAnalyticsJobsTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIns.startServers();
    }

    /**
     * Also removes the stored access token, so a later test class does not reuse it.
     */
    @AfterClass
    public static void stop() {
        StandIns.stop();
    }

    /**
     * Retries until the supplier gives non-null, running tasks due on the main looper between
     * tries so callbacks posted there can land.
     */
    static <T> T poll(Supplier<T> found) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        T t;
        while ((t = found.get()) == null) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return t;
    }

    /**
     * Private static field of MyPushMsgService, so get and set take null as the instance.
     */
    static Field pushField(String name) throws Exception {
        Field f = MyPushMsgService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static boolean bound() throws Exception {
        return (Boolean) pushField("hasBindingUser").get(null);
    }

    /**
     * Checks that the manifest declares the service, then runs onCreate and onStartCommand with
     * the token in the "token" extra.
     */
    static void deliverToken(String token) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MyPushMsgService.class).putExtra("token", token);
        assertNotNull("declared in the manifest", app.getPackageManager().resolveService(intent, 0));
        Robolectric.buildService(MyPushMsgService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Gson fills only the fields present, so "{}" yields a user without an id.
     */
    static User user(String json) {
        return new Gson().fromJson(json, User.class);
    }

    @Test
    public void pushTokenBindsTheSignedInUser() throws Exception {
        // Clears the static token, binding flag and signed-in user, so nothing left by other tests
        // can bind early.
        pushField("token").set(null, null);
        pushField("hasBindingUser").set(null, false);
        UserManager.getInstance().setCurrentUser(null);
        User demo = user("{\"_id\":\"u-1\"}");
        // Without a token, binding is refused even for a user with an id.
        assertFalse("no token yet", MyPushMsgService.bindUser(demo));

        deliverToken("tok-1"); // nobody signed in: the token waits
        assertFalse(bound());
        // With a token stored, a null user is still refused.
        assertFalse(MyPushMsgService.bindUser(null));

        // This call binds the waiting token at once, with no new delivery.
        UserManager.getInstance().setCurrentUserAndBindingMsg(demo); // Home's user load
        assertTrue(bound());

        deliverToken("tok-2"); // a new token binds the signed-in user again
        assertTrue(bound());

        UserManager.getInstance().setCurrentUser(user("{}")); // the push service refuses a user without id
        deliverToken("tok-3");
        // The flag falls back to false after the refused binding, so it reflects the latest
        // attempt.
        assertFalse(bound());
        UserManager.getInstance().setCurrentUser(null);
    }

    /**
     * The wait does not run the main looper, so the state must be reported within the call or from
     * another thread.
     */
    static int state(Consumer<IPushActionListener> call) throws InterruptedException {
        LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        call.accept(states::add);
        Integer s = states.poll(10, TimeUnit.SECONDS);
        assertNotNull("no state reported", s);
        return s;
    }

    @Test
    public void vivoGuideRequestReportsItsState() throws Exception {
        // Each case below changes one condition in turn: notification permission, the
        // "vivo.push.features" property, decor visibility, then finishing.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals(0, state(l -> com.vivo.push.d.b.a().a(activity, l)));
        shadowOf(nm).setNotificationsEnabled(true);
        assertEquals(8107, state(l -> com.vivo.push.d.b.a().a(activity, l)));
        // Cleared in finally so the property cannot leak into later calls or tests.
        System.setProperty("vivo.push.features", "0");
        try {
            assertEquals(8106, state(l -> com.vivo.push.d.b.a().a(activity, l)));
        } finally {
            System.clearProperty("vivo.push.features");
        }
        activity.getWindow().getDecorView().setVisibility(android.view.View.INVISIBLE);
        assertEquals(8105, state(l -> com.vivo.push.d.b.a().a(activity, l)));
        activity.getWindow().getDecorView().setVisibility(android.view.View.VISIBLE);
        activity.finish();
        assertEquals(8105, state(l -> com.vivo.push.d.b.a().a(activity, l)));
    }

    @Test
    public void vivoGuideWithIntervalRefusesACallWithinThreeSeconds() throws Exception {
        // Zeroes the singleton's private lastRequestTime so a request from an earlier test cannot
        // fall inside the interval.
        Field last = com.vivo.push.d.b.class.getDeclaredField("lastRequestTime");
        last.setAccessible(true);
        last.set(com.vivo.push.d.b.a(), 0L);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(0, state(l -> com.vivo.push.d.b.a().a(activity, l, 7)));
        // An immediate repeat is expected to be refused.
        assertEquals(1002, state(l -> com.vivo.push.d.b.a().a(activity, l, 7)));
        // A gap of exactly three seconds on Robolectric's clock is already allowed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertEquals(0, state(l -> com.vivo.push.d.b.a().a(activity, l, 7)));
    }

    /**
     * Success results and error codes share one queue, so the caller sees one integer without
     * knowing which callback sent it.
     */
    static int answer(Consumer<IPushRequestCallback<Integer>> call) throws InterruptedException {
        LinkedBlockingQueue<Integer> answers = new LinkedBlockingQueue<>();
        call.accept(new IPushRequestCallback<Integer>() {
            @Override public void onSuccess(Integer result) { answers.add(result); }
            @Override public void onError(int errorCode) { answers.add(errorCode); }
        });
        Integer a = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", a);
        return a;
    }

    @Test
    public void vivoProfileIdTasksReachThePushService() throws Exception {
        com.vivo.push.e.d ids = com.vivo.push.e.d.a();
        // Removes IDs stored by earlier runs before the log is cleared, so the checked lines start
        // from an empty set.
        assertEquals(0, answer(ids::deleteAllProfileIds));
        ShadowLog.clear();
        assertEquals(0, answer(cb -> ids.addProfileId("p1", cb)));
        assertEquals(0, answer(cb -> ids.addProfileId("p2", cb)));
        assertEquals(0, answer(cb -> ids.deleteProfileId("p1", cb)));
        assertEquals(0, answer(ids::deleteAllProfileIds));
        // Keeps the VivoPush lines that print the ID list. One is expected per call, showing the
        // list after add p1, add p2, delete p1 and delete all.
        List<String> kept = ShadowLog.getLogsForTag("VivoPush").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("profileIds")).collect(Collectors.toList());
        assertEquals(Arrays.asList("profileIds: [p1]", "profileIds: [p1, p2]", "profileIds: [p2]", "profileIds: []"), kept);
    }

    static List<JsonObject> sent(String url, String type) {
        return StandIns.servers.analyticsEvents().stream().filter(e -> e.get("type").getAsString().equals(type)
                && e.getAsJsonObject("payload").get("url").getAsString().equals(url)).collect(Collectors.toList());
    }

    @Test
    public void annotatedScreensSendTheirPageViewOnce() throws Exception {
        // Building the screens is all that sends their page views.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Robolectric.buildActivity(BindingStep1Activity.class).setup();
        // The supplier returns null, which keeps poll waiting, until both urls have at least one
        // event.
        poll(() -> sent("/zh/login", "event").isEmpty() || sent("/zh/pixelbot/device/binding/step_1", "event").isEmpty() ? null : true);
        Thread.sleep(500); // a second page view would have arrived by now
        assertEquals(1, sent("/zh/login", "event").size());
        assertEquals(1, sent("/zh/pixelbot/device/binding/step_1", "event").size());
        // The page view has no "name" field, unlike the named event in the next test.
        assertFalse(sent("/zh/login", "event").get(0).getAsJsonObject("payload").has("name"));
    }

    @Test
    public void umamiEventAndIdentifyCarryTheClientsJson() throws Exception {
        Activity screen = Robolectric.buildActivity(PasswordLoginActivity.class).setup().get(); // no @UmamiUrl
        UmamiClient umami = new UmamiClient();
        HashMap<String, Object> data = new HashMap<>();
        data.put("ext", "jpg");
        umami.trackEvent(screen, "snapshot", data);
        umami.identify(screen, "/main", "u-9");
        JsonObject event = poll(() -> sent("/zh/login/activity/password_login", "event").stream().findFirst().orElse(null))
                .getAsJsonObject("payload");
        assertEquals("snapshot", event.get("name").getAsString());
        assertEquals("jpg", event.getAsJsonObject("data").get("ext").getAsString());
        assertEquals("/", event.get("referrer").getAsString());
        assertEquals("app.example", event.get("hostname").getAsString());
        assertTrue(event.get("screen").getAsString().matches("\\d+x\\d+"));
        // identify goes out with the url given here, the user id under data.sub, and the screen's
        // url as referrer.
        JsonObject identify = poll(() -> sent("/main", "identify").stream().findFirst().orElse(null)).getAsJsonObject("payload");
        assertEquals("u-9", identify.getAsJsonObject("data").get("sub").getAsString());
        assertEquals("/zh/login/activity/password_login", identify.get("referrer").getAsString());
    }

    /**
     * Null when nothing matches yet, so poll keeps waiting.
     */
    static JsonObject upload(String log) {
        return StandIns.servers.logUploads().stream().filter(l -> l.get("log").getAsString().equals(log)).findFirst().orElse(null);
    }

    @Test
    public void logUploadPostsWithoutAToken() throws Exception {
        // There is no token and no signed-in user, yet the upload must still be posted.
        PreferenceUtils.getInstance().remove(PreferenceUtils.ACCESS_TOKEN);
        UserManager.getInstance().setCurrentUser(null);
        long before = System.currentTimeMillis();
        UploadLogUtils.getInstance().logUploading("no user yet");
        JsonObject anonymous = poll(() -> upload("no user yet"));
        // Without a user the id is sent as "000".
        assertEquals("000", anonymous.get("userId").getAsString());
        assertEquals("app", anonymous.get("logType").getAsString());
        assertEquals("", anonymous.get("errorCode").getAsString());
        // The timestamp is taken at or after the call.
        assertTrue(anonymous.get("timestamp").getAsLong() >= before);
        // A user signed in afterwards is picked up by the next upload.
        UserManager.getInstance().setCurrentUser(user("{\"_id\":\"u-7\"}"));
        UploadLogUtils.getInstance().logUploading("signed in");
        assertEquals("u-7", poll(() -> upload("signed in")).get("userId").getAsString());
        UserManager.getInstance().setCurrentUser(null);
    }
}
