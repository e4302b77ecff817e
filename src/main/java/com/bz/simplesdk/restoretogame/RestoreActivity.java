/*
 * An entry activity that restores bundled save archives before handing over to the game's launch
 * activity. onCreate builds the helpers, counts this start, draws the background and runs a chain
 * of gates. Each gate that fails posts message 100 to go straight on. When permission is missing
 * it asks and returns, and the permission or settings callback reruns the same chain. When every
 * gate passes, a worker thread restores the archives and posts 99 or 101. The handler then shows
 * the tip on the main thread, closes the progress dialog and launches the next activity.
 */
package com.bz.simplesdk.restoretogame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import java.io.InputStream;

public class RestoreActivity extends Activity {
    private RestoreUtil restoreUtil = null;
    private ProgressDialog progressDialog = null;
    /**
     * Created without an explicit Looper while the activity is constructed, so it runs messages
     * from the worker thread on the main thread, where the dialog can be touched.
     */
    private final Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            // Message codes: 100 enters the game, 101 shows the failure tip, 99 shows success; both
            // then close the progress dialog and enter. 200 updates progress using the keys
            // max_size, file_name and finish_size.
            switch (msg.what) {
                // I: 恢复自启动过程
                //  I-I: 进入游戏
                case 100: RestoreActivity.this.nextActivity(); break;
                //  I-II: 恢复存档失败
                case 101:
                    RestoreActivity.this.restoreUtil.tipsFailed();
                    RestoreActivity.this.progressDialog.dismiss();
                    RestoreActivity.this.nextActivity();
                    break;
                // II: 调用解压函数后, 尝试执行在尝试进入游戏
                case 99:
                    // II-I: 提示恢复存档完成
                    RestoreActivity.this.restoreUtil.tipsSuccess();
                    // II-II: 取消解压进度条
                    RestoreActivity.this.progressDialog.dismiss();
                    // II-III: 进入游戏
                    RestoreActivity.this.nextActivity();
                    break;
                // III: 解压过程
                case 200: {
                    Bundle data = msg.getData();
                    RestoreActivity.this.progressDialog.setMax(data.getInt("max_size"));
                    RestoreActivity.this.progressDialog.setTitle(data.getString("file_name"));
                    // Each progress message configures and shows the same dialog again, with the
                    // maximum and current count in bytes or files as sent by the sender.
                    RestoreActivity.this.progressDialog.setCancelable(false);
                    RestoreActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    RestoreActivity.this.progressDialog.setProgress(data.getInt("finish_size"));
                    RestoreActivity.this.progressDialog.show();
                    break;
                }
                default: super.handleMessage(msg); break;
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // init must run before setBackground and doRestoreWork, since both use restoreUtil.
            UIUtil.fullShow(this);
            this.init();
            this.setBackground();
            this.doRestoreWork();
        } catch (Exception e) {
            e.printStackTrace();
            // A setup failure takes the failure path, which still tries to enter the game.
            this.handler.sendEmptyMessage(101);
        }
    }

    private void init() throws Exception {
        // The null checks keep existing helpers, but each init call still adds one to the start
        // count.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }
        if (this.restoreUtil == null) {
            this.restoreUtil = new RestoreUtil(this, this.handler);
        }
        // This runs once per onCreate. Permission callbacks rerun doRestoreWork without counting
        // another start.
        this.restoreUtil.addStartCount();
    }

    private void setBackground() {
        try {
            RelativeLayout backgroundLayout = new RelativeLayout(this);
            RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            String fileName = this.restoreUtil.getCommonUtil().getFileSelfBackground();
            AssetManager assetManager = this.getAssets();
            // The path is relative to the assets root, as AssetManager requires.
            InputStream ims = assetManager.open(fileName);
            Drawable drawableFromStream = Drawable.createFromStream(ims, Config.fileBackgroundName);
            ims.close();
            backgroundLayout.setBackground(drawableFromStream);
            this.addContentView(backgroundLayout, backgroundLayoutParams);
        } catch (Exception e) {
            // A missing or unreadable background is only logged, and the restore goes on.
            e.printStackTrace();
        }
    }

    private void nextActivity() {
        try {
            // The target class comes from manifest meta-data. finish runs only after startActivity
            // succeeds, so this screen is not left reachable by back.
            String className = restoreUtil.getCommonUtil().getSourceStartClass();
            this.restoreUtil.getCommonUtil().startActivity(className);
            this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void doRestoreWork() {
        try {
            // The gates run in order: reset the flag if asked, then skip when already restored,
            // skip when this start count is not the target, skip when no archives are packed, and
            // stop to ask when permission is missing.
            if(this.restoreUtil.isResetRestoreFinish()){
                this.restoreUtil.resetRestoreFinish();
                System.out.println("重置恢复完成标志");
            }
            if (this.restoreUtil.isRestoreFinish()) {
                // The short delay lets onCreate return before the handler launches the next
                // activity and finishes this one.
                this.handler.sendEmptyMessageDelayed(100, 50);
                System.out.println("已经恢复完成: 走人");
                return;
            }
            if (!this.restoreUtil.isTargetStartCount()) {
                this.handler.sendEmptyMessageDelayed(100, 50);
                System.out.println("没有命中次数: 走人");
                return;
            }
            if (!this.restoreUtil.hasArchive()) {
                this.handler.sendEmptyMessageDelayed(100, 50);
                System.out.println("没有存档文件: 走人");
                return;
            }
            if (!this.restoreUtil.checkPermission()) {
                // Returns without entering the game. The chain resumes only from
                // onRequestPermissionsResult or onActivityResult.
                this.restoreUtil.requestPermission();
                System.out.println("没有读写权限: 申请");
                return;
            }
            // The restore runs off the main thread. Its outcome reaches the UI only through
            // handler messages 99 and 101.
            Thread thread = new Thread(new Runnable() {
                @Override public void run() {
                    System.out.println("满足以上条件: 释放");
                    boolean ret = RestoreActivity.this.restoreUtil.doRestore();
                    if (ret) {
                        RestoreActivity.this.handler.sendEmptyMessageDelayed(99, 50);
                    } else {
                        RestoreActivity.this.handler.sendEmptyMessageDelayed(101, 50);
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            this.handler.sendEmptyMessage(101);
        }
    }


    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes go to the default handling.
        if (requestCode != this.restoreUtil.getPermissionsUtil().REQUEST_STORAGE_RESULT) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        for (int i = 0; i < permissions.length; i++) {
            // Any single denial re-prompts at once, so the user is asked until all are granted.
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                this.restoreUtil.requestPermission();
                return;
            }
            System.out.println(permissions[i] + ": " + grantResults[i]);
        }
        // Once all are granted, the whole gate chain runs again, so the count and archive checks
        // are repeated before restoring.
        this.doRestoreWork();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.restoreUtil.getPermissionsUtil().REQUEST_SETTINGS_ACTION) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // On return from settings without access, the tip is shown and access is requested again,
        // so the user keeps being sent back until access is granted.
        if (!this.restoreUtil.checkPermission()) {
            this.restoreUtil.tipsPermission();
            this.restoreUtil.requestPermission();
            return;
        }
        this.doRestoreWork();
    }

}
