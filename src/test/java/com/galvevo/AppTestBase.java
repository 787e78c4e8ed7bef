package com.galvevo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvevo.activity.HomeActivity;
import com.galvevo.service.DownloadService;
import com.galvevo.service.PreferencesService;
import com.galvevo.stub.StubServer;
import com.galvevo.util.Constants;
import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Starts the stand-in server once, plays the host's part (permissions, device id, media), and runs screens.
 * Conscrypt stays off: installed first, it breaks the JDK's TLS, which the app's HTTP clients and the server use.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @Before
    public void hostPart() {
        server.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each test has its own external storage folder, so the photo provider reads its roots anew.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, moving its clock on, until the condition holds (the network answers on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The app as its launcher icon starts it (screens that earlier ones started are left behind). */
    protected static Activity startApp() {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            continue;
        }
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Waits until the screen starts another one (permission requests aside), checks which, and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            return next[0] != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction());
        });
        assertNotNull(next[0].toString(), next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return launch(next[0]);
    }

    /** A stored session, as a log-in leaves it; replies still on their way to earlier screens land first. */
    protected static void session(String username) {
        long quiet = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > quiet);
        StubServer.User u = server.user(username);
        new PreferencesService(app()).save(server.login(username), "860000000000001", u.school, u.type, u.phone, "");
        app().getSharedPreferences("com.muco.firstTimeLogin", Context.MODE_PRIVATE).edit().putBoolean("hasFinish", true).commit();
        app().getSharedPreferences("com.muco.firstTime", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
    }

    /** Home, reached from the start with the user's stored session. */
    protected static HomeActivity home(String username) {
        session(username);
        return next(startApp(), HomeActivity.class);
    }

    /**
     * The system's part for downloads: storage granted with room, FileDownloader's own service bound in this process
     * (once: FileDownloader keeps its connection across tests; callbacks one by one, as batches queued when a test
     * ends would be lost with its looper), no downloads running and no files of earlier tests.
     */
    protected static void downloadHost() throws IOException {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = new File(Constants.FILE_PATH).getParentFile();
        ShadowStatFs.registerStats(root, 100000, 100000, 100000);
        FileDownloader.setGlobalPost2UIInterval(0);
        if (FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().pauseAll();
            waitFor(FileDownloadServiceProxy.getImpl()::isIdle);
        } else {
            Class<FileDownloadService.SeparateProcessService> c = FileDownloadService.SeparateProcessService.class;
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), c), Robolectric.buildService(c).create().get().onBind(null));
        }
        DownloadService.downloadServiceCount = 0;
        if (root.exists()) {
            try (Stream<Path> files = Files.walk(root.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** The texts the screen shows. */
    protected static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString().trim();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
