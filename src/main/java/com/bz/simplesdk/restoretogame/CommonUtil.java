/*
 * Finds the save archives packed inside the app's own APK and reads the launch settings from the
 * manifest meta-data. All the has*Archive checks share one list of APK entry names. The first call
 * fills it by scanning the zip at the package resource path, and later calls reuse it. Entry paths
 * are built from Config as assets/RestoreToGame/<subdir>. An entry counts as an archive when its
 * name starts with one of four such prefixes. The meta-data getters and startActivity are used to
 * hand control to the configured launch activity.
 */
package com.bz.simplesdk.restoretogame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 通用类
 */
public class CommonUtil {

    private final Context context;
    /**
     * Null means not scanned yet. After the first check it holds the scan result, which stays an
     * empty list if the scan failed, so a failed scan is not retried.
     */
    private LinkedList<String> userArchives = null;

    public CommonUtil(Context context) {
        this.context = context;
    }


    /**
     * 是否有外部数据存档
     *
     * @return boolean
     */
    public boolean hasExternalDataArchive() {
        if (this.userArchives == null) {
            this.userArchives = this.findUserArchives();
        }
        for (String userArchive : this.userArchives) {
            // The prefix is built again on each pass, for example
            // "assets/RestoreToGame/external_data" when File.separator is "/", which is what zip
            // entry names use.
            if (userArchive.startsWith(getDirSelfExternalData())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否有外部obb存档
     *
     * @return boolean
     */
    public boolean hasExternalObbArchive() {
        if (this.userArchives == null) {
            this.userArchives = this.findUserArchives();
        }
        for (String userArchive : this.userArchives) {
            if (userArchive.startsWith(getDirSelfExternalObb())) {
                return true;
            }
        }
        return false;
    }
    public boolean hasInternalArchive() {
        if (this.userArchives == null) {
            this.userArchives = this.findUserArchives();
        }
        for (String userArchive : this.userArchives) {
            if (userArchive.startsWith(getDirSelfInternal())) {
                return true;
            }
        }
        return false;
    }
    public boolean hasSdCardArchive() {
        if (this.userArchives == null) {
            this.userArchives = this.findUserArchives();
        }
        for (String userArchive : this.userArchives) {
            if (userArchive.startsWith(getDirSelfSdCard())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 是否有用户存档
     *
     * @return boolean
     */
    public boolean hasUserArchive() {
        if (this.userArchives == null) {
            this.userArchives = this.findUserArchives();
        }
        // True when at least one entry was found under any of the four prefixes.
        return !this.userArchives.isEmpty();
    }

    /**
     * 查找用户存档文件列表名字
     *
     * @return {@link LinkedList}
     */
    private LinkedList<String> findUserArchives() {
        // If opening or reading the APK throws, the entries gathered so far are returned, which
        // may be none.
        LinkedList<String> userArchivesNameList = new LinkedList<>();
        try {
            String packagePath = this.context.getPackageResourcePath();
            ZipFile zipFile = new ZipFile(packagePath);
            Enumeration<?> zipEntrys = zipFile.entries();
            String dirExternalData = this.getDirSelfExternalData();
            String dirExternalObb = this.getDirSelfExternalObb();
            String dirInternal = this.getDirSelfInternal();
            String dirSdCard = this.getDirSelfSdCard();
            while (zipEntrys.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) zipEntrys.nextElement();
                String zipEntryName = zipEntry.getName();
                // Only a name exactly equal to a prefix is skipped. Any other entry is kept as an
                // archive file if it starts with one of the prefixes.
                if (zipEntryName.equals(dirExternalData) || zipEntryName.equals(dirExternalObb) || zipEntryName.equals(dirInternal) || zipEntryName.equals(dirSdCard)) {
                    continue;
                }
                // The four tests are independent. None of the Config prefixes is a prefix of
                // another, so each entry is added at most once.
                if (zipEntryName.startsWith(dirExternalData)) {
                    userArchivesNameList.add(zipEntryName);
                }
                if (zipEntryName.startsWith(dirExternalObb)) {
                    userArchivesNameList.add(zipEntryName);
                }
                if (zipEntryName.startsWith(dirInternal)) {
                    userArchivesNameList.add(zipEntryName);
                }
                if (zipEntryName.startsWith(dirSdCard)) {
                    userArchivesNameList.add(zipEntryName);
                }
            }
            zipFile.close();
        } catch (Exception e) {
            System.out.println("查找用户存档文件列表: 异常");
            e.printStackTrace();
        }
        return userArchivesNameList;
    }


    /**
     * 获取目录自身 external_data 名字
     *
     * @return {@link String}
     */
    public String getDirSelfExternalData() {
        // With Config's values this gives "assets/RestoreToGame/external_data", which is the form
        // APK entry names take.
        return this.getDirSelfMain() + File.separator + Config.dirExternalDataName;
    }

    public String getDirSelfExternalObb() {
        return this.getDirSelfMain() + File.separator + Config.dirExternalObbName;
    }
    public String getDirSelfInternal() {
        return this.getDirSelfMain() + File.separator + Config.dirInternalName;
    }
    public String getDirSelfSdCard() {
        return this.getDirSelfMain() + File.separator + Config.dirSdCardName;
    }

    /**
     * 获取背景文件名字
     *
     * @return {@link String}
     */
    public String getFileSelfBackground() {
        // This leaves out the "assets" root because AssetManager.open takes paths relative to
        // assets, giving "RestoreToGame/bin/background.png".
        return Config.dirMainName + File.separator + Config.dirBinName + File.separator + Config.fileBackgroundName;
    }

    /**
     * 获取目录bin名字
     *
     * @return {@link String}
     */
    public String getDirBin() {
        // Unlike the background path, this keeps the "assets" root, giving
        // "assets/RestoreToGame/bin".
        return this.getDirSelfMain() + File.separator + Config.dirBinName;
    }


    /**
     * 获取资源目录自身根名字 assets/xxx
     *
     * @return {@link String}
     */
    public String getDirSelfMain() {
        return Config.dirRootName + File.separator + Config.dirMainName;
    }


    /**
     * 通过 AndroidManifest 启用版本比较
     *
     * @return {@link Boolean}
     * @throws Exception 异常
     */
    public Boolean enableVersionCompare() throws Exception {
        Bundle metaData = this.getMetaData();
        // Returns null when the app has no meta-data bundle. If only the key is absent,
        // Bundle.getBoolean yields false.
        return metaData != null ? metaData.getBoolean(Config.meta_data_name_enable_version_compare) : null;
    }

    /**
     * 通过 AndroidManifest 获取目标自启动次数
     *
     * @return {@link Integer}
     * @throws Exception 异常
     */
    public Integer getTargetStartCount() throws Exception {
        Bundle metaData = this.getMetaData();
        // Null when there is no meta-data bundle. A missing key reads as 0 through Bundle.getInt.
        return metaData != null ? metaData.getInt(Config.meta_data_name_target_start_count) : null;
    }

    /**
     * 通过 AndroidManifest 获取目标启动类名字
     *
     * @return {@link String}
     * @throws Exception 异常
     */
    public String getSourceStartClass() throws Exception {
        Bundle metaData = this.getMetaData();
        // Null both when there is no bundle and when the key is absent.
        return metaData != null ? metaData.getString(Config.meta_data_name_source_start_class) : null;
    }

    /**
     * 获取元数据
     *
     * @return {@link Bundle}
     * @throws Exception 异常
     */
    private Bundle getMetaData() throws Exception {
        PackageManager packageManager = this.context.getPackageManager();
        // GET_META_DATA is needed, or applicationInfo.metaData is not filled in.
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
        return applicationInfo.metaData;
    }

    /**
     * 启动目标活动
     *
     * @param className class name
     * @throws Exception 异常
     */
    public void startActivity(String className) throws Exception {
        // The context must be an Activity, or the cast throws ClassCastException to the caller.
        Activity activity = (Activity) this.context;
        Intent intent = new Intent();
        // The target class is resolved inside this app's own package, so the name must be a fully
        // qualified activity declared in this app.
        intent.setClassName(activity.getPackageName(), className);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public Integer getVersionCode() throws Exception {
        PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionCode;
    }


}
