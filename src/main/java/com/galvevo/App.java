/*
 * Initialises the xUtils HTTP layer, FileDownloader and the crash handler when the process starts,
 * before any activity runs. It then holds state that lasts for the whole process: a user-data map
 * and three maps of lists, each read and replaced through its getter and setter.
 */
package com.galvevo;

import android.app.Application;

import com.galvevo.control.CrashHandler;
import com.liulishuo.filedownloader.FileDownloader;

import org.xutils.x;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class App extends Application {
    /** -1 until LoadActivity runs; screens restart the app through ManageUtil.protectApp while it is -1. */
    public static int flag = -1;
    /**
     * Starts as an empty map, so getUserData returns null only after setUserData(null).
     */
    private Map<String, String> userData = new HashMap<>();
    /**
     * allMap, previousMap and simulationMap start as null and stay null until their setters are
     * called. The getters return the stored map itself.
     */
    private Map<String, ArrayList> allMap;
    private Map<String, ArrayList> previousMap;
    private Map<String, ArrayList> simulationMap;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity's onCreate, so x.http() calls elsewhere, such as in
        // UpdateVersionController, find xUtils already initialised.
        x.Ext.init(this);
        FileDownloader.setup(this);
        CrashHandler.getInstance().init(this);
    }

    public Map<String, String> getUserData() {
        return userData;
    }

    public void setUserData(Map<String, String> userData) {
        this.userData = userData;
    }

    public Map<String, ArrayList> getAllMap() {
        return allMap;
    }

    public void setAllMap(Map<String, ArrayList> allMap) {
        this.allMap = allMap;
    }

    public Map<String, ArrayList> getPreviousMap() {
        return previousMap;
    }

    public void setPreviousMap(Map<String, ArrayList> previousMap) {
        this.previousMap = previousMap;
    }

    public Map<String, ArrayList> getSimulationMap() {
        return simulationMap;
    }

    public void setSimulationMap(Map<String, ArrayList> simulationMap) {
        this.simulationMap = simulationMap;
    }
}
