/*
 * Checks which packed saves CommonUtil reports by writing a throwaway zip and making it the app's
 * APK through a ContextWrapper whose package resource path points at it. Each case packs entries
 * under assets/RestoreToGame/ and compares the five answers, in the order data, obb, internal,
 * sdcard, any. The cases show that an entry counts for the folder it sits in, that a bin entry
 * counts for none, and that the any-save answer is true when at least one of the four is.
 */
package com.bz.simplesdk.restoretogame;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    /**
     * The rule gives each test a fresh directory and deletes it afterwards, so no fake APK
     * outlives its test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The data, obb, internal, sdcard and any-save answers for an APK packing these entries. */
    private List<Boolean> answers(String... entries) throws Exception {
        // Each call gets its own empty file, which the zip stream then fills.
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : entries) {
                // The entries carry no bytes, since the checks here depend only on entry names.
                zip.putNextEntry(new ZipEntry("assets/RestoreToGame/" + entry));
                zip.closeEntry();
            }
        }
        // Only the package resource path is overridden, so this zip is read as the APK while
        // everything else comes from the Robolectric application.
        CommonUtil commonUtil = new CommonUtil(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public String getPackageResourcePath() {
                return apk.getPath();
            }
        });
        // This order is the one the expected lists below are written in.
        return Arrays.asList(commonUtil.hasExternalDataArchive(), commonUtil.hasExternalObbArchive(),
                commonUtil.hasInternalArchive(), commonUtil.hasSdCardArchive(), commonUtil.hasUserArchive());
    }

    @Test public void archiveChecksAnswerTrueForTheFoldersHoldingASave() throws Exception {
        // Internal and sdcard saves turn on those two answers and the any-save answer, while the
        // bin image adds nothing.
        assertEquals(Arrays.asList(false, false, true, true, true),
                answers("bin/background.png", "internal/files/save.txt", "sdcard/Documents/save.txt"));
        // The two external folders turn on only the data and obb answers.
        assertEquals(Arrays.asList(true, true, false, false, true),
                answers("external_data/files/save.txt", "external_obb/saves/save.txt"));
        // A bare folder entry is no save.
        assertEquals(Arrays.asList(false, false, false, false, false), answers("bin/background.png", "internal"));
    }
}
