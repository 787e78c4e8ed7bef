/*
 * Converts a Kaoti object to JSON and back with Gson, creating a new Gson for each call.
 */
package com.galvevo.util;

import com.google.gson.Gson;
import com.galvevo.entity.Kaoti;

public class ObjectToJson {
    public static String javabeanToJson(Kaoti kaoti){
        String json =null;
        Gson gson = new Gson();
        //javabean转换成json
        json = gson.toJson(kaoti);
        return json;
    }

    public static  Kaoti jsonToJavaBean(String json) {
            Kaoti kaoti = null;
            Gson gson = new Gson();
            // Gson fills only the Kaoti fields whose names match keys in the JSON.
            kaoti = gson.fromJson(json, Kaoti.class);
        return kaoti;
    }


}
