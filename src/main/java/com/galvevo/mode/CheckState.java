/*
 * Works out, from files on external storage, how far a paper's media has been downloaded and
 * whether any answer has been recorded, and asks the server whether the stored session still
 * holds. An instance picks a paper list from App by its type and a row by position. It then
 * gathers that part's media urls from the row's FileInfo, and the static checkState maps each url
 * to a local file through getPlayfilePath. Media lives under FILE_PATH/name/ and recordings under
 * RECORDS_FILE_PATH/name/, with the .amr name built by amrPath.
 */
package com.galvevo.mode;

import android.app.Activity;

import com.galvevo.App;
import com.galvevo.entity.FileInfo;
import com.galvevo.entity.StringInfo;
import com.galvevo.util.Constants;
import com.galvevo.util.ManageUtil;
import com.galvevo.util.ToastUtil;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Download and recording state of a paper's files, and the session check.
 */
public class CheckState {
    private App app;
    private int type;

    /** type: 0 previous set, 1 part A, 2 part B, 3 part C (all map), 4 simulation set. */
    public CheckState(App app, int type) {
        this.app = app;
        this.type = type;
    }

    /**
     * The text and file lists must share index order, because one position picks both the
     * StringInfo that names the folder and the FileInfo that gives the urls. Types 0 and 4 fall to
     * the default branch and check all 12 urls; type 1 checks 2, type 2 checks 9 and type 3 checks
     * 1.
     */
    public int checkState(int position) {
        // Only 0 and 4 choose their own map; every other type, including 1 to 3, reads the all
        // map.
        Map<String, ArrayList> map = type == 0 ? app.getPreviousMap() : type == 4 ? app.getSimulationMap() : app.getAllMap();
        StringInfo info = (StringInfo) map.get("text").get(position);
        FileInfo f = (FileInfo) map.get("file").get(position);
        String[] urls;
        switch (type) {
            case 1:
                urls = new String[]{f.getPartAvideo(), f.getPartAvideoXy()};
                break;
            case 2:
                urls = new String[]{f.getAnswer1(), f.getAnswer2(), f.getAnswer3(), f.getPartBvideo(),
                        f.getQuestion1(), f.getQuestion2(), f.getQuestion3(), f.getQuestion4(), f.getQuestion5()};
                break;
            case 3:
                urls = new String[]{f.getPartCvoice()};
                break;
            default:
                urls = new String[]{f.getPartAvideo(), f.getPartAvideoXy(), f.getAnswer1(), f.getAnswer2(), f.getAnswer3(),
                        f.getPartBvideo(), f.getQuestion1(), f.getQuestion2(), f.getQuestion3(), f.getQuestion4(),
                        f.getQuestion5(), f.getPartCvoice()};
                break;
        }
        return checkState(urls, info.getName());
    }

    /** 2 every file downloaded, 1 some files or partial files present, 0 none. */
    public static int checkState(String[] urls, String name) {
        // A url counts as finished when its final file exists and as begun when only its .temp
        // file does. For example, 12 urls with 12 files give 2, and 12 urls with 3 files or a
        // single .temp give 1. An empty array returns 2, since 0 equals its length.
        int done = 0;
        boolean started = false;
        for (String url : urls) {
            String path = getPlayfilePath(url, name);
            if (new File(path).exists()) {
                done++;
            } else if (new File(path + ".temp").exists()) {
                started = true;
            }
        }
        if (done == urls.length) {
            return 2;
        }
        return done > 0 || started ? 1 : 0;
    }

    /** The url's last segment, e.g. "q1.mp3". */
    public static String subPath(String url) {
        // With no '/' lastIndexOf gives -1, so the whole url comes back.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public static String getPlayfilePath(String url, String name) {
        // For a url ending in /q1.mp3 this gives FILE_PATH/<name>/q1.mp3, the same path
        // DownloadService saves to.
        return Constants.FILE_PATH + "/" + name + "/" + subPath(url);
    }

    /** RECORDS_FILE_PATH/name/<segment up to its first '.'>.amr */
    public static String amrPath(String url, String name) {
        String segment = subPath(url);
        // Cuts at the first '.', so q1.mp3 gives q1.amr and a.b.mp3 gives a.amr. A segment with no
        // '.' makes indexOf -1, and substring then throws StringIndexOutOfBoundsException.
        return Constants.RECORDS_FILE_PATH + "/" + name + "/" + segment.substring(0, segment.indexOf(".")) + ".amr";
    }

    /** Whether any recording of the paper exists. */
    public static boolean checkTapeState(String name) {
        // listFiles returns null when the folder is missing or unreadable, and the null check
        // turns that into false.
        File[] files = new File(Constants.RECORDS_FILE_PATH + "/" + name).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".amr")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks the session; status "99" sends the user to log in again. */
    public static void check99(final Activity activity, String token) {
        RequestParams params = new RequestParams("https://api.example/app/my");
        params.addBodyParameter("token", token);
        // The post runs asynchronously and the method returns at once. Errors and cancellation are
        // ignored, so only a readable reply acts.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // optString gives "" when status is absent, which never equals "99". A body
                    // that is not JSON throws JSONException, which is only printed.
                    if ("99".equals(new JSONObject(result).optString("status"))) {
                        ToastUtil.show(activity, "账号异常，请重新登录");
                        ManageUtil.reLogin(activity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
