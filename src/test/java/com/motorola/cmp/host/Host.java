package com.motorola.cmp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import host.stubs.MediaStoreStub;
import host.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The host's part that Robolectric leaves to the test (see ../shared/NOTES.md), for the start
 * command and the tests: {@code @Rule public final Host host = new Host();} in a Robolectric test.
 * Before each test it installs the platform's crash handler, starts the stand-in servers,
 * registers the stand-in media store, gives the phone its identity and the app its manifest
 * permissions, and takes over the app's services (ShadowHostContextImpl). launch() opens the
 * launcher activity as the phone's launcher does; follow(), back() and pump() move on from there.
 */
public class Host implements TestRule {

    private static Application sApp; // the application of the running host, null when none runs
    private static final Map<ComponentName, Service> sServices = new HashMap<>();
    private static final Map<Intent.FilterComparison, IBinder> sBinders = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> sConnections = new HashMap<>();
    private static int sStartId;
    private static volatile Throwable sCrash;

    private final Deque<ActivityController<? extends Activity>> mTask = new ArrayDeque<>();

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                start();
                try {
                    base.evaluate();
                } finally {
                    stop();
                }
            }
        };
    }

    private void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // each test is a new app process, which starts with the platform's crash handler
        sCrash = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("FATAL EXCEPTION: " + thread.getName());
            e.printStackTrace();
            sCrash = e;
        });
        StubServer.start();
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("354712040382917");
        phone.setSubscriberId("310260481526033");
        phone.setSimOperator("310260");
        phone.setSimOperatorName("Carrier");
        phone.setNetworkOperator("310260");
        phone.setNetworkOperatorName("Carrier");
        phone.setSimCountryIso("us");
        phone.setNetworkCountryIso("us");
        // the app targets an SDK before runtime permissions: all it asks for is granted at install
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        sApp = app;
    }

    private void stop() {
        sApp = null;
        sServices.clear();
        sBinders.clear();
        sConnections.clear();
        sStartId = 0;
        StubServer.stop();
    }

    // ---- services (called by ShadowHostContextImpl) ----

    /** The app's service an intent names, or null if none or no host runs. */
    private static ComponentName resolve(Intent intent) {
        if (sApp == null || sApp != RuntimeEnvironment.getApplication()) return null;
        ResolveInfo r = sApp.getPackageManager().resolveService(intent, 0);
        if (r == null || !sApp.getPackageName().equals(r.serviceInfo.packageName)) return null;
        return new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
    }

    /** The running service, created the first time it is started or bound. */
    private static Service service(ComponentName name, Intent intent) {
        Service s = sServices.get(name);
        if (s == null) {
            try {
                s = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sServices.put(name, s);
            s.onCreate(); // not the controller's create(), which would run the queue inside this task
        }
        return s;
    }

    static ComponentName startService(Intent intent) {
        final ComponentName name = resolve(intent);
        if (name != null) {
            final Intent copy = new Intent(intent);
            new Handler(Looper.getMainLooper()).post(() -> service(name, copy).onStartCommand(copy, 0, ++sStartId));
        }
        return name;
    }

    static boolean bindService(Intent intent, final ServiceConnection conn) {
        final ComponentName name = resolve(intent);
        if (name == null) return false;
        final Intent copy = new Intent(intent);
        sConnections.put(conn, name);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sConnections.get(conn) != name) return; // unbound before it connected
            Service s = service(name, copy);
            Intent.FilterComparison key = new Intent.FilterComparison(copy);
            if (!sBinders.containsKey(key)) sBinders.put(key, s.onBind(copy)); // once per intent, as the phone does
            conn.onServiceConnected(name, sBinders.get(key));
        });
        return true;
    }

    static boolean unbindService(ServiceConnection conn) {
        return sApp != null && sConnections.remove(conn) != null;
    }

    /** The app's running service of that class, or null if it was never started or bound. */
    public <T extends Service> T service(Class<T> cls) {
        return cls.cast(sServices.get(new ComponentName(sApp, cls)));
    }

    /** Whether some connection is bound to the app's service of that class. */
    public boolean isBound(Class<? extends Service> cls) {
        return sConnections.containsValue(new ComponentName(sApp, cls));
    }

    // ---- activities ----

    /** Opens the manifest's launcher activity as the phone's launcher does, and lets it settle. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(sApp.getPackageName());
        ResolveInfo r = sApp.getPackageManager().resolveActivity(main, 0);
        main.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return open(main);
    }

    /** Opens the activity the app last asked for with startActivity, if it is one of the app's; else null. */
    public Activity follow() {
        Intent next = shadowOf(sApp).getNextStartedActivity();
        if (next == null) return null;
        ResolveInfo r = sApp.getPackageManager().resolveActivity(next, 0);
        if (r == null || !sApp.getPackageName().equals(r.activityInfo.packageName)) return null;
        return open(new Intent(next).setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name)));
    }

    private Activity open(Intent intent) {
        ActivityController<? extends Activity> below = mTask.peek();
        if (below != null) below.pause();
        try {
            mTask.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null) below.saveInstanceState(new android.os.Bundle()).stop();
        pump();
        return current();
    }

    /** The activity in front, or null once the app has left. */
    public Activity current() {
        return mTask.isEmpty() ? null : mTask.peek().get();
    }

    /** The dialog shown over the activity in front (or over one it embeds), or null. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing() || current() == null) return null;
        Activity owner = d.getOwnerActivity();
        return owner == null || owner == current() || owner.getParent() == current() ? d : null;
    }

    /** Presses and releases Back on the window in front, as the phone's Back key does. */
    public void back() {
        KeyEvent.Callback target = dialog() != null ? dialog() : current();
        if (target instanceof Dialog) {
            ((Dialog) target).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            ((Dialog) target).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else if (target != null) {
            ((Activity) target).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            ((Activity) target).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        pump();
    }

    /** Taps the shown view with this text in the window in front (a list row by its text too). */
    public void click(String text) {
        View v = dialog() != null ? find(dialog().getWindow().getDecorView(), text) : null;
        if (v == null && current() != null) v = find(current().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\":\n" + describe());
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int pos = list.getPositionForView(row);
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                break;
            }
            if (row.isClickable()) {
                row.performClick();
                break;
            }
        }
        pump();
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the phone run for a moment: about 300 ms of the main looper, with time for background threads. */
    public void pump() {
        pump(300);
    }

    public void pump(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // a finished activity is destroyed and the one below comes back
            while (!mTask.isEmpty() && mTask.peek().get().isFinishing()) {
                mTask.pop().pause().stop().destroy();
                if (!mTask.isEmpty()) mTask.peek().restart().resume();
            }
            if (sCrash != null) throw new AssertionError("the app crashed", sCrash);
        }
    }

    // ---- what the screen shows ----

    /** The texts shown in the window in front and in its dialog, one a line. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        if (current() != null) texts(current().getWindow().getDecorView(), out);
        else out.append("(the app has left)\n");
        if (dialog() != null) {
            out.append("[dialog]\n");
            texts(dialog().getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Writes a PNG of the window in front with its dialog (the test class needs @GraphicsMode(NATIVE)). */
    public void screenshot(File png) throws IOException {
        View window = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        if (dialog() != null) {
            View d = dialog().getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((window.getWidth() - d.getWidth()) / 2f, (window.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
