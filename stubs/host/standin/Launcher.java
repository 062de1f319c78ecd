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
            cmd.add("-cp");
            ClassLoader loader = Launcher.class.getClassLoader(); // under mvn exec:java the project's class path is this loader's
            cmd.add(loader instanceof URLClassLoader ? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(URI.create(u.toString())).getPath())
                    .collect(Collectors.joining(File.pathSeparator)) : System.getProperty("java.class.path"));
            cmd.add(Launcher.class.getName());
            System.exit(new ProcessBuilder(cmd).inheritIO().start().waitFor());
        }
        Broker broker = new Broker().start();
        int failures = JUnitCore.runClasses(Session.class).getFailureCount();
        broker.stop();
        System.exit(failures);
    }

    /** The run itself, inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        final List<ActivityController<?>> stack = new ArrayList<>();
        final List<Intent> callers = new ArrayList<>();
        Toast lastToast;
        Dialog lastDialog;

        @Test
        public void run() throws Exception {
            Servers servers = Servers.start(443, SEED);
            Camera camera = Camera.start(new Broker().uri(), SEED);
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
                case "tap": find(c[1]).performClick(); break;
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
                default: System.out.println("! commands: screen, tap ID, type ID TEXT, check ID, span ID N, back, wait MS, shot FILE.png, grant, deny, js METHOD ARG, qr FILE, put BUCKET KEY");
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
            if (!stack.isEmpty()) top().getWindow(); // the caller stays below
            stack.add(c);
            callers.add(requestCode >= 0 ? intent : null);
            System.out.println("[launcher] started " + intent.getComponent().getShortClassName());
            c.setup();
        }

        /** Runs the main looper, starts what the app started, closes what it finished, shows new toasts and dialogs. */
        void settle() {
            for (int round = 0; round < 20; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                boolean changed = false;
                org.robolectric.shadows.ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
                if (next != null) {
                    shadowOf(top()).getNextStartedActivity();
                    launch(next.intent, next.requestCode);
                    changed = true;
                }
                for (int i = stack.size() - 1; i >= 0; i--) {
                    ActivityController<?> c = stack.get(i);
                    if (c.get().isFinishing()) {
                        Activity a = c.get();
                        Intent call = callers.get(i);
                        stack.remove(i);
                        callers.remove(i);
                        c.pause().stop().destroy();
                        System.out.println("[launcher] finished " + a.getComponentName().getShortClassName());
                        if (call != null && i > 0) {
                            shadowOf(stack.get(i - 1).get()).receiveResult(call, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                        }
                        if (i == stack.size() && !stack.isEmpty()) {
                            ActivityController<?> below = stack.get(stack.size() - 1);
                            below.restart().resume();
                        }
                        changed = true;
                    }
                }
                if (!changed) break;
            }
            Toast t = ShadowToast.getLatestToast();
            if (t != null && t != lastToast) {
                lastToast = t;
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            if (stack.isEmpty()) System.out.println("[launcher] no screen left");
        }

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
            View v = root(top).findViewById(id);
            if (v == null) v = top.getWindow().getDecorView().findViewById(id);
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
            dump(top.getWindow().getDecorView(), 1);
        }

        void dump(View v, int depth) {
            if (!v.isShown()) return;
            String name = v.getId() > 0 ? entryName(v) : null;
            String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : null;
            if (name != null || (text != null && !text.isEmpty())) {
                StringBuilder s = new StringBuilder("  ".repeat(depth)).append(name == null ? "-" : name).append(' ').append(v.getClass().getSimpleName());
                if (text != null && !text.isEmpty()) s.append(" \"").append(text.length() > 80 ? text.substring(0, 80) + "…" : text).append('"');
                if (!v.isEnabled()) s.append(" disabled");
                if (v instanceof Checkable && ((Checkable) v).isChecked()) s.append(" checked");
                if (v.isSelected()) s.append(" selected");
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

        /** The phone's permission prompt: grants or denies what the top screen last asked for. */
        void answerPermissions(Activity top, boolean grant) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(top).getLastRequestedPermission();
            if (r == null) throw new IllegalStateException("no permission request");
            int[] results = new int[r.requestedPermissions.length];
            if (grant) shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
            else java.util.Arrays.fill(results, -1);
            top.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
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
    }
}
