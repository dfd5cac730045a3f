package com.talrovel.JumboApp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.httpclient.AppConnection;
import com.talrovel.JumboApp.stubserver.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs the backend stand-in on the app's configured port for a test class, and idles the main
 * looper while the app's requests, which run on worker threads, come back.
 */
public abstract class AppTestSupport {
    protected static StubServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Another build on this machine may hold the port for a while: wait for it.
        for (int tries = 0; sServer == null; tries++) {
            try {
                sServer = StubServer.start(StubServer.DEFAULT_PORT);
            } catch (BindException busy) {
                if (tries == 300) throw busy;
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
        sServer = null;
    }

    /**
     * Idles the main looper (drawing the window, so drawer animations end) for at least 1.5 s, and
     * on until no request of the app has been running for half a second, so chains of requests
     * end on a slow machine too.
     */
    protected static void settle(View root) {
        long start = System.currentTimeMillis();
        long lastBusy = start;
        Bitmap bitmap = null;
        for (long now = start; now - start < 1500 || (now - lastBusy < 500 && now - start < 60000);
                now = System.currentTimeMillis()) {
            if (requestsRunning() > 0) lastBusy = now;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (root != null && root.getWidth() > 0) {
                if (bitmap == null) bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
            }
            SystemClock.sleep(20);
        }
    }

    /**
     * Points the remote config stand-in at a new file with these properties, until the test ends.
     */
    protected static File remoteConfig(String properties) throws IOException {
        File file = File.createTempFile("remoteconfig", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), properties.getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
        return file;
    }

    @After
    public void clearRemoteConfig() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
    }

    /** The app's requests that are running now, read from AppConnection's worker pool. */
    private static int requestsRunning() {
        try {
            Field pool = AppConnection.class.getDeclaredField("sExecutor");
            pool.setAccessible(true);
            return ((ThreadPoolExecutor) pool.get(null)).getActiveCount();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity.getWindow().getDecorView());
        return activity;
    }
}
