package com.raltatro.environment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Device helpers: the mount points of the device's removable storages and the state of the
 * volumes and of the network.
 */
public class RaltatroUtils {

    public static File getExternalStorageSDCardDirectory() {
        return new File("/storage/sdcard1");
    }

    public static File getExternalStorageUsbHostDirectory() {
        return new File("/storage/usbhost");
    }

    public static File getExternalStorageUsbHostPtpDirectory() {
        return new File("/storage/usbhost_ptp");
    }

    /**
     * The platform's storage state of the volume mounted at path, or null when it knows none.
     */
    public static String getVolumeState(String path) {
        return Environment.getExternalStorageState(new File(path));
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
