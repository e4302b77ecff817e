/*
 * Decides which storage access a restore needs and asks for it. The constructor picks the runtime
 * permission set by OS level: the three media-read permissions on Android 13 and above, the legacy
 * read/write pair below that. check and request take the same flag. On Android 11 and above with
 * an sdcard archive, they use all-files access through Environment.isExternalStorageManager and
 * the system settings screen. Otherwise they use runtime permissions under REQUEST_STORAGE_RESULT.
 * The settings screen uses REQUEST_SETTINGS_ACTION so the activity can recheck on return. It is
 * skipped when the app's files path contains a name from a fixed list.
 */
package com.bz.simplesdk.restoretogame;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.util.LinkedList;

public class PermissionsUtil {
    private final Context context;
    /**
     * Package-name fragments that isVirtualEnvironment searches for in the app's files directory
     * path.
     */
    private final LinkedList<String> virtualList = new LinkedList<>();

    public PermissionsUtil(Context context) {
        this.context = context;
        String sw_hz = "com.shanwan.virtual";
        String sw_zs = "com.shanwan.zhushou";
        String hz_hz = "com.upgadata.up7723";
        String hz_zs = "com.upgadata.zhushou";
        String yyb_hz = "com.upgadata.bzvirtual";
        String ssm_hz = "com.sosomod.freegame";
        String ssm_zs = "com.sosomod.zhushou";
        String ssm_zs2 = "com.sosomod.space";
        this.virtualList.add(sw_hz);
        this.virtualList.add(sw_zs);
        this.virtualList.add(hz_hz);
        this.virtualList.add(hz_zs);
        this.virtualList.add(yyb_hz);
        this.virtualList.add(ssm_hz);
        this.virtualList.add(ssm_zs);
        this.virtualList.add(ssm_zs2);

        System.out.println("设备: " + Build.VERSION.SDK_INT);
        System.out.println("项目: " + context.getApplicationInfo().targetSdkVersion);

        // Field initializers run before the constructor body whatever their position in the
        // source, so both permission arrays are already set when one is chosen here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // I: => android 13 及以上
            this.permissions = this.mediaPermissions;
        } else {
            // II: < android 13
            this.permissions = this.readAndWritePermissions;
        }
    }

    boolean isAndroidR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    boolean hasExternalStorageManager() {
        // On Android 11 and above, only all-files access counts. Below that, both legacy
        // permissions must be granted, and the permissions field is not consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            for (String permission : this.readAndWritePermissions) {
                if (ActivityCompat.checkSelfPermission(this.context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }


    public boolean check(boolean has_sdcard_archive) {
        // Both conditions are needed. For example, on Android 12 without an sdcard archive, this
        // falls through to checking READ/WRITE_EXTERNAL_STORAGE at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && has_sdcard_archive) {
            //  I: android 11 以上才支持 Environment.isExternalStorageManager()
            System.out.println("检查额外存储管理权限: " + Environment.isExternalStorageManager());
            if (Environment.isExternalStorageManager()) {
                return true;
            }
            return false;
        } else {
            //  II: 检查动态申请的权限
            for (String permission : this.permissions) {
                int ret = ActivityCompat.checkSelfPermission(this.context, permission);
                System.out.println("检查动态申请权限 : permission = " + permission + " ret = " + ret);
                if (ActivityCompat.checkSelfPermission(this.context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void request(boolean has_sdcard_archive) {
        try {
            // Uses the same branch test as check, so the request made matches the access that
            // check will look for afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && has_sdcard_archive) {
                //  I: 跳转到系统页面
                this.jumpSettingsAction();
            } else { //  II: 跳出 android 动态授权弹窗
                // The result arrives in the activity's onRequestPermissionsResult with this
                // request code.
                ActivityCompat.requestPermissions((Activity) this.context, this.permissions, this.REQUEST_STORAGE_RESULT);
            }
        } catch (Exception e) {
            // A failure is only logged. No prompt appears and no callback follows.
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void jumpSettingsAction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //  跳转到本应用的所有文件访问权限设置页面
            if (this.isVirtualEnvironment()) {
                return;
            }
            // If access is already granted nothing is launched, so onActivityResult is not called.
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.parse("package:" + this.context.getPackageName());
                    intent.setData(uri);
                    ((Activity) this.context).startActivityForResult(intent, this.REQUEST_SETTINGS_ACTION);
                } catch (Exception e) {
                    e.printStackTrace();
                    Intent settingsIntent = new Intent();
                    //  Settings.ACTION_APPLICATION_DETAILS_SETTINGS 应用程序设置界面
                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:" + this.context.getPackageName()));
                    ((Activity) this.context).startActivityForResult(settingsIntent, this.REQUEST_SETTINGS_ACTION);
                }

            }
        }
    }


    /**
     * The activity compares these codes to tell its own permission and settings results from
     * others.
     */
    public int REQUEST_STORAGE_RESULT = 10086;
    public int REQUEST_SETTINGS_ACTION = 10087;
    private final String[] readAndWritePermissions = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    private final String[] mediaPermissions = {
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
    };
    public String[] permissions = null;

    /**
     * Returns true when the files path contains any listed name. It also returns true when reading
     * the path throws, so a failure counts as a virtual environment.
     */
    public boolean isVirtualEnvironment() {
        try {
            String files_path = this.context.getApplicationContext().getFilesDir().getAbsolutePath();
            for (String virtual : this.virtualList) {
                if (files_path.contains(virtual)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
