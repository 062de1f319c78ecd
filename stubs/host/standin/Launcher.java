// The host's part of a run (not a test): boots Robolectric with the app's manifest, resources and Application,
// starts the stand-ins, launches StartActivity and plays the user and the phone from commands on standard input.
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import com.garratix.rn.StartActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLClassLoader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

public class Launcher {
    static final File SEED = new File("stubs/host/seed.json");

    public static void main(String[] args) throws Exception {
        if (System.getProperty("jdk.net.hosts.file") == null) {
            // Host names must map to this machine before the JVM first resolves one: prepare the files, run again with them.
            File dir = Servers.defaultDir();
            Servers.writeRunFiles(dir);
            List<String> cmd = new ArrayList<>();
            cmd.add(System.getProperty("java.home") + "/bin/java");
            cmd.addAll(Servers.jvmArgs(dir));
            cmd.add("-Drobolectric.usePreinstrumentedJars=false");
            cmd.add("--add-opens=java.base/java.io=ALL-UNNAMED"); // Robolectric's FileDescriptor interceptor (BitmapFactory.decodeFile: the scan screen's image)
            cmd.add("-cp");
            ClassLoader loader = Launcher.class.getClassLoader(); // under mvn exec:java the project's class path is this loader's
            cmd.add(loader instanceof URLClassLoader ? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(URI.create(u.toString())).getPath())
                    .collect(Collectors.joining(File.pathSeparator)) : System.getProperty("java.class.path"));
            cmd.add(Launcher.class.getName());
            System.exit(new ProcessBuilder(cmd).inheritIO().start().waitFor());
        }
        Broker broker = new Broker().start();
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(f -> System.out.println("! the run ended: " + f.getTrace())); // an exception out of the run itself
        broker.stop();
        System.exit(result.getFailureCount());
    }

    /** The run itself, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        final List<ActivityController<?>> stack = new ArrayList<>();
        final List<Intent> callers = new ArrayList<>();
        Toast lastToast;
        Activity gone;
        Dialog lastDialog;
        final java.util.Set<ActivityController<?>> paused = new java.util.HashSet<>(), stopped = new java.util.HashSet<>(); // screens not in front

        @Test
        public void run() throws Exception {
            Servers servers = Servers.start(443, SEED);
            camera = Camera.start(new Broker().uri(), SEED);
            // the phone's network service: a receiver registered for it gets this sticky broadcast at once
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY); // the phone's media store
            org.robolectric.shadows.ShadowView.addGlobalPerformClickListener(v -> clicks++); // counts the clicks a tap's touch makes
            launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class), -1);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    command(line.split(" ", 3), servers);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                settle();
            }
            camera.stop();
            servers.stop();
        }

        void command(String[] c, Servers servers) throws Exception {
            Activity top = top();
            switch (c[0]) {
                case "screen": screen(top); break;
                case "tap": tap(c.length > 2 ? nth(c[1], Integer.parseInt(c[2])) : find(c[1])); break; // a finger's tap; tap ID N: the Nth of the views sharing an id or text
                case "type": ((TextView) find(c[1])).setText(c.length > 2 ? c[2] : ""); break;
                case "check": ((Checkable) find(c[1])).toggle(); break;
                case "span": {
                    // a link inside a text: tap ID N, the Nth clickable part of its text
                    TextView t = (TextView) find(c[1]);
                    ClickableSpan[] spans = ((Spanned) t.getText()).getSpans(0, t.getText().length(), ClickableSpan.class);
                    spans[Integer.parseInt(c[2])].onClick(t);
                    break;
                }
                case "back": ((androidx.activity.ComponentActivity) top).getOnBackPressedDispatcher().onBackPressed(); break;
                case "wait": waitMs(Long.parseLong(c[1])); break;
                case "shot": shot(top, new File(c[1])); break;
                case "grant": case "deny": answerPermissions(top, c[0].equals("grant")); break;
                case "js": js(top, c[1], c.length > 2 ? c[2] : ""); break;
                case "qr": System.setProperty("zxing.image", new File(c[1]).getAbsolutePath()); break;
                case "put": servers.putObject(c[1], c[2], new byte[2048]); break;
                case "scroll": find(c[1]).scrollBy(0, Integer.parseInt(c[2])); break; // the user's swipe on a list: scroll ID DY
                case "touch": finger(find(c[1]), c[2].split(" ")); break; // touch ID down|move|up DX DY: a finger held, moved, lifted
                case "progress": progress((android.widget.SeekBar) find(c[1]), Integer.parseInt(c[2])); break;
                case "pull": pull(find(c[1])); break;
                case "video": video(c[1]); break;
                case "ble": BleCamera.inRange(c[1], c[2], servers); break;
                case "wechat": wechat(c[1]); break;
                case "home": home(c.length > 1 ? Long.parseLong(c[1]) : 1000); break;
                case "tokens": if (c[1].equals("revoke")) servers.revokeTokens(); else servers.setTokenLifetime(Long.parseLong(c[1])); break; // the sign-in service's side
                case "push": push(c[1]); break;
                case "camera": camera(c[1], c.length > 2 ? c[2].split(" ") : null); break;
                case "vivo": vivo(c[1], c.length > 2 ? c[2] : null); break;
                default: System.out.println("! commands: screen, tap ID [N], type ID TEXT, check ID, span ID N, back, wait MS, shot FILE.png, grant, deny, js METHOD ARG, qr FILE, put BUCKET KEY, scroll ID DY, touch ID down|move|up DX DY, progress ID N, pull ID, video MS|end, ble SN TYPE, wechat install|CODE|cancel, home MS, tokens SECONDS|revoke, push TOKEN, camera stop|start|USN privacy on|off|USN battery LEVEL STATUS, vivo guide|add ID|delete ID|clear");
            }
        }

        Activity top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        void launch(Intent intent, int requestCode) {
            ActivityController<?> c;
            try {
                c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) for (ActivityController<?> old : stack) old.get().finish(); // a new task: the old screens close
            int j = stack.size() - 1, f = intent.getFlags();
            while (j >= 0 && stack.get(j).get().getClass() != c.get().getClass()) j--;
            boolean single = (f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0, clear = (f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            ActivityController<?> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (j >= 0 && (clear || single && j == stack.size() - 1)) {
                for (int i = single ? j + 1 : j; i < stack.size(); i++) stack.get(i).get().finish(); // CLEAR_TOP: the screens above it close (it too unless SINGLE_TOP)
                if (single) { // the open screen takes the intent: onNewIntent, then it is in front
                    ActivityController<?> t = stack.get(j);
                    pause(below);
                    if (stopped.remove(t)) t.restart();
                    t.newIntent(intent);
                    resume(t);
                    System.out.println("[launcher] new intent to " + intent.getComponent().getShortClassName());
                    return;
                }
            }
            if (below != null) pause(below); // the caller pauses, the new screen comes up, then the caller stops
            stack.add(c);
            callers.add(requestCode >= 0 ? intent : null);
            System.out.println("[launcher] started " + intent.getComponent().getShortClassName());
            c.setup();
            if (below != null) stop(below);
        }

        /** Runs the main looper, starts what the app started, closes what it finished, shows new toasts and dialogs. */
        void settle() {
            for (int round = 0; round < 20; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                boolean changed = false;
                Activity any = stack.isEmpty() ? gone : top(); // the started-activity list is the app's: any screen's shadow reads it, a closed one too
                org.robolectric.shadows.ShadowActivity.IntentForResult next = any == null ? null : shadowOf(any).getNextStartedActivityForResult();
                if (next != null) {
                    shadowOf(any).getNextStartedActivity();
                    if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) System.out.println("[launcher] permission prompt " + Arrays.toString(next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))); // the phone's prompt: "grant"/"deny" answers
                    else if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(WECHAT)) wechatRequest = next.intent; // WeChat's part: "wechat CODE|cancel" answers
                    else if (next.intent.getComponent() == null) System.out.println("[launcher] outside the app: " + next.intent); // another app's screen (system settings, a file picker)
                    else launch(next.intent, next.requestCode);
                    changed = true;
                }
                for (int i = stack.size() - 1; i >= 0; i--) {
                    ActivityController<?> c = stack.get(i);
                    if (c.get().isFinishing() && !(i == stack.size() - 1 && shadowOf(c.get()).peekNextStartedActivity() != null)) { // a finishing top screen first hands on what it started
                        Activity a = c.get();
                        gone = a;
                        Intent call = callers.get(i);
                        stack.remove(i);
                        callers.remove(i);
                        pause(c);
                        ActivityController<?> below = i == stack.size() && i > 0 && !stack.get(i - 1).get().isFinishing() ? stack.get(i - 1) : null; // the screen below comes back
                        if (below != null && stopped.remove(below)) below.restart();
                        if (call != null && i > 0) {
                            shadowOf(stack.get(i - 1).get()).receiveResult(call, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                        }
                        if (below != null) resume(below);
                        stop(c);
                        c.destroy();
                        System.out.println("[launcher] finished " + a.getComponentName().getShortClassName());
                        changed = true;
                    }
                }
                if (!changed) break;
            }
            record();
            if (!stack.isEmpty()) turn(stack.get(stack.size() - 1));
            Toast t = ShadowToast.getLatestToast();
            if (t != null && t != lastToast) {
                lastToast = t;
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            if (stack.isEmpty()) System.out.println("[launcher] no screen left");
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler(); // the app's crash handler (Bugly's) gets each uncaught exception after it is printed
            if (h != shown) Thread.setDefaultUncaughtExceptionHandler(shown = (th, e) -> {
                System.out.print("! uncaught on " + th.getName() + ": ");
                e.printStackTrace(System.out);
                if (h != null) h.uncaughtException(th, e);
            });
        }

        Thread.UncaughtExceptionHandler shown;

        void waitMs(long ms) throws InterruptedException {
            for (long t = 0; t < ms; t += 50) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                settle();
            }
        }

        View root(Activity top) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) return d.getWindow().getDecorView();
            return top.getWindow().getDecorView();
        }

        View find(String idName) {
            Activity top = top();
            int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
            if (id == 0) id = top.getResources().getIdentifier(idName, "id", "android"); // the platform's own ids (a dialog's button1)
            View v = id == 0 ? withText(root(top), idName) : root(top).findViewById(id); // a row without an id: by its text
            if (v == null) v = id == 0 ? withText(top.getWindow().getDecorView(), idName) : top.getWindow().getDecorView().findViewById(id);
            for (View p : panels(top)) if (v == null) v = p.findViewById(id);
            if (v == null) throw new IllegalArgumentException("no view " + idName);
            return v;
        }

        void screen(Activity top) {
            System.out.println("[screen] " + top.getClass().getSimpleName() + " \"" + top.getTitle() + "\"");
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                System.out.println("  [dialog " + d.getClass().getSimpleName() + "]");
                dump(d.getWindow().getDecorView(), 2);
            }
            for (View p : panels(top)) {
                System.out.println("  [panel]");
                dump(p, 2);
            }
            dump(top.getWindow().getDecorView(), 1);
        }

        void dump(View v, int depth) {
            if (!v.isShown()) return;
            String name = v.getId() > 0 ? entryName(v) : null;
            String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : v instanceof WebView ? shadowOf((WebView) v).getLastLoadedUrl() : null;
            if (name != null || (text != null && !text.isEmpty())) {
                StringBuilder s = new StringBuilder("  ".repeat(depth)).append(name == null ? "-" : name).append(' ').append(v.getClass().getSimpleName());
                if (text != null && !text.isEmpty()) s.append(" \"").append(text.length() > 80 ? text.substring(0, 80) + "…" : text).append('"');
                if (!v.isEnabled()) s.append(" disabled");
                if (v instanceof Checkable && ((Checkable) v).isChecked()) s.append(" checked");
                if (v.isSelected()) s.append(" selected");
                if (v instanceof WebView && shadowOf((WebView) v).getLastEvaluatedJavascript() != null) s.append(" evaluated ").append(shadowOf((WebView) v).getLastEvaluatedJavascript());
                System.out.println(s);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
            }
        }

        static String entryName(View v) {
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                return null;
            }
        }

        void shot(Activity top, File file) throws Exception {
            View v = root(top);
            Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(file)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[launcher] wrote " + file);
        }

        static final String WECHAT = "com.tencent.mm";
        Intent wechatRequest;

        /** WeChat's part: "install" puts WeChat on the phone (its package, signed with the certificate the WeChat SDK checks);
         *  CODE or "cancel" answers the app's last sign-in request, sent back through the SDK's own channel to the app's WXEntryActivity. */
        void wechat(String arg) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            if (arg.equals("install")) {
                java.lang.reflect.Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
                cert.setAccessible(true);
                android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
                p.packageName = WECHAT;
                p.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature((String) cert.get(null))};
                shadowOf(app.getPackageManager()).installPackage(p);
                return;
            }
            if (wechatRequest == null) throw new IllegalStateException("no WeChat sign-in request");
            com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
            resp.errCode = arg.equals("cancel") ? com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL : 0;
            resp.code = arg.equals("cancel") ? null : arg;
            resp.state = new com.tencent.mm.opensdk.modelmsg.SendAuth.Req(wechatRequest.getExtras()).state;
            android.os.Bundle b = new android.os.Bundle();
            resp.toBundle(b);
            b.putString("wx_token_key", "com.tencent.mm.openapi.token");
            com.tencent.mm.opensdk.channel.MMessageActV2.Args args = new com.tencent.mm.opensdk.channel.MMessageActV2.Args();
            args.targetPkgName = app.getPackageName();
            args.content = "weixin://sendresp";
            args.bundle = b;
            com.tencent.mm.opensdk.channel.MMessageActV2.send(new android.content.ContextWrapper(app) {
                @Override public String getPackageName() { return WECHAT; }
            }, args); // the started WXEntryActivity comes up in settle()
            wechatRequest = null;
        }

        /** The phone's Home button: every screen stops, the app stays in the background for ms, then the user returns to it. */
        void home(long ms) throws InterruptedException {
            for (int i = stack.size() - 1; i >= 0; i--) stop(stack.get(i));
            waitMs(ms);
            if (!stack.isEmpty()) resume(stack.get(stack.size() - 1)); // the screen in front comes back
        }

        /** The push SDK's part: delivers a push token to the app's push service, as the SDK does (startService with the extra "token"). */
        void push(String token) throws Exception {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), com.garratix.rn.service.MyPushMsgService.class).putExtra("token", token);
            Robolectric.buildService(com.garratix.rn.service.MyPushMsgService.class, i).create().startCommand(0, 1);
            java.lang.reflect.Field bound = com.garratix.rn.service.MyPushMsgService.class.getDeclaredField("hasBindingUser");
            bound.setAccessible(true);
            System.out.println("[push] token " + token + " delivered, user bound: " + bound.get(null));
        }

        /** The screen's panel windows (a video controller, popups): sub-windows over its window. */
        List<View> panels(Activity top) {
            List<View> l = new ArrayList<>();
            for (View v : (List<View>) org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews")) {
                android.view.WindowManager.LayoutParams p = (android.view.WindowManager.LayoutParams) v.getLayoutParams();
                if (p.type >= p.FIRST_SUB_WINDOW && p.type <= p.LAST_SUB_WINDOW && p.token == top.getWindow().getDecorView().getWindowToken() && v.isShown()) l.add(v);
            }
            return l;
        }

        static View withText(View v, String text) {
            if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                View t = withText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
            return null;
        }

        /** The phone turns when the top screen asks for landscape or portrait (setRequestedOrientation). */
        void turn(ActivityController<?> c) {
            int asked = c.get().getRequestedOrientation(), now = c.get().getResources().getConfiguration().orientation;
            String q = asked == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "land" : asked == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "port" : null;
            if (q == null || now == (q.equals("land") ? android.content.res.Configuration.ORIENTATION_LANDSCAPE : android.content.res.Configuration.ORIENTATION_PORTRAIT)) return;
            RuntimeEnvironment.setQualifiers("+" + q);
            c.configurationChange();
            System.out.println("[launcher] turned " + (q.equals("land") ? "landscape" : "portrait"));
        }

        /** The phone's video decoder (Robolectric's VideoView decodes nothing): "video MS" prepares the screen's video with that
         *  duration and shows its controller as VideoView does once prepared; "video end" plays it to its end. */
        void video(String arg) {
            android.widget.VideoView v = (android.widget.VideoView) findOf(top().getWindow().getDecorView(), android.widget.VideoView.class);
            org.robolectric.shadows.ShadowVideoView s = shadowOf(v);
            if (arg.equals("end")) {
                v.seekTo(v.getDuration());
                v.pause();
                s.getOnCompletionListener().onCompletion(player);
                return;
            }
            s.setDuration(Integer.parseInt(arg));
            player = new Player(v);
            s.getOnPreparedListener().onPrepared(player);
            android.widget.MediaController mc = org.robolectric.util.ReflectionHelpers.getField(v, "mMediaController");
            if (mc != null) mc.setMediaPlayer(v); // VideoView attaches its controller once its player exists
            if (mc != null && v.isPlaying()) mc.show();
            System.out.println("[video] prepared " + s.getVideoURIString().replaceAll("\\?.*", "?…") + ", " + (v.isPlaying() ? "playing" : "paused"));
        }

        Player player;

        /** The VideoView's player: speed, volume and seeks as the decoder gets them; play state and position are the view's. */
        static class Player extends android.media.MediaPlayer {
            final android.widget.VideoView view;
            android.media.PlaybackParams params = new android.media.PlaybackParams().setSpeed(1f);
            Player(android.widget.VideoView view) { this.view = view; }
            @Override public android.media.PlaybackParams getPlaybackParams() { return params; }
            @Override public void setPlaybackParams(android.media.PlaybackParams p) { params = p; System.out.println("[video] speed " + p.getSpeed()); }
            @Override public void setVolume(float l, float r) { super.setVolume(l, r); System.out.println("[video] volume " + l); }
            @Override public boolean isPlaying() { return view != null && view.isPlaying(); }
            @Override public void pause() { view.pause(); }
            @Override public void seekTo(long ms, int mode) { view.seekTo((int) ms); System.out.println("[video] seek " + ms); }
        }

        static View findOf(View v, Class<?> type) {
            if (type.isInstance(v)) return v;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                View w = findOf(((ViewGroup) v).getChildAt(i), type);
                if (w != null) return w;
            }
            return null;
        }

        /** The phone's permission prompt: grants or denies what the top screen last asked for. */
        void answerPermissions(Activity top, boolean grant) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(top).getLastRequestedPermission();
            if (r == null) throw new IllegalStateException("no permission request");
            int[] results = new int[r.requestedPermissions.length];
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
            else java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
            org.robolectric.util.ReflectionHelpers.setField(top, "mHasCurrentPermissionsRequest", false); // the prompt's answer ends the request, so the screen can ask again
            top.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        }

        void pause(ActivityController<?> c) { if (paused.add(c)) c.pause(); }
        void stop(ActivityController<?> c) { pause(c); if (stopped.add(c)) c.stop(); }
        void resume(ActivityController<?> c) { if (stopped.remove(c)) c.restart(); if (paused.remove(c)) c.resume(); }

        int clicks;
        long downTime;

        /** A finger's tap: down and up on the view's centre, given to its nearest clickable parent (a list gets its row's), then the click if the touch made none. */
        void tap(View v) {
            View t = v;
            while (!t.isClickable() && t.getParent() instanceof View) t = (View) t.getParent();
            int[] a = new int[2], b = new int[2];
            v.getLocationInWindow(a);
            t.getLocationInWindow(b);
            float x = a[0] - b[0] + v.getWidth() / 2f, y = a[1] - b[1] + v.getHeight() / 2f;
            clicks = 0;
            downTime = android.os.SystemClock.uptimeMillis();
            touch(t, android.view.MotionEvent.ACTION_DOWN, x, y);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            touch(t, android.view.MotionEvent.ACTION_UP, x, y);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a list's row click follows the finger's release
            if (clicks == 0) t.performClick();
        }

        /** touch ID down|move|up DX DY: the finger at DX, DY from the view's centre. */
        void finger(View v, String[] a) {
            int action = Arrays.asList("down", "up", "move").indexOf(a[0]); // MotionEvent's ACTION_DOWN, _UP, _MOVE
            if (action < 0) throw new IllegalArgumentException("touch ID down|move|up DX DY");
            if (action == android.view.MotionEvent.ACTION_DOWN) downTime = android.os.SystemClock.uptimeMillis();
            touch(v, action, v.getWidth() / 2f + (a.length > 1 ? Float.parseFloat(a[1]) : 0), v.getHeight() / 2f + (a.length > 2 ? Float.parseFloat(a[2]) : 0));
        }

        void touch(View v, int action, float x, float y) {
            android.view.MotionEvent e = android.view.MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }

        /** A seek bar dragged from its thumb to n: its listener gets start, changes and stop. */
        void progress(android.widget.SeekBar s, int n) {
            float w = s.getWidth() - s.getPaddingLeft() - s.getPaddingRight(), y = s.getHeight() / 2f, range = s.getMax() - s.getMin();
            downTime = android.os.SystemClock.uptimeMillis();
            touch(s, android.view.MotionEvent.ACTION_DOWN, s.getPaddingLeft() + w * (s.getProgress() - s.getMin()) / range, y);
            touch(s, android.view.MotionEvent.ACTION_MOVE, s.getPaddingLeft() + w * (n - s.getMin()) / range, y);
            touch(s, android.view.MotionEvent.ACTION_UP, s.getPaddingLeft() + w * (n - s.getMin()) / range, y);
        }

        /** Pull-to-refresh: a finger down near the list's top, dragged down 600 pixels, lifted. */
        void pull(View v) {
            float x = v.getWidth() / 2f, y = v.getHeight() / 4f;
            downTime = android.os.SystemClock.uptimeMillis();
            touch(v, android.view.MotionEvent.ACTION_DOWN, x, y);
            for (int i = 1; i <= 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                touch(v, android.view.MotionEvent.ACTION_MOVE, x, y + 60 * i);
            }
            touch(v, android.view.MotionEvent.ACTION_UP, x, y + 600);
        }

        /** The Nth (from 0) shown view with that id or text. */
        View nth(String name, int n) {
            List<View> l = new ArrayList<>();
            int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
            collect(root(top()), name, id, l);
            if (l.isEmpty()) collect(top().getWindow().getDecorView(), name, id, l); // under a dialog: the screen's own
            if (n >= l.size()) throw new IllegalArgumentException(l.size() + " views " + name);
            return l.get(n);
        }

        static void collect(View v, String name, int id, List<View> l) {
            if (!v.isShown()) return;
            if (id != 0 ? v.getId() == id : v instanceof TextView && name.equals(((TextView) v).getText().toString())) l.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), name, id, l);
        }

        /** The web page's part: calls a JS bridge method on a bridge thread, as the WebView does. */
        void js(Activity top, String method, String arg) throws Exception {
            WebView web = findWebView(top.getWindow().getDecorView());
            Object bridge = shadowOf(web).getJavascriptInterface(method);
            Method m = bridge.getClass().getMethod(method, String.class);
            m.setAccessible(true);
            Throwable[] error = new Throwable[1];
            Thread t = new Thread(() -> {
                try {
                    Object r = m.invoke(bridge, arg);
                    if (r != null) System.out.println("[js] " + method + " -> " + r);
                } catch (Throwable e) {
                    error[0] = e.getCause() != null ? e.getCause() : e;
                }
            }, "JavaBridge");
            t.start();
            t.join();
            if (error[0] != null) throw new RuntimeException(error[0]);
        }

        static WebView findWebView(View v) {
            if (v instanceof WebView) return (WebView) v;
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                    if (w != null) return w;
                }
            }
            return null;
        }

        Camera camera;

        /** The camera's side: "stop"/"start" it answering (on the same broker), or its own state changes, sent on its open data channels. */
        void camera(String arg, String[] change) throws Exception {
            if (arg.equals("stop")) camera.stop();
            else if (arg.equals("start")) { camera.stop(); camera = Camera.start(new Broker().uri(), SEED); }
            else if (change[0].equals("privacy")) camera.setPrivacyMode(arg, change[1].equals("on")); // camera USN privacy on|off
            else camera.setBattery(arg, Integer.parseInt(change[1]), Integer.parseInt(change[2])); // camera USN battery LEVEL STATUS
        }

        /** The phone's recorder (Robolectric's MediaRecorder writes nothing): each recorder of the top screen that is recording
         *  gets 1 KB more in its output file per round, as a real one writes what it records. */
        void record() {
            if (stack.isEmpty()) return;
            for (java.lang.reflect.Field f : top().getClass().getDeclaredFields()) {
                if (f.getType() != android.media.MediaRecorder.class) continue;
                android.media.MediaRecorder r = org.robolectric.util.ReflectionHelpers.getField(top(), f.getName());
                if (r == null || shadowOf(r).getState() != org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING || shadowOf(r).getOutputPath() == null) continue;
                try (FileOutputStream out = new FileOutputStream(shadowOf(r).getOutputPath(), true)) {
                    out.write(new byte[1024]);
                } catch (java.io.IOException e) {
                    System.out.println("[recorder] " + e);
                }
            }
        }

        /** The app's vivo push calls (job 27): the notification guide on the top screen, profileId add/delete/delete-all; prints the state reported. */
        void vivo(String what, String id) throws InterruptedException {
            java.util.concurrent.LinkedBlockingQueue<Integer> states = new java.util.concurrent.LinkedBlockingQueue<>();
            com.vivo.push.restructure.request.IPushRequestCallback<Integer> cb = new com.vivo.push.restructure.request.IPushRequestCallback<Integer>() {
                @Override public void onSuccess(Integer result) { states.add(result); }
                @Override public void onError(int code) { states.add(code); }
            };
            com.vivo.push.e.d ids = com.vivo.push.e.d.a();
            switch (what) {
                case "guide": com.vivo.push.d.b.a().a(top(), states::add); break;
                case "add": ids.addProfileId(id, cb); break;
                case "delete": ids.deleteProfileId(id, cb); break;
                case "clear": ids.deleteAllProfileIds(cb); break;
                default: throw new IllegalArgumentException("vivo guide|add ID|delete ID|clear");
            }
            System.out.println("[vivo] " + what + (id == null ? "" : " " + id) + " -> " + states.poll(10, java.util.concurrent.TimeUnit.SECONDS));
        }
    }
}
