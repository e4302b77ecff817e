package com.bz.simplesdk.restoretogame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    private static final String GAME = "com.unity3d.player.UnityPlayerActivity";
    private static final String[] SAVES = {"internal/files/save.txt", "external_data/files/save.txt",
            "external_obb/saves/save.txt", "sdcard/Documents/save.txt"};

    /** Where each of SAVES lands on the device. */
    private static File[] places(Context context) {
        return new File[]{new File(context.getFilesDir().getParentFile(), "files/save.txt"),
                new File(context.getExternalCacheDir().getParentFile(), "files/save.txt"),
                new File(context.getObbDir(), "saves/save.txt"),
                new File(Environment.getExternalStorageDirectory(), "Documents/save.txt")};
    }

    /** Each packed save stands in its place with the same bytes, or none does. */
    private static void assertRestored(Context context, boolean restored) throws Exception {
        File[] places = places(context);
        for (int i = 0; i < SAVES.length; i++) {
            if (restored) {
                try (InputStream packed = context.getAssets().open(Config.dirMainName + "/" + SAVES[i])) {
                    assertArrayEquals(SAVES[i], packed.readAllBytes(), Files.readAllBytes(places[i].toPath()));
                }
            } else {
                assertFalse(SAVES[i], places[i].exists());
            }
        }
    }

    private static void assertGameStarted(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void firstLaunchRestoresSavesAndStartsGame() throws Exception {
        Activity activity = Launch.launch();
        Launch.run(activity);
        assertRestored(activity, true);
        assertEquals(Config.successText, ShadowToast.getTextOfLatestToast());
        assertGameStarted(activity);
    }
}
