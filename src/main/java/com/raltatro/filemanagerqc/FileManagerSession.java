/*
 * Keeps one process-wide browsing session that ties file manager fragments to an ordered list of
 * browse levels and moves back through them. The list starts with level 0 only. A fragment is
 * found by comparing its "level" argument with each level's number. Going back replaces the panel
 * with a new fragment for the preceding level. At the first level it asks the root activity to
 * open its sliding menu and finishes that activity if the menu did not open, so setRootActivity
 * must run before that case is reached.
 */
package com.raltatro.filemanagerqc;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;

import java.util.LinkedList;

public class FileManagerSession {

    private static FileManagerSession sManager;

    private LinkedList<FileBrowseLevel> mLevelList;

    private FileManagerRoot mRootActivity;

    /**
     * Synchronized so that concurrent first callers create and fill only one session; later calls
     * return that same object.
     */
    public static synchronized FileManagerSession instance () {
        if (sManager == null) {
            sManager = new FileManagerSession();
            sManager.initLevelList();
        }
        return sManager;
    }

    private void initLevelList () {
        mLevelList = new LinkedList<FileBrowseLevel>();
        mLevelList.add(new FileBrowseLevel(0));
    }

    /**
     * Returns the list position whose level number equals the fragment's "level" argument, or -1
     * when none does.
     */
    private int getIndexOfFileManagerFragment (FileManagerFragment fmf) {
        int n = 0;
        for (FileBrowseLevel level : mLevelList) {
            if (level.getFragmentLevel() == fmf.getArguments().getInt("level")) {
                return n;
            }
            n++;
        }
        return -1;
    }

    public void goPreviousLevel (FileManagerFragment caller, FragmentManager fm) {
        int current = getIndexOfFileManagerFragment(caller);
        // Both 0 (first level) and -1 (unknown fragment) give a negative value here, so both fall
        // to the menu-or-finish branch.
        int previous = current - 1;
        if (previous >= 0) {
            FileBrowseLevel previousLevel = mLevelList.get(previous);
            goToLevel(previousLevel, fm);
        }
        else if (!mRootActivity.openSlidingMenu()) {
            finishFileManager();
        }
    }

    private void goToLevel (FileBrowseLevel level, FragmentManager fm) {
        try{
            FileManagerFragment f = FileManagerFragment.newInstance(level.getFragmentLevel(), null, null);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.panels_root, f);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Adding the replacement to the back stack lets the system back action undo it.
            ft.addToBackStack(null);
            ft.commit();
        } catch (Exception e) {
            Log.e("FileManagerSession", "goToLevel " + level.mFragmentLevel, e);
        }
    }

    public void finishFileManager () {
        mRootActivity.finish();
    }

    public void setRootActivity (FileManagerRoot rootActivity) {
        mRootActivity = rootActivity;
    }

    public static class FileBrowseLevel {

        private int mFragmentLevel;

        public FileBrowseLevel (int fragmentLevel) {
            mFragmentLevel = fragmentLevel;
        }

        public int getFragmentLevel () {
            return mFragmentLevel;
        }
    }
}
