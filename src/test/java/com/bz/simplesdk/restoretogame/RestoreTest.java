/*
 * Runs the restore flow end to end on Robolectric and checks its visible results. Launch.launch
 * opens the launcher activity, and Launch.run drives the main looper and the restore thread. The
 * tests then compare each packed save with the file written on the device, along with the toast,
 * the activity started and the stored flags. Between them they cover the start-count and version
 * rules, the all-files access and media permission paths, the static entry point and a write that
 * fails. Every test finishes by deleting the restored files, so a later test never finds an
 * earlier test's output.
 */
package com.bz.simplesdk.restoretogame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    /**
     * The class name the restore activity is expected to start when it finishes.
     */
    private static final String GAME = "com.unity3d.player.UnityPlayerActivity";
    /**
     * Asset paths below Config.dirMainName. The first folder name picks the device root, and
     * places() lists their targets in the same order.
     */
    private static final String[] SAVES = {"internal/files/save.txt", "external_data/files/save.txt",
            "external_obb/saves/save.txt", "sdcard/Documents/save.txt"};

    /** Where each of SAVES lands on the device. */
    private static File[] places(Context context) {
        // The parent of the files dir is the internal data root, the parent of the external cache
        // dir is the external data root, and the obb dir and external storage root are used as
        // they are. The rest of each asset path is kept below its root.
        return new File[]{new File(context.getFilesDir().getParentFile(), "files/save.txt"),
                new File(context.getExternalCacheDir().getParentFile(), "files/save.txt"),
                new File(context.getObbDir(), "saves/save.txt"),
                new File(Environment.getExternalStorageDirectory(), "Documents/save.txt")};
    }

    /** Robolectric keeps the obb folder of a class's first test for the tests after it. */
    @After public void removeSaves() {
        // Delete results are ignored, so a save that was never written does no harm.
        for (File place : places(RuntimeEnvironment.getApplication())) {
            place.delete();
        }
    }

    /** Each packed save stands in its place with the same bytes, or none does. */
    private static void assertRestored(Context context, boolean restored) throws Exception {
        File[] places = places(context);
        for (int i = 0; i < SAVES.length; i++) {
            if (restored) {
                // The packed asset is reread here so that the byte comparison needs no copy of the
                // expected content.
                try (InputStream packed = context.getAssets().open(Config.dirMainName + "/" + SAVES[i])) {
                    // The asset path is the message, which names the save that differs.
                    assertArrayEquals(SAVES[i], packed.readAllBytes(), Files.readAllBytes(places[i].toPath()));
                }
            } else {
                assertFalse(SAVES[i], places[i].exists());
            }
        }
    }

    /** After the 50 ms an early exit waits, the game has started and nothing was restored. */
    private static void assertGameStartedAtOnce(Activity activity) throws Exception {
        // Before the assertions the looper is advanced 50 ms, which lets a delayed game start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertGameStarted(activity);
        assertRestored(activity, false);
    }

    private static Intent assertSettingsPageOpened(Activity activity) {
        // The intent is returned so that a test can hand it back through receiveResult as the
        // page's answer.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        return settings;
    }

    private static void allFilesAccess(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        // All-files access is decided by an app-op mode, so granting or refusing it means setting
        // that mode for the app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private static void assertGameStarted(Activity activity) {
        // The restore activity must finish as well as start the game.
        assertTrue(activity.isFinishing());
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void firstLaunchRestoresSavesAndStartsGame() throws Exception {
        Activity activity = Launch.launch();
        Launch.run(activity);
        assertRestored(activity, true);
        // The toast must be the success text, not the failure one.
        assertEquals(Config.successText, ShadowToast.getTextOfLatestToast());
        assertGameStarted(activity);
    }

    @Test public void launchesBeforeTheTargetCountOrAfterTheRestoreStartTheGameAtOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Setting the target start count to 2 means the first launch is counted but restores
        // nothing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putInt(Config.meta_data_name_target_start_count, 2);
        // Launch 1 is below the target of 2, so the game starts at once.
        assertGameStartedAtOnce(Launch.launch());
        // Launch 2 reaches the target and restores.
        Launch.run(Launch.launch());
        assertRestored(app, true);
        removeSaves();
        // Launch 3 comes after the restore. It starts the game at once and writes nothing back,
        // even though the saves were deleted.
        assertGameStartedAtOnce(Launch.launch());
    }

    @Test public void anUpgradeRestoresAgain() throws Exception {
        SharedUtil sharedUtil = new SharedUtil(RuntimeEnvironment.getApplication());
        // A set restore flag together with a stored version code of 0 looks like a restore done by
        // an older version.
        sharedUtil.setRestoreFlag(true);
        sharedUtil.setVersionCode(0);
        Activity activity = Launch.launch();
        Launch.run(activity);
        assertRestored(activity, true);
        // The restore records the running version code, 1 on Robolectric, which makes the next
        // launch see no upgrade.
        assertEquals(Integer.valueOf(1), sharedUtil.getVersionCode());
        assertGameStarted(activity);
    }

    @Test public void refusedAllFilesAccessOpensItsSettingsPageUntilGranted() throws Exception {
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        Activity activity = Launch.launch();
        Intent settings = assertSettingsPageOpened(activity);
        assertRestored(activity, false);
        // Robolectric's settings page always answers canceled, and the page is opened again while
        // access is still refused, with the tips toast.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Config.permissionTipsText, ShadowToast.getTextOfLatestToast());
        settings = assertSettingsPageOpened(activity);
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // This answer is still canceled, yet the restore goes ahead, so the app-op mode and not
        // the result code decides.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Launch.run(activity);
        assertRestored(activity, true);
        assertGameStarted(activity);
    }

    @Test public void deniedPermissionsAreAskedAgainAndAllGrantedRestores() throws Exception {
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        Activity activity = Launch.launch();
        assertSettingsPageOpened(activity);
        PermissionsUtil permissionsUtil = new PermissionsUtil(activity);
        assertFalse(permissionsUtil.check(false));
        // With false, request asks for the three media read permissions under the request code
        // checked below.
        permissionsUtil.request(false);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permissionsUtil.REQUEST_STORAGE_RESULT, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO}, asked.requestedPermissions);
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so one of the three is refused
        // here.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1, 0});
        // Asked again, as the packed sdcard saves need: on the all-files access page.
        assertSettingsPageOpened(activity);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        assertTrue(permissionsUtil.check(false));
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // The same callback now reports all three granted, with all-files access also allowed, and
        // the restore runs.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        Launch.run(activity);
        assertRestored(activity, true);
        assertGameStarted(activity);
    }

    @Test public void staticRestoreRestoresOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // staticRestore skips Launch.launch, so the external volume has to be added here.
        ShadowEnvironment.addExternalDir("sdcard");
        RestoreUtil.staticRestore(app);
        assertRestored(app, true);
        assertEquals(Config.successText, ShadowToast.getTextOfLatestToast());
        removeSaves();
        RestoreUtil.staticRestore(app);
        assertRestored(app, false);
        // A single toast shows that the second call neither restored nor reported anything.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void aSaveThatCannotBeWrittenFailsTheRestore() throws Exception {
        // A plain file stands where the sdcard save's folder must be made.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Documents").createNewFile());
        Activity activity = Launch.launch();
        Launch.run(activity);
        assertEquals(Config.failedText, ShadowToast.getTextOfLatestToast());
        // A failed restore leaves the flag unset.
        assertFalse(new SharedUtil(activity).getRestoreFlag());
        // The progress shown for the saves before it is closed, and the game starts.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertGameStarted(activity);
    }
}
