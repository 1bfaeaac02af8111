package com.motorola.cmp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.motorola.android.fmradio.FMRadioService;
import com.motorola.cmp.common.CacheUtils;
import com.motorola.cmp.common.SimpleBitmapCache;
import com.motorola.cmp.common.UpdateManager;
import com.motorola.cmp.receiver.HeadsetButtonReceiver;
import com.motorola.cmp.receiver.LyricWidgetProvider;
import com.motorola.cmp.service.PelvaZoDownloader;
import com.motorola.cmp.service.PelvaZoMPD;
import com.motorola.cmp.service.fm.FMControllerService;
import com.motorola.cmp.views.RemoteImageView;
import com.pelvazo.common.cache.BitmapCache;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.media.album.AlbumArtController;
import com.pelvazo.common.view.AbsAlbumView;

import host.stubs.MediaStoreStub;
import host.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves to the test (see ../shared/NOTES.md), for the start
 * command and the tests: {@code @Rule public final Host host = new Host();} in a Robolectric test.
 * Before each test it installs the platform's crash handler, starts the stand-in servers,
 * registers the stand-in media store (its card mounted, its songs playable by the media player) and
 * the phone's FM radio service, gives the phone its identity
 * (a wired headset plugged in, a microphone that hears a tone) and the app its manifest
 * permissions, and takes over the app's services (ShadowHostContextImpl; one that stopped itself is
 * destroyed once nothing is bound). launch() opens the
 * launcher activity as the phone's launcher does; follow(), back() and pump() move on from there.
 */
public class Host implements TestRule {

    private static Application sApp; // the application of the running host, null when none runs
    private static TelephonyManager sPhone; // the one phone every context of the app sees
    private static final Map<ComponentName, Service> sServices = new HashMap<>();
    private static final Map<Intent.FilterComparison, IBinder> sBinders = new HashMap<>();
    private static final Map<ServiceConnection, ComponentName> sConnections = new HashMap<>();
    private static final Map<ServiceConnection, Intent.FilterComparison> sBoundWith = new HashMap<>();
    private static final Set<Intent.FilterComparison> sRebind = new HashSet<>(); // bindings whose onUnbind asked for onRebind
    private static final Set<String> sPhonePackages = new HashSet<>(); // the phone's own apps with stand-in services
    private static int sStartId;
    private static volatile Throwable sCrash;

    private final Deque<ActivityController<? extends Activity>> mTask = new ArrayDeque<>();
    private final Map<Activity, Intent> mAsked = new HashMap<>(); // activities started for a result, by the intent that asked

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
        // and with the static state its classes start with: no status of an earlier run's player,
        // no pictures in the memory caches, no art controllers holding an earlier run's context
        ReflectionHelpers.setStaticField(PelvaZoMPD.class, "mStatus", new MPDStatus());
        ((BitmapCache) ReflectionHelpers.getStaticField(AlbumArtController.class, "sBitmapCache")).clear();
        ReflectionHelpers.setStaticField(AbsAlbumView.class, "sAlbumArtController", null);
        ReflectionHelpers.setStaticField(LyricWidgetProvider.class, "sAlbumArtController", null);
        ReflectionHelpers.setStaticField(RemoteImageView.class, "mCache", new SimpleBitmapCache());
        ReflectionHelpers.setStaticField(HeadsetButtonReceiver.class, "mLastClickTime", 0L);
        ReflectionHelpers.setStaticField(HeadsetButtonReceiver.class, "mDown", false);
        ReflectionHelpers.setStaticField(HeadsetButtonReceiver.class, "mLaunched", false);
        ReflectionHelpers.setStaticField(FMControllerService.class, "sAudioFocusManager", null);
        ReflectionHelpers.setStaticField(UpdateManager.class, "instance", null); // no version check made yet
        // nor pictures cached on its memory card (CacheUtils keeps the card path of the first run's phone)
        File cards = new File(CacheUtils.CACHE_ROOT);
        if (cards.exists()) {
            try (Stream<Path> files = Files.walk(cards.toPath())) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // (RuntimeInit's, as on SDK 35; ShadowKillApplicationHandler ends the "process")
        Class<?> logging = Class.forName("com.android.internal.os.RuntimeInit$LoggingHandler");
        Constructor<?> kill = Class.forName("com.android.internal.os.RuntimeInit$KillApplicationHandler").getConstructor(logging);
        kill.setAccessible(true);
        Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) kill.newInstance(ReflectionHelpers.callConstructor(logging)));
        // the phone's alarm service sends each alarm when it is due by the phone's clock
        ShadowAlarmManager.setAutoSchedule(true);
        StubServer.start();
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        // the phone's memory card, which holds the songs, is mounted
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        sPhone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager phone = shadowOf(sPhone);
        phone.setDeviceId("354712040382917");
        phone.setSubscriberId("310260481526033");
        phone.setSimOperator("310260");
        phone.setSimOperatorName("Carrier");
        phone.setNetworkOperator("310260");
        phone.setNetworkOperatorName("Carrier");
        phone.setSimCountryIso("us");
        phone.setNetworkCountryIso("us");
        // the phone's microphone hears a tone (ShadowMicRecorder records it); a test may set silence
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long mSample;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(mSample++ * 2 * Math.PI * 440 / 8000));
                return size;
            }
        });
        // a wired headset is plugged in, which is also the FM radio's antenna
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)); // the phone keeps this sticky
        // the phone's own FM radio service, which the app binds by its action
        installPhoneService(new ComponentName("com.motorola.android.fmradio", FMRadioService.class.getName()),
                FMRadioService.ACTION);
        // the app targets an SDK before runtime permissions: all it asks for is granted at install
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        sApp = app;
    }

    /** Lets the phone's media player play this data source (a file path or a URL) for that many ms. */
    public static void playable(String source, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Installs a stand-in for a service of the phone's own software, found by its action as on the phone. */
    private static void installPhoneService(ComponentName name, String action) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addServiceIfNotPresent(name);
        shadowOf(pm).addIntentFilterForService(name, new IntentFilter(action));
        sPhonePackages.add(name.getPackageName());
    }

    /** The platform's crash handler ends the app's process: the next pump() fails with the crash. */
    static void crashed(Thread thread, Throwable e) {
        System.err.println("FATAL EXCEPTION: " + thread.getName());
        e.printStackTrace();
        sCrash = e;
    }

    private void stop() {
        // the app's process ends: its services go with it (and their worker threads, the
        // downloader's too, which its service ends only once no job is queued in memory)
        ((java.util.Collection<?>) ReflectionHelpers.getStaticField(PelvaZoDownloader.class, "mJobQueue")).clear();
        for (Service s : sServices.values()) {
            try {
                s.onDestroy();
            } catch (RuntimeException e) {
                // a service torn down in the middle of its work
            }
        }
        sApp = null;
        sPhone = null;
        sPhonePackages.clear();
        sServices.clear();
        sBinders.clear();
        sConnections.clear();
        sBoundWith.clear();
        sRebind.clear();
        sStartId = 0;
        StubServer.stop();
    }

    // ---- services (called by ShadowHostContextImpl) ----

    /** The phone's TelephonyManager, with the identity given at start, or null if no host runs. */
    static TelephonyManager phone() {
        return sPhone;
    }

    /**
     * The service an intent names or whose intent filter matches its action (the app's, or a phone
     * service the host installed), or null if none or no host runs. As on the phone, an intent
     * naming no component or package is refused from target SDK 21 on and resolved below it.
     */
    private static ComponentName resolve(Intent intent) {
        if (sApp == null || sApp != RuntimeEnvironment.getApplication()) return null;
        if (intent.getComponent() == null && intent.getPackage() == null
                && sApp.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            throw new IllegalArgumentException("Service Intent must be explicit: " + intent);
        }
        ResolveInfo r = sApp.getPackageManager().resolveService(intent, 0);
        if (r == null || !(sApp.getPackageName().equals(r.serviceInfo.packageName)
                || sPhonePackages.contains(r.serviceInfo.packageName))) return null;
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

    static boolean bindService(Intent intent, final ServiceConnection conn, String caller) {
        final ComponentName name = resolve(intent);
        if (name == null) return false;
        // as on the phone, another app may bind only a service the app exports
        if (!sApp.getPackageName().equals(caller) && !sApp.getPackageManager().resolveService(intent, 0).serviceInfo.exported) {
            throw new SecurityException("Not allowed to bind to service " + intent);
        }
        final Intent copy = new Intent(intent);
        sConnections.put(conn, name);
        sBoundWith.put(conn, new Intent.FilterComparison(copy));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sConnections.get(conn) != name) return; // unbound before it connected
            Service s = service(name, copy);
            Intent.FilterComparison key = new Intent.FilterComparison(copy);
            if (sRebind.remove(key) && sBinders.containsKey(key)) s.onRebind(copy); // bound again after onUnbind returned true
            if (!sBinders.containsKey(key)) sBinders.put(key, s.onBind(copy)); // once per intent, as the phone does
            conn.onServiceConnected(name, sBinders.get(key));
        });
        return true;
    }

    static boolean unbindService(ServiceConnection conn) {
        if (sApp == null || sConnections.get(conn) == null) return false;
        final ComponentName name = sConnections.remove(conn);
        final Intent.FilterComparison key = sBoundWith.remove(conn);
        if (sBinders.containsKey(key) && !sBoundWith.containsValue(key)) {
            // the last client of that binding left: the phone tells the service
            new Handler(Looper.getMainLooper()).post(() -> {
                Service s = sServices.get(name);
                if (s != null && s.onUnbind(key.getIntent())) sRebind.add(key);
            });
        }
        return true;
    }

    /** Destroys the app's services that stopped themselves and have no connection bound, as the phone does. */
    private static void destroyStopped() {
        for (Map.Entry<ComponentName, Service> e : new HashMap<>(sServices).entrySet()) {
            if (shadowOf(e.getValue()).isStoppedBySelf() && !sConnections.containsValue(e.getKey())) {
                sServices.remove(e.getKey());
                sBinders.keySet().removeIf(k -> e.getKey().equals(k.getIntent().getComponent()));
                e.getValue().onDestroy();
            }
        }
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
        return open(main, null);
    }

    /**
     * Opens the activity the app last asked for with startActivity, if it is one of the app's; else
     * null. One asked for with startActivityForResult hands its result back when it finishes.
     */
    public Activity follow() {
        Intent next = shadowOf(sApp).getNextStartedActivity();
        if (next == null) return null;
        ResolveInfo r = sApp.getPackageManager().resolveActivity(next, 0);
        if (r == null || !sApp.getPackageName().equals(r.activityInfo.packageName)) return null;
        ShadowActivity.IntentForResult asked = current() == null ? null : shadowOf(current()).getNextStartedActivityForResult();
        return open(new Intent(next).setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name)),
                asked != null && asked.requestCode >= 0 && asked.intent.filterEquals(next) ? next : null);
    }

    private Activity open(Intent intent, Intent asked) {
        ActivityController<? extends Activity> below = mTask.peek();
        if (below != null) below.pause();
        try {
            mTask.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (asked != null) mAsked.put(current(), asked);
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

    /** Long-presses the list row showing this text in the window in front, which opens its context menu. */
    public void longPress(String text) {
        View v = current() == null ? null : find(current().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\":\n" + describe());
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                ((AdapterView<?>) row.getParent()).showContextMenuForChild(row);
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

    // ---- the phone's switches ----

    /**
     * Switches airplane mode as the phone's quick settings do, and lets the broadcast arrive. The
     * phone answers Settings.System reads of the setting from Settings.Global; Robolectric keeps
     * the two apart, so both are written.
     */
    public void airplaneMode(boolean on) {
        Settings.Global.putInt(sApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        Settings.System.putInt(sApp.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on ? 1 : 0);
        sApp.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        pump();
    }

    /** Plugs a wired headset in or out, as the phone reports it, and lets the broadcast arrive. */
    public void headset(boolean plugged) {
        ((AudioManager) sApp.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
        sApp.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        pump();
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
            // an embedded activity's finish() goes to its group (Robolectric only marks the child)
            Activity front = current();
            if (front instanceof ActivityGroup && !front.isFinishing()) {
                Activity child = ((ActivityGroup) front).getLocalActivityManager().getCurrentActivity();
                if (child != null && child.isFinishing()) front.finishFromChild(child);
            }
            // one that finished under another is destroyed without coming back, as on the phone
            for (Iterator<ActivityController<? extends Activity>> under = mTask.iterator(); under.hasNext(); ) {
                ActivityController<? extends Activity> c = under.next();
                if (c != mTask.peek() && c.get().isFinishing()) {
                    under.remove();
                    c.destroy();
                }
            }
            // a finished activity is destroyed and the one below comes back
            while (!mTask.isEmpty() && mTask.peek().get().isFinishing()) {
                Activity done = mTask.pop().pause().stop().destroy().get();
                Intent asked = mAsked.remove(done);
                if (mTask.isEmpty()) continue;
                mTask.peek().restart();
                // one started for a result hands its result back before the one below resumes
                if (asked != null) shadowOf(current()).receiveResult(asked, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                mTask.peek().resume();
            }
            destroyStopped();
            if (sCrash != null) throw new AssertionError("the app crashed", sCrash);
        }
    }

    /**
     * Lets the phone run until the condition holds, for up to 20 s of real time (background threads
     * and the stand-in servers keep real time, however busy the machine); fails with what the
     * screen shows if it never does.
     */
    public void waitFor(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); pump(100)) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what + "\n" + describe());
        }
    }

    public void waitFor(BooleanSupplier done) {
        waitFor("never came", done);
    }

    /** Lets the phone run until the window in front (or its dialog) shows this text. */
    public void waitFor(String shown) {
        waitFor("never shown: " + shown, () -> describe().contains(shown));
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
