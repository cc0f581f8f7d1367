package com.syratix.raadalkurdy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part for running the app under Robolectric, which records service starts and binds
 * but runs none. It creates each service the app starts or binds, hands bound clients the
 * service's own binder, delivers start intents to onStartCommand, mounts external storage,
 * reports a connected network, tells MediaPlayer the length of the WAV data it is given (as a
 * decoder would; a source that cannot be read fails with MEDIA_ERROR_IO as it starts), runs the main looper and
 * its clock, moves between the app's screens, and keeps the stand-in feed server running.
 */
final class Device {
    static final File FEED = new File("stubs/feed");
    static FeedServer server;

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    Device() {
        if (server == null) {
            try {
                server = new FeedServer(FEED);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        server.setFolder(FEED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowMediaPlayer.setMediaInfoProvider(Device::decode);
        // The screens bind these two with these actions; the binder a client gets is the
        // service's own.
        bindable(AudioService.class, "com.syratix.raadalkurdy.audio.action.START",
                "com.syratix.raadalkurdy.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.syratix.raadalkurdy.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls, new Intent(app, cls));
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    private Service service(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        return controller.get();
    }

    /** Delivers the recorded service starts and destroys IntentServices that finished their work. */
    private boolean deliverStarts() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            delivered = true;
            Class<? extends Service> cls = serviceClass(intent);
            int startId = lastStartIds.merge(cls, 1, Integer::sum);
            service(cls, intent).onStartCommand(intent, 0, startId);
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            Service service = entry.getValue().get();
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == lastStartIds.getOrDefault(entry.getKey(), 0)) {
                services.remove(entry.getKey());
                entry.getValue().destroy();
            }
        }
        return delivered;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and the service starts until nothing is left to do now. */
    void run() {
        for (int i = 0; i < 200; i++) {
            boolean delivered = deliverStarts();
            shadowOf(Looper.getMainLooper()).idle();
            if (!delivered && shadowApp.peekNextStartedService() == null)
                return;
        }
    }

    /** Lets time pass (the main looper's clock and real time for worker threads) until cond holds. */
    void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            run();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The launcher's tap: opens the screen and lets it settle. */
    <T extends Activity> T open(Class<T> cls) {
        return open(Robolectric.buildActivity(cls, new Intent(app, cls)));
    }

    private <T extends Activity> T open(ActivityController<T> controller) {
        if (!screens.isEmpty())
            top().pause().stop();
        screens.add(controller);
        controller.setup();
        run();
        return controller.get();
    }

    private ActivityController<? extends Activity> top() {
        return screens.get(screens.size() - 1);
    }

    /**
     * Follows what the top screen did: opens the activity it started, and closes it when it
     * finished. FLAG_ACTIVITY_CLEAR_TOP (the app sets no FLAG_ACTIVITY_SINGLE_TOP) first closes an
     * instance already open and those above it, so the screen is created again.
     */
    Activity follow() {
        Activity current = top().get();
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next != null) {
            for (int i = 0; i < screens.size(); i++) {
                if (screens.get(i).get().getClass().getName().equals(next.getComponent().getClassName())
                        && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    while (screens.size() > i)
                        close();
                    break;
                }
            }
            try {
                return open(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (current.isFinishing()) {
            close();
            top().restart().resume();
            run();
        }
        return top().get();
    }

    private void close() {
        ActivityController<? extends Activity> controller = screens.remove(screens.size() - 1);
        controller.pause().stop().destroy();
    }

    /** Closes every screen and ends every service, as when the app's process goes away. */
    void shutdown() {
        while (!screens.isEmpty())
            close();
        run();
        // Work a worker thread still does would reach the next test's app; it gets a while to end.
        long end = System.currentTimeMillis() + 10000;
        while (services.keySet().stream().anyMatch(IntentService.class::isAssignableFrom)
                && (System.currentTimeMillis() < end)) {
            run();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Ending a service may start another (the cache service saves), which then ends too.
        do {
            List<ServiceController<? extends Service>> running = new ArrayList<>(services.values());
            services.clear();
            for (ServiceController<? extends Service> controller : running)
                controller.destroy();
            run();
        } while (!services.isEmpty());
        // A new process starts with the app's statics unset.
        reset(AudioCacheService.class, "cacheMaps");
        reset(Podcast22290_PlaylistManager.class, "mCurrentPlaylist");
    }

    private static void reset(Class<?> cls, String field) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The toolbar's title and each row's text, a line each. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        text.append(toolbar.getTitle()).append('\n');
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            List<String> parts = new ArrayList<>();
            texts(recycler.getChildAt(i), parts);
            text.append(String.join(" | ", parts)).append('\n');
        }
        return text.toString();
    }

    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** A picture of the screen, as PNG. */
    static void picture(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static MediaInfo decode(DataSource dataSource) {
        byte[] data = read(source(dataSource));
        if (data == null || data.length < 44) {
            MediaInfo failing = new MediaInfo(1000, 0);
            // ShadowMediaPlayer fires only events past the position it starts at.
            failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return failing;
        }
        int byteRate = littleEndianInt(data, 28);
        int dataSize = littleEndianInt(data, 40);
        return new MediaInfo((int) (dataSize * 1000L / byteRate), 10);
    }

    private static int littleEndianInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
    }

    private static String source(DataSource dataSource) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(dataSource);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(String source) {
        try {
            if (source.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                if (connection.getResponseCode() != 200)
                    return null;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toByteArray();
                }
            }
            File file = new File(source);
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
