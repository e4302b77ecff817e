/*
 * Restores game data packed inside the app's own installed package onto device storage once the
 * app has been launched often enough. staticRestore runs the sequence: raise the launch count in
 * shared preferences, clear the finished flag after a version upgrade, and stop if the restore
 * already finished, the launch target is not reached, or there is no archive. Otherwise doRestore
 * maps zip entries under four source prefixes to four output roots and writes them through
 * doWriteFile, createDirs and fileWrite. On success it records the version code and the finished
 * flag, so later launches skip the restore.
 */
package com.bz.simplesdk.restoretogame;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RestoreUtil {

    private final Context context;
    /**
     * Optional receiver for progress messages; staticRestore passes null, so no progress is posted
     * in that path.
     */
    private final Handler handler;

    /**
     * Helpers are all built in the constructor from the same context and kept for the object's
     * lifetime.
     */
    private final CommonUtil commonUtil;
    private final PermissionsUtil permissionsUtil;
    private final SharedUtil sharedUtil;


    /**
     * 静态恢复
     */
    public static synchronized void staticRestore(Context context) {

        // Any Exception from the checks or the restore is printed here and not passed on to the
        // caller.
        try {

            RestoreUtil restoreUtil = new RestoreUtil(context, null);

            // 先增加启动次数
            restoreUtil.addStartCount();

            // 版本更新后重置恢复完成标志
            if (restoreUtil.isResetRestoreFinish()) {
                // The reset runs before the finished check, so after an upgrade the restore can
                // run again in this same launch.
                restoreUtil.resetRestoreFinish();
                System.out.println("重置恢复完成标志");
            }
            if (restoreUtil.isRestoreFinish()) {
                System.out.println("已经恢复完成: 走人");
                return;
            }

            // 判断启动次数是否命中
            if (!restoreUtil.isTargetStartCount()) {
                System.out.println("没有命中次数: 走人");
                return;
            }

            // 判断是否有存档
            if (!restoreUtil.hasArchive()) {
                System.out.println("没有存档文件: 走人");
                return;
            }

            // 进行恢复
            if (restoreUtil.doRestore()) {
                restoreUtil.tipsSuccess();
            } else {
                restoreUtil.tipsFailed();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * handler may be null; only restoreProgress uses it, and it checks for null first.
     */
    public RestoreUtil(Context ctx, Handler handler) {

        // 初始化
        // 上下文
        context = ctx;
        // 回调
        this.handler = handler;
        // 工具
        commonUtil = new CommonUtil(context);
        permissionsUtil = new PermissionsUtil(context);
        sharedUtil = new SharedUtil(context);
    }

    /*********************************************************************************************
     *
     * 工具
     *
     */

    public CommonUtil getCommonUtil() {
        return commonUtil;
    }

    public PermissionsUtil getPermissionsUtil() {
        return permissionsUtil;
    }

    /**
     * 提示信息
     */
    public void tipsSuccess() {
        // Texts come from Config; success and failure use a long toast, and the permission tip
        // uses a short one.
        Toast.makeText(context, Config.successText, Toast.LENGTH_LONG).show();
    }

    public void tipsFailed() {
        Toast.makeText(context, Config.failedText, Toast.LENGTH_LONG).show();
    }

    public void tipsPermission() {
        Toast.makeText(context, Config.permissionTipsText, Toast.LENGTH_SHORT).show();
    }

    /*********************************************************************************************
     *
     * 业务
     *
     */


    /**
     * 增加和减少启动次数
     */
    public void addStartCount() throws Exception {
        // An unset count reads as 0, so the first launch stores 1; the cap keeps the increment
        // from wrapping to a negative value.
        Integer start_count = sharedUtil.getStartCount();
        if (start_count < Integer.MAX_VALUE) {
            start_count++;
        }
        sharedUtil.setStartCount(start_count);
    }

    public void subStartCount() throws Exception {
        int start_count = sharedUtil.getStartCount();
        // Mirrors addStartCount, with a floor at Integer.MIN_VALUE so the decrement cannot wrap.
        if (start_count > Integer.MIN_VALUE) {
            start_count--;
        }
        sharedUtil.setStartCount(start_count);
    }

    /**
     * 恢复完成标志
     */
    public boolean isRestoreFinish() throws Exception {
        return sharedUtil.getRestoreFlag();
    }

    public void setRestoreFinish() throws Exception {
        // The version code is saved next to the flag so isResetRestoreFinish can compare against
        // it later; throwing here inside doRestore makes an otherwise finished copy return false.
        Integer version_code = commonUtil.getVersionCode();
        if (version_code == null) {
            throw new RuntimeException("获得版本号失败");
        }
        sharedUtil.setVersionCode(version_code.intValue());
        sharedUtil.setRestoreFlag(true);
    }

    public void resetRestoreFinish() throws Exception {
        sharedUtil.setRestoreFlag(false);
    }

    public boolean isResetRestoreFinish() throws Exception {

        Boolean enable_version_compare = commonUtil.enableVersionCompare();
        if (enable_version_compare == null) {
            throw new RuntimeException("获取版本对比标志失败");
        }

        // Version comparison is optional; when it is disabled, the finished flag is never cleared
        // by an upgrade.
        if (!enable_version_compare.booleanValue()) {
            return false;
        }

        Integer version_code = commonUtil.getVersionCode();
        Integer save_version_code = sharedUtil.getVersionCode();
        // No version code saved yet means the restore has never finished, so there is nothing to
        // reset.
        if (save_version_code == null) {
            return false;
        }
        // For example, saved 3 and current 4 gives true, while saved 4 and current 4 gives false.
        return version_code > save_version_code;
    }

    /**
     * 是否有存档
     */
    public boolean hasArchive() throws Exception {
        return commonUtil.hasUserArchive();
    }

    /**
     * 判断启动次数
     */
    public boolean isTargetStartCount() throws Exception {
        int start_count = sharedUtil.getStartCount();
        int target_count = commonUtil.getTargetStartCount();
        // The count is raised before this check in staticRestore, so with a target of 3 the first
        // two launches fail and every launch from the third passes.
        return start_count >= target_count;
    }

    /**
     * 进行权限检查
     */
    public boolean checkPermission() {
        // Whether an archive exists on the SD card is passed to the permission helper, which
        // decides the check from it.
        return permissionsUtil.check(commonUtil.hasSdCardArchive());
    }

    /**
     * 请求权限
     */
    public void requestPermission() {
        permissionsUtil.request(commonUtil.hasSdCardArchive());
    }

    /*********************************************************************************************
     *
     * 恢复
     *
     */

    /**
     * 进行恢复
     */
    public boolean doRestore() {

        // Any exception in the walk is printed and gives false; the finished flag then stays
        // unset, so a later launch tries again.
        try {

            // apk包文件
            String apk_path = context.getPackageResourcePath();

            // zip文件
            ZipFile zip_file = new ZipFile(apk_path);

            // 待恢复文件列表
            Enumeration<?> en = zip_file.entries();

            // 来源信息
            String dir_in_self_external_data = commonUtil.getDirSelfExternalData();
            String dir_in_self_external_obb = commonUtil.getDirSelfExternalObb();
            String dir_in_self_internal = commonUtil.getDirSelfInternal();
            String dir_in_self_sdcard = commonUtil.getDirSelfSdCard();

            // 先获取一次应用私有目录
            context.getExternalFilesDir("");
            context.getObbDir();
            context.getFilesDir();

            // 输出目录
            String dir_out_external_data = context.getExternalCacheDir().getParent();
            String dir_out_external_obb = context.getObbDir().getAbsolutePath();
            String dir_out_internal = context.getFilesDir().getParent();
            String dir_out_sdcard = Environment.getExternalStorageDirectory().getPath();

            // 为了统一这里都去掉尾巴的 /
            if (dir_out_external_data.endsWith(File.separator)) {
                dir_out_external_data = dir_out_external_data.substring(0, dir_out_external_data.length() - 1);
            }
            if (dir_out_external_obb.endsWith(File.separator)) {
                dir_out_external_obb = dir_out_external_obb.substring(0, dir_out_external_obb.length() - 1);
            }
            if (dir_out_internal.endsWith(File.separator)) {
                dir_out_internal = dir_out_internal.substring(0, dir_out_internal.length() - 1);
            }
            if (dir_out_sdcard.endsWith(File.separator)) {
                dir_out_sdcard = dir_out_sdcard.substring(0, dir_out_sdcard.length() - 1);
            }

            // 遍历条目
            while (en.hasMoreElements()) {

                // 条目
                ZipEntry zip_entry = (ZipEntry) en.nextElement();

                // 文件名称
                String entry_name = zip_entry.getName();
                // An entry that is exactly a source prefix is the directory itself and maps onto
                // an output root, so it is skipped.
                if (entry_name.equals(dir_in_self_external_data) || entry_name.equals(dir_in_self_external_obb) || entry_name.equals(dir_in_self_internal) || entry_name.equals(dir_in_self_sdcard)) {
                    continue;
                }

                // 看看是不是这几个目录
                String fileOut = null;
                // The four checks do not exclude each other; a later match overwrites fileOut, so
                // the last matching prefix decides the target. replaceFirst reads the prefix as a
                // regular expression.
                if (entry_name.startsWith(dir_in_self_external_data)) {
                    fileOut = entry_name.replaceFirst(dir_in_self_external_data, dir_out_external_data);
                }
                if (entry_name.startsWith(dir_in_self_external_obb)) {
                    fileOut = entry_name.replaceFirst(dir_in_self_external_obb, dir_out_external_obb);
                }
                if (entry_name.startsWith(dir_in_self_internal)) {
                    fileOut = entry_name.replaceFirst(dir_in_self_internal, dir_out_internal);
                }
                if (entry_name.startsWith(dir_in_self_sdcard)) {
                    fileOut = entry_name.replaceFirst(dir_in_self_sdcard, dir_out_sdcard);
                }
                // Entries outside all four prefixes, such as the package's own code and resources,
                // are not restored.
                if (fileOut == null) {
                    continue;
                }

                if (zip_entry.isDirectory()) {
                    // 创建一个目录
                    createDirs(new File(fileOut));
                } else {
                    // 恢复一个文件
                    InputStream is = zip_file.getInputStream(zip_entry);
                    boolean write_result = doWriteFile(fileOut, is);
                    is.close();
                    // A single failed write closes the zip and ends the restore with false; files
                    // written earlier stay in place.
                    if (!write_result) {
                        zip_file.close();
                        return false;
                    }
                }

            }

            // 关闭文件
            zip_file.close();

            // 永久设置完成状态
            setRestoreFinish();
            System.out.println("恢复成功, 保存状态");

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * 恢复进度
     */
    private void restoreProgress(File file, int max_size, int finish_size) {
        // Sends a message with what set to 200 and a bundle holding file_name, max_size and
        // finish_size.
        if (handler != null) {
            try {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("file_name", file.getName());
                bundle.putInt("max_size", max_size);
                bundle.putInt("finish_size", finish_size);
                message.setData(bundle);
                message.what = 200;
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 写文件
     */
    private boolean doWriteFile(String fileOut, InputStream inputStream) {
        try {

            File file = new File(fileOut);
            // The parent directory must exist before FileOutputStream can create the file; a false
            // result from either step goes back to doRestore, which then aborts.
            if (!createDirs(file.getParentFile())) {
                return false;
            } else {
                if (!fileWrite(file, inputStream)) {
                    return false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 创建目录
     */
    private boolean createDirs(File dir) {
        // Tries mkdirs first. If the directory still does not exist, it falls back to createDir's
        // mkdir for each level. Existence is checked after each attempt, and false is returned
        // only when both fail or an exception is thrown.
        try {

            // 路径存在
            if (dir.exists()) {
                return true;
            }

            // 使用 mkdirs 创建多级目录
            boolean parent_success = dir.mkdirs();
            if (parent_success && dir.exists()) {
                return true;
            } else {
                System.out.println("使用 mkdirs 创建多级目录: 失败");
            }

            // mkdir 创建单级目录
            createDir(dir);
            if (dir.exists()) {
                return true;
            } else {
                System.out.println("使用 mkdir 创建单级目录: 失败");
            }

        } catch (Exception e) {
            System.out.println("创建目录异常: " + dir.getAbsolutePath());
            e.printStackTrace();
        }

        System.out.println("创建目录失败: " + dir.getAbsolutePath());
        return false;

    }

    /**
     * 创建一级目录
     */
    public void createDir(File dir) {
        // 路径存在
        if (dir.exists()) {
            return;
        }
        // 创建父级目录
        File parent = dir.getParentFile();
        // Recurses up to the nearest existing ancestor, then mkdir creates each level on the way
        // back down. mkdir results are ignored here because createDirs checks existence
        // afterwards.
        if (parent != null && !parent.exists()) {
            createDir(parent);
        }
        // 创建自己
        dir.mkdir();
    }

    /**
     * 写文件
     */
    private boolean fileWrite(File fileOut, InputStream is) {

        // Declared outside the try so the failure path can still report the last progress.
        int max_size = 0;
        int finish_size = 0;
        FileOutputStream fos = null;

        // max_size is read from available() before any byte is consumed and stays fixed while
        // finish_size grows.
        try {

            // 进度
            max_size = is.available();

            // 读写流
            fos = new FileOutputStream(fileOut);

            // 1M 缓冲区
            byte[] buff = new byte[1024 * 1024];

            // 文件读写
            for (; ; ) {
                // Each chunk is written, flushed and reported with the running total; a read
                // result of -1 at end of stream, or 0, ends the loop.
                int size = is.read(buff);
                if (size <= 0) {
                    break;
                }
                fos.write(buff, 0, size);
                fos.flush();
                finish_size = finish_size + size;
                // 回调
                restoreProgress(fileOut, max_size, finish_size);
            }

            // 关闭文件
            fos.close();

            // 正常结束
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            if (fos != null) {
                try { fos.close(); } catch (Exception ignored) { }
            }
        }

        // Reached only after an exception; the partial file is left in place, and this final
        // message reports how far the write got.
        restoreProgress(fileOut, max_size, finish_size);
        return false;

    }

}
