/*
 * Robolectric tests of StartActivity's routing on the stored consent flag and access token, of its
 * consent dialog, of ALiApplication closing screens, and of the MQTT subscription across
 * foreground and background. Only a broker is started for the class. Preferences are cleared
 * before each test, so consent and a token exist only where a test stores them.
 */
package com.garratix.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import base.StartWebViewActivity;

import com.garratix.rn.application.ALiApplication;
import com.garratix.rn.home.MqttUtils;
import com.garratix.rn.login.activity.LoginActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Broker;
import tool.AppStatusManager;
import tool.PreferenceUtils;

/** Jobs 1-3: app start, launch routing, consent dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @BeforeClass
    public static void startBroker() throws Exception {
        StandIns.broker = new Broker().start();
    }

    /**
     * StandIns.stop skips the servers and camera, which are null here, and stops the broker.
     */
    @AfterClass
    public static void stopBroker() {
        StandIns.stop();
    }

    @Before
    public void reset() {
        PreferenceUtils.getInstance().clearPreference();
    }

    /**
     * getNextStartedActivity consumes the intent, so each call sees the next start, or null.
     */
    private static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private static StartActivity start() {
        StartActivity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Runs tasks already posted to the main looper, so routing posted during the lifecycle
        // calls is done before a test checks.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void routesOnConsentAndToken() {
        StartActivity noConsent = start();
        // Without consent nothing starts, and the dialog waits with its accept button shown.
        assertNull(started(noConsent));
        assertFalse(noConsent.isFinishing());
        assertTrue(noConsent.getWindow().getDecorView().findViewById(R.id.btn_yes).isShown());

        // Consent without a token routes to LoginActivity.
        PreferenceUtils.getInstance().setIntValue("login", 1);
        assertEquals(LoginActivity.class.getName(), started(start()));

        // With a token, MainActivity starts and this screen finishes.
        PreferenceUtils.getInstance().setStringValue("access_token", "id-token");
        StartActivity signedIn = start();
        assertEquals(MainActivity.class.getName(), started(signedIn));
        assertTrue(signedIn.isFinishing());
    }

    @Test
    public void goTabThreeClosesTheScreensAboveTheFifth() {
        List<LoginActivity> open = new java.util.ArrayList<>();
        for (int i = 0; i < 7; i++) open.add(Robolectric.buildActivity(LoginActivity.class).setup().get());
        ALiApplication.getInstance().goTabThreeActivity();
        // Of seven stacked screens, indexes 0 to 4 stay, and 5 and 6 are expected to finish.
        for (int i = 0; i < 7; i++) assertEquals("screen " + i, i >= 5, open.get(i).isFinishing());
    }

    @Test
    public void consentDialogLinksDeclineAndAccept() {
        StartActivity a = start();
        TextView message = a.getWindow().getDecorView().findViewById(R.id.message);
        // The first span opens the privacy policy and the second the user agreement, each in
        // StartWebViewActivity with the address in WEB_URL.
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        links[0].onClick(message);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(StartWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app-portal.example/zh/resource/privacyPolicy", web.getStringExtra("WEB_URL"));
        links[1].onClick(message);
        assertEquals("https://app-portal.example/zh/resource/userAgreement", shadowOf(a).getNextStartedActivity().getStringExtra("WEB_URL"));

        // Declining finishes the screen and leaves "login" at 0, so the next start shows the
        // dialog again.
        a.getWindow().getDecorView().findViewById(R.id.btn_no).performClick();
        assertTrue(a.isFinishing());
        assertEquals(0, PreferenceUtils.getInstance().getIntValue("login"));

        StartActivity again = start();
        // Accepting stores 1 and, with no token after reset, goes to LoginActivity.
        again.getWindow().getDecorView().findViewById(R.id.btn_yes).performClick();
        assertEquals(1, PreferenceUtils.getInstance().getIntValue("login"));
        assertEquals(LoginActivity.class.getName(), started(again));
    }

    @Test
    public void foregroundWithTokenConnectsMqttAndBackgroundUnsubscribes() throws Exception {
        // a fresh MQTT client and no screen counted as started by earlier tests
        Field client = MqttUtils.class.getDeclaredField("instance");
        client.setAccessible(true);
        // A null singleton makes getInstance below build a new client.
        client.set(null, null);
        Field count = AppStatusManager.class.getDeclaredField("activityStartCount");
        count.setAccessible(true);
        // With the count at 0, stopping StartActivity moves the app to the background.
        count.setInt(AppStatusManager.getInstance(), 0);
        PreferenceUtils.getInstance().setIntValue("login", 1);
        PreferenceUtils.getInstance().setStringValue("access_token", "id-token");

        ActivityController<StartActivity> app = Robolectric.buildActivity(StartActivity.class).setup();
        MqttUtils mqtt = MqttUtils.getInstance(RuntimeEnvironment.getApplication());
        long deadline = System.currentTimeMillis() + 10000;
        while (!mqtt.isConnected() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(mqtt.isConnected());

        List<String> heard = new CopyOnWriteArrayList<>();
        mqtt.setMessageCallback((topic, m) -> heard.add(m));
        mqtt.subscribe("/jujiucloud/jujiuvision/web/test", "test");
        MqttClient camera = new MqttClient(StandIns.broker.uri(), "start-test", new MemoryPersistence());
        camera.connect();
        deadline = System.currentTimeMillis() + 10000;
        // Publishing repeats every 200 ms, since a QoS 0 message sent before the subscription is
        // active is not delivered later.
        while (heard.isEmpty() && System.currentTimeMillis() < deadline) {
            camera.publish("/jujiucloud/jujiuvision/web/test", "before".getBytes(), 0, false);
            Thread.sleep(200);
        }
        assertTrue(heard.contains("before"));

        app.pause().stop(); // the app goes to the background
        // Gives the unsubscribe time to take effect, and the list is then cleared of late "before"
        // copies.
        Thread.sleep(500);
        heard.clear();
        camera.publish("/jujiucloud/jujiuvision/web/test", "after".getBytes(), 0, false);
        Thread.sleep(800);
        camera.disconnect();
        assertTrue(heard.isEmpty());
        // Going to the background unsubscribes but keeps the client connected.
        assertTrue(mqtt.isConnected());
    }
}
