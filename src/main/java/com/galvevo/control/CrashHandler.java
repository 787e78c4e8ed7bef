/*
 * Installs itself as the process-wide handler for uncaught exceptions and turns each crash into a
 * text report sent over HTTP. init must run before crashes are caught; it stores the application
 * context the report code uses to read package details. On a crash, the report gets version,
 * device and stack-trace details, is dropped if it contains a known marker, and otherwise goes to
 * a background thread for the POST. After that the handler waits one second and kills the process.
 */
package com.galvevo.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.galvevo.util.Constants;
import com.galvevo.util.HttpUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局异常捕获
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/crash_log/";
    private static final String FILE_NAME = "crash";
    //log文件的后缀名
    private static final String FILE_NAME_SUFFIX = ".trace";

    private Context mContext;
    /**
     * Created eagerly when the class loads, so getInstance returns the same handler without
     * locking.
     */
    private static CrashHandler sInstance = new CrashHandler();

    private CrashHandler(){}

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The application context is kept instead of the given one, so this process-long handler
        // never holds on to an Activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        uploadExceptionToServer(e,mContext);
        // Gives the upload thread up to one second before the process is killed; a slower request
        // is cut off.
        SystemClock.sleep(1000);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void dumpExceptionToSDCard(Throwable ex, Context mContext) {
        // 如果SD卡不存在或无法使用，则无法把异常信息写入SD卡
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }
        File dirName = new File(Constants.FILE_PATH + "/crash");
        if (!dirName.exists()) {
            dirName.mkdirs();
        }
        long current = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
        // The name is the timestamp to the second, and FileWriter overwrites, so two dumps in the
        // same second leave only the second one.
        File file = new File(Constants.FILE_PATH + "/crash/" + time + ".trace");

        // Any failure here, such as an unwritable file or a failed package lookup, is swallowed.
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            pw.println("发生异常时间：" + time);
            pw.println("应用版本：" + pi.versionName);
            pw.println("应用版本号：" + pi.versionCode);
            pw.println("android版本号：" + Build.VERSION.RELEASE);
            pw.println("android版本号API：" + Build.VERSION.SDK_INT);
            pw.println("手机制造商:" + Build.MANUFACTURER);
            pw.println("手机型号：" + Build.MODEL);
            pw.println("发生异常的界面：" + mContext.getClass().getSimpleName());
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception e) {
        }
    }

    private void uploadExceptionToServer(Throwable ex,Context mContext) {
        long current = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
        PackageManager pm = mContext.getPackageManager();
        StringBuilder builder = new StringBuilder();
        // All appends sit inside the try, so if the package lookup throws NameNotFoundException
        // the builder stays empty and an empty report goes on to the filter and upload.
        try {
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            builder.append("发生异常时间：" + time+"\n");
            builder.append("应用版本：" + pi.versionName+"\n");
            builder.append("应用版本号：" + pi.versionCode+"\n");
            builder.append("android版本号：" + Build.VERSION.RELEASE+"\n");
            builder.append("android版本号API：" + Build.VERSION.SDK_INT+"\n");
            builder.append("手机制造商:" + Build.MANUFACTURER+"\n");
            builder.append("手机型号：" + Build.MODEL+"\n");
            builder.append("发生异常的详细信息：");
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            // printStackTrace already writes the "Caused by" chain into the report. The loop below
            // prints each cause to standard error only.
            ex.printStackTrace(printWriter);
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace();
                cause = cause.getCause();
            }
            printWriter.close();
            String result = writer.toString();
            builder.append(result);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String toString = builder.toString();
        // Reports containing any of these five markers, for example a trace through
        // openOrCreateDatabase, are not uploaded, but uncaughtException still kills the process.
        if (toString.contains("openOrCreateDatabase")
                || toString.contains("SQLiteCantOpenDatabaseException")
                || toString.contains("DownloadService")
                || toString.contains("Fragment.mContainerId") || toString.contains("FragmentManagerImpl")){
            return;
        }
        uploadExceptionToServerStep(mContext, toString);
    }

    private void uploadExceptionToServerStep(Context mCont, String toString) {
        // The request runs on its own thread so the crashing thread can go on to sleep and exit;
        // request errors are only printed.
        new Thread(() -> {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("content",toString);
                params.put("email","crash-report@mail.example");
                HttpUtils.isToString(HttpUtils.post("https://service.example/app/sendemail", params));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
