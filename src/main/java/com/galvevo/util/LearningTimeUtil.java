/*
 * Opens and closes learning sessions with a remote learning service. getLearningId posts the token
 * on a worker thread, blocks until that thread ends, and returns the learnid from the reply when
 * its status is "0", otherwise null. destroyLearningId sends the token and an id in two posts: an
 * asynchronous xUtils request to the learningIndex endpoint, and a background thread posting to
 * the endpoint getLearningId uses. The id passes from the worker thread to the caller through a
 * static volatile field.
 */
package com.galvevo.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class LearningTimeUtil {
    /**
     * Holds the id last written by a worker thread, which getLearningId reads after join returns;
     * it is shared by all callers.
     */
    private static volatile String learningId;

    // Runs the request on its own thread and waits for it, so the id returned is this request's
    public static String getLearningId(String token,Context context) {
        // With no network, no request is made and null is returned.
        if (CheckIntent.isNetworkAvailable(context)) {
            final Map<String, String> map = new HashMap<>();
            map.put("token",token);
            Thread request = new Thread(() -> {
                try {
                    String url = "https://learning.example/app/learning";
                    String result = HttpUtils.isToString(HttpUtils.post(url, map));
                    JSONObject jsonObject = new JSONObject(result);
                    String status = jsonObject.getString("status");
                    // Status "0" with a learnid gives that id, while "0" without one or any other
                    // status gives null. An exception skips both assignments, so the field keeps
                    // its earlier value.
                    if (status.equals("0")){
                         learningId = jsonObject.has("learnid")?jsonObject.getString("learnid"):null;
                    }else {
                        learningId = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            });
            request.start();
            try {
                // join blocks the calling thread for the whole request, including on the UI
                // thread.
                request.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the field is then returned even if the worker has
                // not written it yet.
                Thread.currentThread().interrupt();
            }
            return learningId;
        }
        return null;
    }

    public static void destroyLearningId(String token,String learningId,Context context) {
        // An empty id skips both requests, and the id must be non-null because equals is called on
        // it.
        if (!learningId.equals("")){
            RequestParams requestParams = new RequestParams("https://learning.example/app/learningIndex");
            // Both timeouts are 30000 ms, i.e. 30 seconds.
            requestParams.setConnectTimeout(30000);
            requestParams.setReadTimeout(30000);
            requestParams.setAutoResume(true);
            requestParams.addBodyParameter("token",token);
            requestParams.addBodyParameter("learnid",learningId);
            // The post returns at once and its callbacks run later, so its order against the
            // second post below is not fixed.
            x.http().post(requestParams, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("status");
                        if (status.equals("0")){
                            String learningId = jsonObject.has("learnid")?jsonObject.getString("learnid"):null;
                        }
                    } catch (JSONException e) {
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

            // Only this second post checks network availability; the xUtils request above is sent
            // either way.
            if (CheckIntent.isNetworkAvailable(context)) {
                Map<String, String> map = new HashMap<>();
                map.put("token",token);
                map.put("learnid",learningId);
                new Thread(() -> {
                    try {
                        String url = "https://learning.example/app/learning";
                        // The response is read into a string and then discarded.
                        HttpUtils.isToString(HttpUtils.post(url, map));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }).start();
            }
        }
    }
}
