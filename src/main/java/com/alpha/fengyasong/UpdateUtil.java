/*
 * Shows an update prompt, downloads the new APK on a background thread, checks it and hands it to
 * the system installer. processUpdate builds the dialog; agreeing starts downApkFile, which
 * streams the response into the cache directory and sends PROGRESS messages to a Handler that
 * updates the dialog's text and bar. The download is accepted only if the byte count equals the
 * reported content length and the APK's package name and signatures match the installed app;
 * DOWNLOAD_COMPLETE then makes the handler close the dialog and call installApk. On cancel, a
 * failed download or an IOException the file is deleted, and the Activity is finished when the
 * exit flag is set.
 */
package com.alpha.fengyasong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import okhttp3.Request;
import okhttp3.Response;

public class UpdateUtil  {
    private Activity mActivity;
    /**
     * Message codes shared by the download thread and the handler.
     */
    private final int PROGRESS = 100 ;
    private final int DOWNLOAD_COMPLETE = 200 ;
    private Handler handler;
    private File downApkFile = null;
    private TextView mProgressTxt = null;
    private ProgressBar mProgressBar = null;
    private AlertDialog upDialog = null;
    /**
     * When true, cancelling or a failed download also finishes the Activity.
     */
    private boolean mIsExit;
    /**
     * Set by the cancel click on the UI thread and read by the download loop on the worker thread
     * between chunks.
     */
    private boolean mDownCancel = false;
    /**
     * Request code for the unknown-sources settings screen, so the Activity's onActivityResult can
     * recognise the result.
     */
    public final int INSTALL_PERMISS_CODE = 500;

    public UpdateUtil(Activity activity, boolean exit) {
        this.mActivity = activity;
        this.mIsExit = exit;
        // The no-argument Handler binds to the looper of the thread running this constructor, so
        // the object must be built on the UI thread for the view updates below to be legal.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                switch(msg.what){
                    case PROGRESS:
                        // obj holds a boxed whole percent, normally 0 to 100.
                        int progress = (Integer) msg.obj;
                        String percent = progress + "%";
                        // 设置进度条当前的百分比
                        mProgressTxt.setText(percent);
                        // 设置进度条的当前进度
                        mProgressBar.setProgress(progress);// 更新
                        break;
                    case DOWNLOAD_COMPLETE:
                        // 下载完毕后，关闭下载进度dialog
                        if (upDialog != null && upDialog.isShowing()) {
                            upDialog.dismiss();
                        }
                        // 安装
                        installApk();
                        break;
                    default:
                }
            }
        };
    }

    public void processUpdate(final String appName, final String updateVer) {

        // The dialog is shown before its window content is replaced, so the custom layout set
        // below is not overwritten by the layout AlertDialog installs when it is first shown.
        upDialog = new AlertDialog.Builder(mActivity).create();
        upDialog.show();
        // Back and outside taps are ignored, so only the two buttons can close the prompt.
        upDialog.setCancelable(false);

        Window window = upDialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_update);
            window.setGravity(Gravity.CENTER);
            final TextView update_content  = window.findViewById(R.id.tv_update_content);
            TextView update_cancel  = window.findViewById(R.id.tv_update_cancel);
            final TextView update_agree  = window.findViewById(R.id.tv_update_agree);
            final LinearLayout progressLay  = window.findViewById(R.id.tv_progress_layout);
            mProgressTxt = window.findViewById(R.id.tv_progress_txt);
            mProgressBar = window.findViewById(R.id.tv_progress_bar);

            // Example: updateVer "2.1" yields "已有新版本v2.1，点击确认升级".
            update_content.setText("已有新版本v" + updateVer + "，点击确认升级");
            update_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the flag makes a running download loop stop, and the worker then
                    // deletes the partial file without posting any message.
                    mDownCancel = true;
                    upDialog.dismiss();
                    if (mIsExit) {
                        mActivity.finish();
                    }
                }
            });

            update_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling the button prevents repeated taps from starting a second download
                    // thread.
                    v.setEnabled(false);
                    update_agree.setTextColor(Color.LTGRAY);
                    progressLay.setVisibility(View.VISIBLE);
                    mDownCancel=false;
                    // Example: appName "foo" and updateVer "2.1" request the file
                    // foo-app-release-v2.1.apk.
                    String httpUrl = "http://update-server.example:8500/" + appName + "-app-release-v" + updateVer + ".apk";
                    downApkFile(httpUrl);
                }
            });
        }
    }

    private void downApkFile(final String httpUrl) {
        // The blocking execute call and file writes run off the UI thread, using the OkHttpClient
        // held by PoemApplication.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean downSuccess = false;
                Request request = new Request.Builder().url(httpUrl).get().build();
                try {
                    Response response = ((PoemApplication)mActivity.getApplication()).client.newCall(request).execute();
                    int code = response.code();
                    // Any other status skips writing, so downSuccess stays false and the error
                    // path below runs.
                    if(code == 200) {//请求成功
                        InputStream is = response.body().byteStream();//返回的是字节流,存入文件
                        if (is != null) {
                            // OkHttp reports -1 when the length is unknown; then sum can never
                            // equal total and the download counts as failed.
                            long total = response.body().contentLength();
                            downApkFile = getFile(httpUrl);
                            FileOutputStream fos = new FileOutputStream(downApkFile);
                            // Each read of up to 100 KB sends one progress message.
                            byte[] buffer = new byte[100 * 1024];
                            int len ;
                            int sum = 0;
                            while ((len = is.read(buffer)) != -1) {
                                if (mDownCancel) {
                                    break;
                                }
                                fos.write(buffer,0,len);
                                sum += len;
                                //获取当前下载量
                                double size = sum*100.0 / total;
                                Message msg = handler.obtainMessage();
                                msg.what = PROGRESS;
                                msg.obj = (int)size;
                                handler.sendMessage(msg);
                            }
                            fos.close();
                            fos.flush();
                            // A short read means a truncated file; only a complete file goes on to
                            // the signature check.
                            if (sum == total) {
                                downSuccess = matchesInstalledSigner(downApkFile);
                            } else {
                                downSuccess = false;
                            }
                        }
                        is.close();
                    }//end if(code == 200)
                    // The dialog was already dismissed by the cancel click, so this path only
                    // cleans up.
                    if (mDownCancel){
                        // 是取消，删除文件，不需发消息
                        if (downApkFile != null) {
                            downApkFile.delete();
                        }
                        return;
                    }
                    if (!downSuccess){
                        if (downApkFile != null) {
                            downApkFile.delete();
                        }
                        // The toast is posted to the handler's thread, because a toast needs a
                        // looper thread and this worker has none.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showShortToastCenter(mActivity.getApplicationContext(),
                                        "网络下载出错，请稍后重试或到应用商店升级");
                            }
                        });
                        upDialog.dismiss();
                        if (mIsExit) {
                            mActivity.finish();
                        }
                    } else {
                        //安装应用
                        Message msg = handler.obtainMessage();
                        msg.what = DOWNLOAD_COMPLETE;
                        handler.sendMessage(msg);
                    }// end if
                } catch (IOException e) {
                    // Covers network errors and errors while writing the file.
                    if (downApkFile != null) {
                        downApkFile.delete();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showShortToastCenter(mActivity.getApplicationContext(),
                                    "网络下载出错，请稍后重试或到应用商店升级");
                        }
                    });
                    upDialog.dismiss();
                    if (mIsExit) {
                        mActivity.finish();
                    }
                }// end try
            }// end run
        }).start();// end thread
    }//downApkFile

    /**
     * Returns without doing anything if no downloaded file exists. Otherwise it builds a
     * FileProvider content URI, whose authority must match the provider declared for this package,
     * and grants the installer read access to it.
     */
    public void installApk() {
        Context context = mActivity;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (downApkFile == null || !downApkFile.exists()) {
            return;
        }
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", downApkFile);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Only API 26 through 29 check canRequestPackageInstalls here. Without that permission the
        // user is sent to settings and nothing in this method starts the install afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            //Android 8 以上需要检查安装权限
            boolean hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
            if (!hasInstallPermission) {
                //跳转至安装权限默认界面
                AlertDialog instDialog = new AlertDialog.Builder(mActivity).setTitle("安装权限提示").setMessage("下一步请打开安装未知应用的权限，以升级版本").
                        setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                startInstallPermissionSettingActivity();
                            }
                        }).create();
                instDialog.setCancelable(false);
                instDialog.show();
                return;
            }
        }
        context.startActivity(intent);
    }

    //打开安装未知应用权限设置界面
    private void startInstallPermissionSettingActivity() {
        //注意这个是8.0新API
        Uri packageURI = Uri.parse("package:" + mActivity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        mActivity.startActivityForResult(intent, INSTALL_PERMISS_CODE);
    }

    private File getFile(String url) {
        // Downloads go to a download folder under the app cache, created on first use.
        File downloadFile = new File(mActivity.getCacheDir(), "download");
        if(!downloadFile.exists()) {
            downloadFile.mkdir();
        }
        return new File(downloadFile, getFilePath(url));
    }

    private String getFilePath(String url) {
        // Keeps the last slash, e.g. ".../foo-app-release-v2.1.apk" gives
        // "/foo-app-release-v2.1.apk", which File joins under the download folder.
        return url.substring(url.lastIndexOf("/"),url.length());
    }

    /**
     * Rejects an archive that cannot be parsed, carries no signatures or declares another package
     * name. Otherwise it compares the signature arrays element by element, in order, against the
     * installed app's; an uninstalled package also yields false.
     */
    private boolean matchesInstalledSigner(File apk) {
        PackageManager pm = mActivity.getPackageManager();
        String ownPackage = mActivity.getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !ownPackage.equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
