package com.bz.simplesdk.restoretogame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * Starts the app on Robolectric as a phone's launcher does: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Starts the manifest's MAIN/LAUNCHER activity on a device with an external storage volume. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Adds a mounted external volume so the sdcard saves have a place to land.
        ShadowEnvironment.addExternalDir("sdcard");
        // Gives null when the manifest declares no MAIN/LAUNCHER activity, and the next line then
        // throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start, resume and visible.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the main looper and the restore thread until the activity finishes or about 10 s pass. */
    static void run(Activity activity) throws Exception {
        // At most 100 rounds of 100 ms, so about 10 s.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            // The real sleep gives the restore thread time. idleFor then moves the paused main
            // looper's clock so its delayed messages run.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * This prints what happened rather than asserting it.
     */
    @Test public void launchApp() throws Exception {
        Activity activity = launch();
        run(activity);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
        // The data, obb, internal and sdcard roots; on Robolectric the data and sdcard roots are one folder.
        Stream.of(activity.getExternalCacheDir().getParentFile(), activity.getObbDir(), activity.getFilesDir().getParentFile(),
                Environment.getExternalStorageDirectory()).distinct().forEach(root -> {
            try (Stream<Path> files = Files.walk(root.toPath())) {
                files.filter(Files::isRegularFile).forEach(file -> System.out.println("file: " + file));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
