/*
 * Copies or cuts a list of sources into their paired targets on a new thread, walking directories
 * recursively, and posts progress to registered observers on the main looper. Clients bind, add
 * observers, then call copy or cut. The worker writes the volatile flags, current name and
 * done/total counters, and callers or observers read them through the getters. Each notification
 * passes the service itself, so observers pull state rather than receive it. stopPasting sets a
 * flag that is checked before each file or directory, so the file being written always finishes.
 */
package com.raltatro.filemanagerqc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.raltatro.filecorelibrary.FileManagerCore;
import com.raltatro.filecorelibrary.MetaFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Copies and cuts files on a worker thread, and tells its observers, on the main thread, of
 * each file it starts and of the end.
 */
public class FileManagerService extends Service {

    private static final int NOTIFICATION_ID = 1;

    private final IBinder mBinder = new FileManagerServiceBinder();
    /**
     * Bound to the main looper so every observer callback runs on the main thread, whichever
     * thread calls notifyProgress.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Observable.notifyObservers does nothing unless the changed flag is set, so setting it on
     * every call lets each progress post reach the observers.
     */
    private final Observable mObservable = new Observable() {
        @Override
        public void notifyObservers(Object data) {
            setChanged();
            super.notifyObservers(data);
        }
    };

    /**
     * All six are volatile because the worker thread writes them while the main thread reads them
     * through the getters.
     */
    private volatile boolean mCopying;
    private volatile boolean mCutting;
    private volatile boolean mStop;
    private volatile String mCurrentName = "";
    private volatile int mDone;
    private volatile int mTotal;

    public class FileManagerServiceBinder extends Binder {
        public FileManagerService getService() {
            return FileManagerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void addObserver(Observer observer) {
        mObservable.addObserver(observer);
    }

    public void deleteObserver(Observer observer) {
        mObservable.deleteObserver(observer);
    }

    public boolean isCopying() {
        return mCopying;
    }

    public boolean isCutting() {
        return mCutting;
    }

    public String getCurrentName() {
        return mCurrentName;
    }

    public int getDone() {
        return mDone;
    }

    public int getTotal() {
        return mTotal;
    }

    public void copy(ArrayList<MetaFile> sources, ArrayList<MetaFile> targets) {
        // Set before the thread starts, so isCopying is already true when this call returns.
        mCopying = true;
        paste(sources, targets, false);
    }

    public void cut(ArrayList<MetaFile> sources, ArrayList<MetaFile> targets) {
        mCutting = true;
        paste(sources, targets, true);
    }

    /**
     * Stops once the file being written is whole.
     */
    public void stopPasting() {
        mStop = true;
    }

    /**
     * Precondition: targets needs at least as many entries as sources, since entry i of each is
     * paired; otherwise get(i) throws on the worker thread.
     */
    private void paste(final ArrayList<MetaFile> sources, final ArrayList<MetaFile> targets, final boolean cut) {
        mStop = false;
        mDone = 0;
        mTotal = sources.size();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A stop ends the loop before the next source. With three sources and a stop
                // during the second, that file still completes, its remaining children are
                // skipped, and mDone ends at 2.
                for (int i = 0; i < sources.size() && !mStop; i++) {
                    MetaFile source = sources.get(i);
                    try {
                        copy(source, FileManagerCore.getFreeTarget(targets.get(i)));
                        // Checking mStop again keeps a source whose copy may have been cut short
                        // by a stop from being deleted.
                        if (cut && !mStop && source.isJavaFile()) {
                            FileManagerCore.delete(source.getJavaFile());
                        }
                    } catch (IOException e) {
                        // A failed entry is logged and the loop goes on; mDone still counts it, so
                        // done means attempted, not succeeded.
                        Log.e("FileManagerService", "paste " + source.getAccessPath(), e);
                    }
                    mDone = i + 1;
                }
                // Both flags are cleared before the last notification, so observers see the paste
                // as ended; mCurrentName keeps the last file's name.
                mCopying = false;
                mCutting = false;
                notifyProgress();
            }
        }).start();
    }

    private void copy(MetaFile source, MetaFile target) throws IOException {
        if (mStop) {
            return;
        }
        mCurrentName = source.getFakeName();
        // Fires once per file and per directory, nested entries included.
        notifyProgress();
        if (source.isDirectory()) {
            target.mkdir();
            // Adds a slash only when missing, so "/sdcard/a" gives "/sdcard/a/child" and "/" gives
            // "/child".
            String dir = target.getAccessPath() + (target.getAccessPath().endsWith("/") ? "" : "/");
            for (MetaFile child : source.listFiles()) {
                copy(child, MetaFile.from(dir + child.getFakeName()));
            }
        } else {
            FileManagerCore.copy(source.getInputStream(), target.getOutputStream());
        }
    }

    private void notifyProgress() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mObservable.notifyObservers(FileManagerService.this);
            }
        });
    }

    /**
     * Shown while the file manager is left during a paste; it brings the file manager back with
     * its paste dialog.
     */
    public void startStatusbarNotification() {
        Intent intent = new Intent(this, FileManagerRoot.class).putExtra("LAUNCH_DIALOG", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The text is the file name at the moment of this call and is not refreshed as the paste
        // goes on; setOngoing keeps it from being swiped away.
        Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_menu_file_paste)
                .setContentTitle(getText(R.string.pasting)).setContentText(mCurrentName)
                .setContentIntent(pendingIntent).setOngoing(true).build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    /**
     * Cancels by the same id that startStatusbarNotification used.
     */
    public void removeStatusbarNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
