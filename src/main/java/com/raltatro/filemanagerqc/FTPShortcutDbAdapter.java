/*
 * Holds the saved FTP and SFTP shortcuts in a single enum constant, mapping each to its database
 * row id. loadShortcuts must run first: it keeps the database adapter that later changes reopen
 * and rebuilds the map from the stored URLs. Adding and removing write through to the database at
 * once, opening and closing it around each change, and every access to the map goes through a
 * synchronized method.
 */
package com.raltatro.filemanagerqc;

import android.content.Context;
import android.database.Cursor;

import com.raltatro.filecorelibrary.MetaFile;
import com.raltatro.filecorelibrary.ssh.SSHCredentials;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * The saved FTP and SFTP shortcuts, kept by their full URL in a database of their own.
 */
public enum FTPShortcutDbAdapter {
    FILEMANAGER;

    /**
     * Shortcut to row id, kept in load and insertion order.
     */
    private final LinkedHashMap<FTPShortcut, Long> mShortcuts = new LinkedHashMap<FTPShortcut, Long>();
    private ShortcutDbAdapter mDb;

    public synchronized void loadShortcuts(Context context) {
        mDb = new ShortcutDbAdapter(context.getApplicationContext(), "ftp_shortcuts.db");
        mShortcuts.clear();
        Cursor cursor = mDb.open().getAllShortcuts();
        while (cursor.moveToNext()) {
            // Column 1 holds the URL and column 0 the row id; rows that no longer parse, or aren't
            // FTP or SFTP, are skipped and stay in the database.
            MetaFile f = MetaFile.from(cursor.getString(1));
            if (f != null && f.isGenericFTPFile()) {
                mShortcuts.put(FTPShortcut.createFromSSHFile(f.getGenericFTPFile()), cursor.getLong(0));
            }
        }
        cursor.close();
        mDb.close();
    }

    public synchronized boolean contains(FTPShortcut shortcut) {
        return mShortcuts.containsKey(shortcut);
    }

    public synchronized void addToShortcutList(FTPShortcut shortcut) {
        // contains uses FTPShortcut.equals, which ignores the password, so a folder saved once is
        // not added again under another password.
        if (!contains(shortcut)) {
            mShortcuts.put(shortcut, mDb.open().insertShortcut(shortcut.getPath()));
            mDb.close();
        }
    }

    public synchronized void removeFromShortcutList(FTPShortcut shortcut) {
        // The row id is found through an equal shortcut; an unknown one touches nothing.
        Long rowId = mShortcuts.remove(shortcut);
        if (rowId != null) {
            mDb.open().deleteShortcut(rowId);
            mDb.close();
        }
    }

    public List<FTPShortcut> getFTPShortcutList() {
        return getShortcutList(false);
    }

    public List<FTPShortcut> getSFTPShortcutList() {
        return getShortcutList(true);
    }

    private synchronized List<FTPShortcut> getShortcutList(boolean sftp) {
        List<FTPShortcut> list = new ArrayList<FTPShortcut>();
        for (FTPShortcut s : mShortcuts.keySet()) {
            if (s.mFile.isSftp() == sftp) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * A saved FTP or SFTP folder; two are the same when server, port, user and path are.
     */
    public static class FTPShortcut {
        private final MetaFile.GenericFTPFile mFile;

        private FTPShortcut(MetaFile.GenericFTPFile file) {
            mFile = file;
        }

        public static FTPShortcut createFromSSHFile(MetaFile.GenericFTPFile file) {
            return new FTPShortcut(file);
        }

        public String getPath() {
            return mFile.getAccessPath();
        }

        /**
         * Protocol, server, port, user and remote path must match; the password is not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FTPShortcut))
                return false;
            SSHCredentials a = mFile.getCredentials();
            SSHCredentials b = ((FTPShortcut) o).mFile.getCredentials();
            return mFile.isSftp() == ((FTPShortcut) o).mFile.isSftp()
                    && Objects.equals(a.getRemoteAddress(), b.getRemoteAddress()) && a.getPort() == b.getPort()
                    && Objects.equals(a.getUsername(), b.getUsername())
                    && mFile.getRemotePath().equals(((FTPShortcut) o).mFile.getRemotePath());
        }

        /**
         * Hashes a subset of the fields equals compares, so equal shortcuts always hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hash(mFile.getCredentials().getRemoteAddress(), mFile.getRemotePath());
        }
    }
}
