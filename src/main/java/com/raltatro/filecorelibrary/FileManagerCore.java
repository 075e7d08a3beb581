/*
 * Gathers file operations that work on paths of any kind: a fixed list of protected storage
 * folders, recursive local deletion, a stream copy and the choice of a free name. getFreeTarget
 * uses MetaFile paths, while delete acts on java.io.File only.
 */
package com.raltatro.filecorelibrary;

import android.os.Environment;

import com.raltatro.environment.RaltatroUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManagerCore {

    /**
     * The storage roots and the standard public folders: they may be copied, never cut, deleted
     * or renamed.
     */
    public static final String[] DO_NOT_TOUCH = {
            Environment.getExternalStorageDirectory().getPath(),
            RaltatroUtils.getExternalStorageSDCardDirectory().getPath(),
            RaltatroUtils.getExternalStorageUsbHostDirectory().getPath(),
            RaltatroUtils.getExternalStorageUsbHostPtpDirectory().getPath(),
            publicDirectory(Environment.DIRECTORY_MUSIC),
            publicDirectory(Environment.DIRECTORY_MOVIES),
            publicDirectory(Environment.DIRECTORY_PICTURES),
            publicDirectory(Environment.DIRECTORY_DCIM),
            publicDirectory(Environment.DIRECTORY_DOWNLOADS),
            publicDirectory(Environment.DIRECTORY_PODCASTS),
            publicDirectory(Environment.DIRECTORY_RINGTONES),
            publicDirectory(Environment.DIRECTORY_ALARMS),
            publicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
            publicDirectory(Environment.DIRECTORY_DOCUMENTS),
    };

    /**
     * Path of a standard public folder on primary external storage, read once while the protected
     * list is built at class load.
     */
    private static String publicDirectory(String type) {
        return Environment.getExternalStoragePublicDirectory(type).getPath();
    }

    /**
     * Deletes a file, or a folder with its content.
     */
    public static boolean delete(File file) {
        // listFiles gives null for a plain file, so only folders recurse. Children go first
        // because the platform won't delete a folder that still holds anything, and a child that
        // stays makes the folder's own delete return false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when the copy fails, so the caller gives up both of
            // them to this method.
            in.close();
            out.close();
        }
    }

    /**
     * The target itself when nothing stands there yet, else the first free "name (n).ext" beside
     * it, so that nothing existing is ever replaced.
     */
    public static MetaFile getFreeTarget(MetaFile target) {
        String path = target.getAccessPath();
        // A remote or zipped folder ends in "/": the slash is cut off to find the name and put
        // back on each candidate.
        String slash = path.endsWith("/") ? "/" : "";
        path = path.substring(0, path.length() - slash.length());
        int cut = path.lastIndexOf('/') + 1;
        String name = path.substring(cut);
        int dot = name.lastIndexOf('.');
        // With no dot, a leading dot, or a folder, the counter goes after the whole name: "a.txt"
        // gives "a (1).txt", ".profile" gives ".profile (1)".
        if (dot <= 0 || target.isDirectory()) {
            dot = name.length();
        }
        // n counts up until a candidate is free, and for remote targets exists may reach the
        // network each time.
        for (int n = 1; target.exists(); n++) {
            target = MetaFile.from(path.substring(0, cut) + name.substring(0, dot) + " (" + n + ")"
                    + name.substring(dot) + slash);
        }
        return target;
    }
}
