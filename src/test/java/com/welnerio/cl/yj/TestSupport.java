/*
 * Helpers shared by the Robolectric tests. startBackend launches the backend as a child java
 * process once per JVM and returns when it prints READY. idleMainUntil drives the paused main
 * looper while polling a condition, and resetSettings unbinds SettingHelper's cached preferences.
 * GeocoderShadow supplies fixed lookup results, and assertLocalStorage checks a WebView bridge's
 * save, open and remove calls through the javascript URLs it loads.
 */
package com.welnerio.cl.yj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.webkit.WebView;

import com.welnerio.cl.yj.util.SettingHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Shared test helpers: the backend stand-in as a child process, and waiting under the paused looper. */
public final class TestSupport {
    /** Key of the running stand-in in the system properties: each Robolectric sandbox (another SDK or
     *  GraphicsMode) loads this class again, so a static field would start it twice. */
    private static final String BACKEND = "yj.backend.process";

    /**
     * Not instantiable; every member is static.
     */
    private TestSupport() {
    }

    /** Starts stubs/backend/Backend.java once per JVM; it exits when its stdin closes with the JVM. */
    public static synchronized void startBackend() throws Exception {
        // The Process is kept in the JVM-wide properties, which every sandbox's copy of this class
        // sees.
        Object running = System.getProperties().get(BACKEND);
        // A process that has died is replaced by a new start.
        if (running instanceof Process && ((Process) running).isAlive()) {
            return;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the source file directly with the java launcher; stderr is merged into stdout so
        // one reader sees both.
        Process backend = new ProcessBuilder(java, "stubs/backend/Backend.java", "--until-eof")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream(), StandardCharsets.UTF_8));
        // Lines before READY are echoed; if the output ends first, the loop falls through to the
        // exception.
        for (String line; (line = out.readLine()) != null; ) {
            if (line.contains("READY")) {
                System.getProperties().put(BACKEND, backend);
                // After READY a daemon thread keeps reading the rest of the output, so the child
                // never blocks on a full pipe and the reader does not keep the JVM alive.
                Thread drain = new Thread(() -> {
                    try {
                        for (String l; (l = out.readLine()) != null; ) {
                            System.out.println("[backend] " + l);
                        }
                    } catch (Exception ignored) {
                    }
                });
                drain.setDaemon(true);
                drain.start();
                return;
            }
            System.out.println("[backend] " + line);
        }
        throw new IllegalStateException("backend stand-in did not start");
    }

    /** Runs the main looper until cond holds (10 s at most). */
    public static void idleMainUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            // Fails once 10 s pass without the condition; the condition is checked before each
            // idle, so one already true returns at once.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to post their results.
            Thread.sleep(10);
        }
    }

    /**
     * Geocoder answers for @Config(shadows = ...): the app makes a new Geocoder for each lookup, so
     * ShadowGeocoder's per-instance setFromLocation cannot reach it; every Geocoder returns these.
     */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Shared and mutable: tests fill it before a lookup, and every Geocoder returns this same
         * list whatever the coordinates or maxResults.
         */
        public static List<Address> addresses = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    /**
     * Drops SettingHelper's cached preferences and editor, which stay bound to the first test's
     * Application otherwise; the next call binds them to this test's.
     */
    public static void resetSettings() throws Exception {
        // Both static fields are set to null by reflection; a renamed field makes getDeclaredField
        // throw and fails the test.
        for (String name : new String[] {"editor", "sharedPreferences"}) {
            Field field = SettingHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * The pages' local storage through a container's bridge: save, open and remove name.txt in App's
     * storage dir, and a name leading out of that dir refused by all three.
     */
    public static void assertLocalStorage(WebView web, BiConsumer<String, String> lsave, Consumer<String> lopen,
                                          Consumer<String> lrm) throws Exception {
        // A bridge call may post its callback, so the looper is idled before the last loaded URL
        // is read.
        Supplier<String> loaded = () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(web).getLastLoadedUrl();
        };
        // Example: the name memo is expected as memo.txt in App's storage dir.
        File saved = new File(App.getAppStorageDir(), "memo.txt");
        lsave.accept("memo", "hello");
        assertEquals("javascript:webx.lsave_callback('保存成功')", loaded.get());
        assertEquals("hello", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        lopen.accept("memo");
        assertEquals("javascript:webx.lopen_callback('hello')", loaded.get());
        lrm.accept("memo");
        assertEquals("javascript:webx.lrm_callback('删除成功')", loaded.get());
        assertFalse(saved.exists());
        // Opening after removal must give an empty callback argument.
        lopen.accept("memo");
        assertEquals("javascript:webx.lopen_callback('')", loaded.get());

        // outside.txt sits in the storage dir's parent, which the name ../outside would reach.
        File outside = new File(new File(App.getAppStorageDir()).getParentFile(), "outside.txt");
        Files.write(outside.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        lsave.accept("../outside", "x");
        assertEquals("javascript:webx.lsave_callback('保存失败')", loaded.get());
        lopen.accept("../outside");
        assertEquals("javascript:webx.lopen_callback('')", loaded.get());
        lrm.accept("../outside");
        assertEquals("javascript:webx.lrm_callback('删除失败，可能内容已不存在！')", loaded.get());
        // The outside file keeps its content, so the refused save wrote nothing there.
        assertEquals("secret", new String(Files.readAllBytes(outside.toPath()), StandardCharsets.UTF_8));
    }
}
