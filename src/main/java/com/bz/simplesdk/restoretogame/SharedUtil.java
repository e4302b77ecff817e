/*
 * Wraps one private preferences file, named by Config.fileSharedName, that holds the restore
 * finished flag, the version code saved at finish and the launch count. Writes use apply(), so the
 * in-memory value changes at once and the disk write happens in the background.
 */
package com.bz.simplesdk.restoretogame;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedUtil {

    private final SharedPreferences preferences;

    public SharedUtil(Context ctx) {
        preferences = ctx.getSharedPreferences(Config.fileSharedName, Context.MODE_PRIVATE);
    }

    public void setRestoreFlag(boolean restore_flag) throws Exception {
        preferences.edit().putBoolean(Config.keyRestoreFlag, restore_flag).apply();
    }

    public boolean getRestoreFlag() throws Exception {
        return preferences.getBoolean(Config.keyRestoreFlag, false);
    }

    public void setVersionCode(int version_code) throws Exception {
        preferences.edit().putInt(Config.keyVersionCode, version_code).apply();
    }

    public Integer getVersionCode() throws Exception {
        int version_code = preferences.getInt(Config.keyVersionCode, -1);
        // -1 is the default for a missing key, so a stored -1 also reads as null.
        if (version_code == -1) {
            return null;
        } else {
            return version_code;
        }
    }

    public void setStartCount(int start_count) throws Exception {
        preferences.edit().putInt(Config.keyStartCount, start_count).apply();
    }

    public Integer getStartCount() throws Exception {
        // Defaults to 0 when no count has been stored yet.
        return preferences.getInt(Config.keyStartCount, 0);
    }
}
