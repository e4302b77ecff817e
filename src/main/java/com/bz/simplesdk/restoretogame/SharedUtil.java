package com.bz.simplesdk.restoretogame;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps restore state in one private preferences file: restore flag, version code at restore, and
 * launch count.
 */
public class SharedUtil {

    private final SharedPreferences preferences;

    public SharedUtil(Context ctx) {
        preferences = ctx.getSharedPreferences("com.bz.simplesdk.restoretogame", Context.MODE_PRIVATE);
    }

    public void setRestoreFlag(boolean restore_flag) throws Exception {
        // apply() writes to disk asynchronously. Reads in this process see the new value at once.
        preferences.edit().putBoolean("restore_flag", restore_flag).apply();
    }

    public boolean getRestoreFlag() throws Exception {
        return preferences.getBoolean("restore_flag", false);
    }

    public void setVersionCode(int version_code) throws Exception {
        preferences.edit().putInt("version_code", version_code).apply();
    }

    public Integer getVersionCode() throws Exception {
        int version_code = preferences.getInt("version_code", -1);
        // -1 marks "never saved", so a stored version code of -1 also reads back as null.
        if (version_code == -1) {
            return null;
        } else {
            return version_code;
        }
    }

    public void setStartCount(int start_count) throws Exception {
        preferences.edit().putInt("start_count", start_count).apply();
    }

    public Integer getStartCount() throws Exception {
        // Defaults to 0, so the first launch counts as 1 after addStartCount.
        return preferences.getInt("start_count", 0);
    }
}
