/*
 * Holds one process-wide configuration, a log flag and a set of host strings, parsed by Gson from
 * JSON. init must run before getInstance, hosts or log, because those throw while no instance
 * exists. init prefers carnet_vt.json in the external storage root when read permission is granted
 * and sets isExt to true in that case. Otherwise it falls back to carnet.json in the assets, which
 * must be present. Calls to init after one has succeeded are ignored.
 */
package com.quarero.carnet.vt.app.main.config;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TimaConfig {
    private static final String TAG = "TimaConfig.java";
    private boolean log;
    private Hosts hosts;
    /**
     * Meaningful only after init; true means the external file was used.
     */
    public static boolean isExt;

    private static TimaConfig instance;

    public static void init(Context context) {
        if (instance != null) {
            Log.d(TAG, "TimaConfig is already inited!");
            return;
        }
        // Without the permission, instance stays null here and the asset file is used below.
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            instance = initFromExt();
        if (instance != null) {
            Log.d(TAG, "Running on test mode");
            isExt = true;
        } else {
            Log.d(TAG, "Running on product mode");
            isExt = false;
            instance = initFromAssets(context);
        }
        Log.d(TAG, "TimaConfig:" + instance);
    }

    /**
     * Returns null when the file is missing or reading or parsing throws, which sends init to the
     * asset fallback.
     */
    private static TimaConfig initFromExt() {
        try {
            Gson gson = new GsonBuilder().create();
            File configFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/carnet_vt.json");
            if (configFile.exists()) {
                try (FileReader reader = new FileReader(configFile)) {
                    return gson.fromJson(reader, TimaConfig.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static TimaConfig initFromAssets(Context context) {
        Gson gson = new GsonBuilder().create();
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("carnet.json"))) {
            return gson.fromJson(reader, TimaConfig.class);
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable asset file makes init fail with this unchecked exception.
            throw new RuntimeException("Put carnet.json to assets!");
        }
    }

    public static TimaConfig getInstance() {
        if (instance == null)
            throw new RuntimeException("Call init First!");
        return instance;
    }

    public static Hosts hosts() {
        return getInstance().hosts;
    }

    public static boolean log() {
        return getInstance().log;
    }

    public static class Hosts {
        public String HOST_STAT, HOST_VG, HOST_VG_BASE,HOST_MG2;

        @Override
        public String toString() {
            return "Hosts{" +
                    ", HOST_STAT='" + HOST_STAT + '\'' +
                    ", HOST_VG='" + HOST_VG + '\'' +
                    ", HOST_VG_BASE='" + HOST_VG_BASE + '\'' +
                    ", HOST_MG2='" + HOST_MG2 + '\'' +

                    '}';
        }
    }

    /**
     * Logs a sample config as JSON. By default Gson skips null fields and static fields such as
     * isExt, so this prints {"log":true,"hosts":{}}.
     */
    public static void println() {
        TimaConfig config = new TimaConfig();
        config.hosts = new Hosts();
        config.log = true;
        Log.d(TAG, "config:" + "\n" + new GsonBuilder().create().toJson(config));
    }

    @Override
    public String toString() {
        return "TimaConfig{" +
                "log=" + log +
                ", hosts=" + hosts +
                '}';
    }
}
