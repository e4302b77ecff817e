package com.bz.simplesdk.restoretogame;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * 界面工具
 */
public class UIUtil {

    /**
     * 全屏显示: no title bar and a full-screen window. Must run before any content is added.
     */
    public static void fullShow(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Mask and value are both FLAG_FULLSCREEN, so only that flag is set and other window flags
        // stay.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
