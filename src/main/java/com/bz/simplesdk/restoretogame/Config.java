/*
 * Constants shared by the restore classes. They include the asset path segments that CommonUtil
 * joins into archive prefixes, user-facing tip texts, keys for stored values, and the names of the
 * manifest meta-data entries that control the start class, start count and version comparison.
 */
package com.bz.simplesdk.restoretogame;

/**
 * 配置常量
 */
public class Config {
    public static final String dirRootName = "assets";
    public static final String dirMainName = "RestoreToGame";
    public static final String dirBinName = "bin";

    public static final String fileSharedName = "com.bz.simplesdk.restoretogame";
    /**
     * These four subdirectory names follow assets/RestoreToGame/ and act as archive prefixes. None
     * is a prefix of another, so each archive entry falls under exactly one.
     */
    public static final String dirExternalDataName = "external_data";
    public static final String dirExternalObbName = "external_obb";
    public static final String dirInternalName = "internal";
    public static final String dirSdCardName = "sdcard";
    public static final String fileBackgroundName = "background.png";
    public static final String failedText = "游戏存档恢复失败 !!!";
    public static final String successText = "游戏存档恢复成功 !!!";
    public static final String permissionTipsText = "请授予存储管理权限才能正常玩游戏~";
    public static final String keyStartCount = "start_count";
    public static final String keyRestoreFlag = "restore_flag";


    public static final String keyVersionCode = "version_code";
    /**
     * These must match the android:name of the manifest's meta-data entries exactly, since
     * CommonUtil looks them up by these strings.
     */
    public static final String meta_data_name_enable_version_compare =
            "com.bz.simplesdk.restoretogame.enable_version_compare";
    public static final String meta_data_name_target_start_count =
            "com.bz.simplesdk.restoretogame.target_start_count";
    public static final String meta_data_name_source_start_class =
            "com.bz.simplesdk.restoretogame.source_start_class";

}
