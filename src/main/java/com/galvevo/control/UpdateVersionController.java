/*
 * Fetches an update record as JSON through xUtils HTTP and, if it parses, shows a dialog that
 * can't be dismissed by back or outside taps. No version comparison happens here: any record with
 * a new_version produces the dialog. A network error, bad JSON, a missing new_version, declining,
 * or an empty url all lead to sendCheckUpdate.
 */
package com.galvevo.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Offers a newer version from the update record. Declining, or a record that can't be read, sends
 * the global broadcast "CHECK_UPDATE" with update_check 0 so that the start goes on.
 */
public class UpdateVersionController {
    private Context context;

    private UpdateVersionController(Context context) {
        this.context = context;
    }

    /**
     * Builds a new controller on every call. The context is used both to show the dialog and to
     * send the broadcast, so it must be able to host an AlertDialog.
     */
    public static UpdateVersionController getInstance(Context context) {
        return new UpdateVersionController(context);
    }

    public void forceCheckUpdateInfo() {
        RequestParams params = new RequestParams("https://edu.example/update/tingshuosongsongupdate.json");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // new_version is required, because getString throws when it is absent and
                    // control falls into the catch. A missing update_log or url becomes an empty
                    // string through optString.
                    showUpdateDialog(obj.getString("new_version"), obj.optString("update_log"), obj.optString("url"));
                } catch (Exception e) {
                    e.printStackTrace();
                    sendCheckUpdate();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sendCheckUpdate();
            }

            // Cancelling the request sends no broadcast.
            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void showUpdateDialog(String version, String log, final String url) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + version)
                .setMessage(log)
                .setCancelable(false)
                .setPositiveButton("立即更新", (dialog, which) -> {
                    // An empty url can't be opened, so the start is allowed to go on instead. A
                    // non-empty url goes to whatever app handles ACTION_VIEW, and in that case no
                    // broadcast is sent.
                    if (!url.isEmpty()) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } else {
                        sendCheckUpdate();
                    }
                })
                .setNegativeButton("以后再说", (dialog, which) -> sendCheckUpdate())
                .show();
    }

    private void sendCheckUpdate() {
        Intent intent = new Intent("CHECK_UPDATE");
        // 0 is the only update_check value this class sends.
        intent.putExtra("update_check", 0);
        context.sendBroadcast(intent);
    }
}
