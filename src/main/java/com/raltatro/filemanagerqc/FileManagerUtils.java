/*
 * Classifies path strings by the storage they belong to. Local roots are read from the platform
 * once, at class load, and remote paths are recognised by URL scheme (smb, ftp, ssh, sftp). The
 * null-safe prefix tests feed isRemote. getRootFile and getRootDisplayName use isRemote together
 * with the local prefixes to map a path to its root folder or to a localized label, testing
 * internal storage first, then remote, then USB, then SD card. isRoot checks whether a path is
 * itself one of those roots.
 */
package com.raltatro.filemanagerqc;

import android.content.Context;
import android.os.Environment;

import com.raltatro.environment.RaltatroUtils;
import com.raltatro.environment.SystemPropertiesProxy;
import com.raltatro.filecorelibrary.MetaFile;

public class FileManagerUtils {
    
    /**
     * These roots are computed once when the class loads, because they are static finals, so later
     * changes to mounted volumes are not reflected.
     */
    protected final static String SDCARD_PATH = RaltatroUtils.getExternalStorageSDCardDirectory().getPath();
    protected final static String STORAGE_PATH = Environment.getExternalStorageDirectory().getPath();
    protected final static String USB_PATH = RaltatroUtils.getExternalStorageUsbHostDirectory().getPath();
    protected final static String MUSIC_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    protected final static String VIDEO_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
    protected final static String PICTURES_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
  
    public static boolean isRemote (String path) {
        return (path != null ? (isOnSamba(path) || isOnFTPOrSFTP(path)) : false);
    }

    public static boolean isSambaRoot (String path) {
        return (path != null ? path.equals("smb://") : false);
    }

    public static boolean isRemoteRoot (String path) {
        return (path != null ? (path.equals("smb://") ||
                path.equals("ssh://") || path.equals("ftp://") || path.equals("sftp://")) : false);
    }

    public static boolean isOnSamba (String path) {
        return (path != null ? path.startsWith("smb://") : false);
    }

    public static boolean isOnSDCard (String path) {
        return (path != null ? path.startsWith(SDCARD_PATH) : false);
    }
    
    public static boolean isOnInternal (String path) {
        return (path != null ? path.startsWith(STORAGE_PATH) : false);
    }
    
    public static boolean isOnFTP (String path) {
        return (path != null ? path.startsWith("ftp://") : false);
    }
    
    public static boolean isOnSFTP (String path) {
        return (path != null ? (path.startsWith("ssh://") || path.startsWith("sftp://")) : false);
    }

    public static boolean isOnFTPOrSFTP (String path) {
        return (path != null ? (isOnSFTP(path) || isOnFTP(path)) : false);
    }

    public static MetaFile getRootFile(Context context, String fullPath) {
        String pathItem = null;
        String title = null;
        boolean isDefaultPathActivated = SystemPropertiesProxy.getBoolean("persist.sys.raltatro.unioned", false);

        // Internal storage is tested first, so a path under it resolves there even if it also
        // starts with a later root; fullPath must not be null.
        if (fullPath.startsWith(STORAGE_PATH)) {
            pathItem = STORAGE_PATH;
            title = context.getString(isDefaultPathActivated ? R.string.internal_storage_unified : R.string.internal_storage);
        } else if (isRemote(fullPath)) {
            pathItem = "smb://";
        } else if (fullPath.startsWith(USB_PATH)) {
            pathItem = USB_PATH;
            title = context.getString(R.string.usb_host_storage);
        } else if (fullPath.startsWith(SDCARD_PATH)) {
            pathItem = SDCARD_PATH;
            title = context.getString(R.string.sd_card_storage);
        } else {
            // not known root path
            return null;
        }
        return MetaFile.from(pathItem);
    }

    /**
     * This uses the same test order as getRootFile; keep the two in step so a path's root and its
     * label agree. The "persist.sys.raltatro.unioned" property, false when unset, picks the unified
     * internal label.
     */
    public static String getRootDisplayName(Context context, String fullPath) {
        boolean isDefaultPathActivated = SystemPropertiesProxy.getBoolean("persist.sys.raltatro.unioned", false);

        if (fullPath.startsWith(STORAGE_PATH)) {
            return context.getString(isDefaultPathActivated ? R.string.internal_storage_unified : R.string.internal_storage);
        } else if (isRemote(fullPath)) {
            // Here remote paths of any scheme get the network storage label rather than a root
            // path.
            return context.getString(R.string.network_storage);
        } else if (fullPath.startsWith(USB_PATH)) {
            return context.getString(R.string.usb_host_storage);
        } else if (fullPath.startsWith(SDCARD_PATH)) {
            return context.getString(R.string.sd_card_storage);
        } else {
            // not known root path
            return null;
        }
    }

    public static boolean isRoot (Context context, String path) {
        boolean isDefaultPathActivated = SystemPropertiesProxy.getBoolean("persist.sys.raltatro.unioned", false);
        return (path.equalsIgnoreCase(STORAGE_PATH)
                || path.equalsIgnoreCase("smb://")
                || path.equalsIgnoreCase(USB_PATH)
                || path.equalsIgnoreCase(SDCARD_PATH));
    }
}
