/*
 * Wraps one asynchronous Paho client for the whole app. getInstance builds it once, and connect
 * opens the link with automatic reconnect. Subscribe and publish go through the same client, and
 * results come back through three replaceable callback slots. Success is reported only from
 * connectComplete, so first connects and reconnects reach onConnectSuccess the same way. Failures
 * come from the connect listener or from exceptions thrown at once. A map of subscribed topics
 * lets customUnsubscribeAll drop them all; a message that arrives while no MessageCallback is set
 * is dropped.
 */
package com.garratix.rn.home;

import android.content.Context;
import android.util.Log;

import com.garratix.rn.application.ALiApplication;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import tool.DeviceUtils;

/**
 * One MQTT client for the whole app, shared by every screen through getInstance. Each callback
 * has a single slot: setting it replaces the previous one, so the screen that set it last gets
 * the events. Callbacks run on the MQTT client's thread.
 */
public class MqttUtils {
    private static final String TAG = "MqttUtils";
    /**
     * The broker is a setting: the JVM system property "mqtt.broker", else this address.
     */
    private static final String DEFAULT_BROKER = "tcp://127.0.0.1:1883";
    /**
     * QoS 1, at least once, applies to every subscribe and publish here, so a handler can receive
     * the same message twice.
     */
    private static final int QOS = 1;

    /**
     * Created and read only inside the synchronized getInstance.
     */
    private static MqttUtils instance;

    /**
     * Stays null if creating the client failed; every method that uses it checks for null or calls
     * isConnected first.
     */
    private MqttAsyncClient mqttClient;
    /**
     * volatile so that a callback set on the main thread is seen on the client thread. Each use
     * copies the slot to a local first, so a reset to null between the check and the call cannot
     * throw.
     */
    private volatile ConnectCallback connectCallback;
    private volatile SubscribeCallback subscribeCallback;
    private volatile MessageCallback messageCallback;
    /**
     * Every topic subscribed so far and the tag of the caller that subscribed it, so that
     * customUnsubscribeAll can drop them all.
     */
    private final Map<String, String> subscribedTopics = new LinkedHashMap<>();

    /**
     * The context only serves the per-install client id. A null context falls back to the
     * application context.
     */
    public static synchronized MqttUtils getInstance(Context context) {
        if (instance == null) {
            // Only the first call's context is used; later calls ignore theirs. Taking the
            // application context keeps no screen alive.
            instance = new MqttUtils(context != null ? context.getApplicationContext() : ALiApplication.getContext());
        }
        return instance;
    }

    private MqttUtils(Context context) {
        String broker = System.getProperty("mqtt.broker", DEFAULT_BROKER);
        // The broker identifies the session by this id, and MQTT brokers drop an older connection
        // that uses the same id.
        String clientId = "android_" + DeviceUtils.getDeviceId(context);
        try {
            // MemoryPersistence keeps unacknowledged QoS 1 state in memory only, so that state is
            // lost when the process ends.
            mqttClient = new MqttAsyncClient(broker, clientId, new MemoryPersistence());
            mqttClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    Log.d(TAG, "connectComplete reconnect=" + reconnect + " " + serverURI);
                    ConnectCallback callback = connectCallback;
                    if (callback != null) {
                        callback.onConnectSuccess();
                    }
                }

                @Override
                public void connectionLost(Throwable cause) {
                    // Automatic reconnect takes over; connectComplete fires again when it succeeds.
                    Log.e(TAG, "connectionLost: " + (cause != null ? cause.getMessage() : ""));
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    MessageCallback callback = messageCallback;
                    if (callback == null) {
                        return;
                    }
                    try {
                        callback.onMessageReceived(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        // An exception thrown back into the client would close the shared connection.
                        Log.e(TAG, "onMessageReceived failed: " + e.getMessage(), e);
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
        } catch (MqttException e) {
            // mqttClient stays null and the error is only logged here; the next connect call
            // reports it to the ConnectCallback.
            Log.e(TAG, "MQTT client not created for " + broker + ": " + e.getMessage());
        }
    }

    public void connect() {
        if (mqttClient == null) {
            notifyConnectFailure("MQTT client not created");
            return;
        }
        // A connected client is left as it is, so callers can call connect whenever they need the
        // link.
        if (mqttClient.isConnected()) {
            return;
        }
        MqttConnectOptions options = new MqttConnectOptions();
        // The client restores a dropped link on its own and reports it through connectComplete
        // with reconnect set to true.
        options.setAutomaticReconnect(true);
        // With a clean session the broker keeps no subscriptions or queued messages between
        // connections.
        options.setCleanSession(true);
        try {
            mqttClient.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // onConnectSuccess is fired from connectComplete, which also covers reconnects.
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    notifyConnectFailure(exception != null ? exception.getMessage() : "connect failed");
                }
            });
        } catch (MqttException e) {
            // A second connect while the first is still pending throws this code; ignoring it
            // spares the caller a false failure.
            if (e.getReasonCode() == MqttException.REASON_CODE_CONNECT_IN_PROGRESS) {
                return; // another caller's connect is under way; connectComplete reports it
            }
            notifyConnectFailure(e.getMessage());
        }
    }

    private void notifyConnectFailure(String error) {
        Log.e(TAG, "connect failed: " + error);
        ConnectCallback callback = connectCallback;
        if (callback != null) {
            callback.onConnectFailure(error);
        }
    }

    public boolean isConnected() {
        return mqttClient != null && mqttClient.isConnected();
    }

    /**
     * @param tag who subscribed (kept for logging); may be null
     */
    public void subscribe(final String topic, String tag) {
        synchronized (subscribedTopics) {
            // Recorded before the request is sent, so customUnsubscribeAll also covers
            // subscriptions that are still pending; every failure path below removes the topic
            // again. Subscribing to the same topic again only replaces its tag.
            subscribedTopics.put(topic, tag);
        }
        if (mqttClient == null) {
            subscribeFailed(topic, "MQTT client not created");
            return;
        }
        try {
            mqttClient.subscribe(topic, QOS, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d(TAG, "subscribed " + topic + " (" + tag + ")");
                    SubscribeCallback callback = subscribeCallback;
                    if (callback != null) {
                        callback.onSubscribeSuccess(topic);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    subscribeFailed(topic, exception != null ? exception.getMessage() : "subscribe failed");
                }
            });
        } catch (MqttException e) {
            subscribeFailed(topic, e.getMessage());
        }
    }

    /**
     * Runs on the caller's thread when the call throws at once, and on the client thread when the
     * listener reports the failure.
     */
    private void subscribeFailed(String topic, String error) {
        synchronized (subscribedTopics) {
            subscribedTopics.remove(topic);
        }
        Log.e(TAG, "subscribe " + topic + " failed: " + error);
        SubscribeCallback callback = subscribeCallback;
        if (callback != null) {
            callback.onSubscribeFailure(topic, error);
        }
    }

    public void unsubscribe(String topic) {
        synchronized (subscribedTopics) {
            subscribedTopics.remove(topic);
        }
        // The topic is removed from the map even while disconnected; with a clean session the
        // broker then holds no subscription to drop.
        if (!isConnected()) {
            return;
        }
        try {
            mqttClient.unsubscribe(topic);
        } catch (MqttException e) {
            Log.e(TAG, "unsubscribe " + topic + " failed: " + e.getMessage());
        }
    }

    /**
     * Unsubscribes every topic subscribed so far. The connection stays open.
     */
    public void customUnsubscribeAll() {
        String[] topics;
        synchronized (subscribedTopics) {
            // The list is copied and cleared under the lock, and the unsubscribe runs outside it,
            // so the network call does not hold the lock.
            topics = subscribedTopics.keySet().toArray(new String[0]);
            subscribedTopics.clear();
        }
        // Topics are removed from the map even when no request can be sent.
        if (topics.length == 0 || !isConnected()) {
            return;
        }
        try {
            mqttClient.unsubscribe(topics);
        } catch (MqttException e) {
            Log.e(TAG, "unsubscribe all failed: " + e.getMessage());
        }
    }

    public void publish(String topic, String json) {
        // Nothing is queued: a message published while disconnected, including during automatic
        // reconnect, is dropped with only a log line.
        if (!isConnected()) {
            Log.e(TAG, "publish " + topic + " skipped: not connected");
            return;
        }
        try {
            // The retained flag is false, so the broker keeps no copy for later subscribers.
            mqttClient.publish(topic, json.getBytes(StandardCharsets.UTF_8), QOS, false);
        } catch (MqttException e) {
            Log.e(TAG, "publish " + topic + " failed: " + e.getMessage());
        }
    }

    /**
     * Sends the hangup signal to the device's own topic.
     */
    public void hangupVideo(String usn, String json) {
        // The json is sent unchanged; usn only picks the topic.
        publish("/jujiucloud/jujiuvision/device/" + usn, json);
    }

    public void setConnectCallback(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    public void setSubscribeCallback(SubscribeCallback subscribeCallback) {
        this.subscribeCallback = subscribeCallback;
    }

    public void setMessageCallback(MessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    public interface ConnectCallback {
        void onConnectSuccess();

        void onConnectFailure(String error);
    }

    public interface SubscribeCallback {
        void onSubscribeSuccess(String topic);

        void onSubscribeFailure(String topic, String error);
    }

    public interface MessageCallback {
        void onMessageReceived(String topic, String message);
    }
}
