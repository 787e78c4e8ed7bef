/*
 * Keeps the log-in session fields in the private SharedPreferences file com.galvevo.preferences.
 * save writes six of them at once, and getPreferences reads all keys back as a map.
 */
package com.galvevo.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PreferencesService {
    /**
     * save never writes name or password, so it is not what fills them.
     */
    private static final String[] KEYS = {"token", "IMEI", "school", "type", "phone", "sign", "name", "password"};
    private Context context;

    public PreferencesService(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("com.galvevo.preferences", Context.MODE_PRIVATE);
    }

    public void save(String token, String IMEI, String school, String type, String phone, String sign) {
        // commit writes synchronously before returning, so a getPreferences right after sees the
        // new values. ManageUtil.reLogin passes six empty strings here to end the session.
        preferences().edit()
                .putString("token", token)
                .putString("IMEI", IMEI)
                .putString("school", school)
                .putString("type", type)
                .putString("phone", phone)
                .putString("sign", sign)
                .commit();
    }

    /** Every key the screens read, "" where nothing was saved. */
    public Map<String, String> getPreferences() {
        SharedPreferences preferences = preferences();
        Map<String, String> map = new HashMap<>();
        for (String key : KEYS) {
            map.put(key, preferences.getString(key, ""));
        }
        return map;
    }
}
