/*
 * Shared base for the app's tests: before each test it points Android's external and public
 * storage at one folder and empties it, tests fill it with file and dir, launch the real activity
 * through Start.launch, then drive the screen with helpers. The helpers call the activity's own
 * handlers directly and idle the main loop after every step, so posted work is done before the
 * next assertion. Some helpers read private fields of the activity and its panel by name through
 * reflection. controller and activity hold the last launch, so every UI helper needs a launch
 * first.
 */
package com.raltatro.filemanagerqc;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.raltatro.filecorelibrary.FileManagerCore;
import com.raltatro.filecorelibrary.MetaFile;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the real FileManagerRoot on a fresh internal storage folder, the same one for every
 * test, since the app keeps the storage paths in constants.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Absolute, under the working folder's target; every test reuses this path.
     */
    static final File STORAGE = new File("target/test-storage").getAbsoluteFile();

    /**
     * Set by launch; a test that recreates the activity must put the new instance in activity
     * itself.
     */
    ActivityController<? extends FileManagerRoot> controller;
    FileManagerRoot activity;

    @Before
    public void setUpStorage() {
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        // The public folders such as Music also resolve inside STORAGE, so the wipe below removes
        // them too.
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        // Loading FileManagerUtils makes the public media folders; they go with the rest, whichever test runs first.
        assertNotNull(FileManagerUtils.MUSIC_PATH);
        // The wipe must follow the class load above; the bare folder is then made again, so each
        // test starts from an empty storage.
        FileManagerCore.delete(STORAGE);
        STORAGE.mkdirs();
    }

    /**
     * Makes missing parent folders and writes the bytes in the platform charset, replacing any
     * file already there.
     */
    static File file(String path, String content) throws IOException {
        File f = new File(STORAGE, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    static File dir(String path) {
        File f = new File(STORAGE, path);
        // mkdirs returns false for a folder that exists; the result is ignored, so a second call
        // is harmless.
        f.mkdirs();
        return f;
    }

    FileManagerRoot launch(Class<? extends FileManagerRoot> activityClass, Intent intent) {
        // A null intent becomes a plain explicit intent for the class, with no action or data.
        controller = Start.launch(activityClass, intent == null ? new Intent(RuntimeEnvironment.getApplication(), activityClass) : intent);
        activity = controller.get();
        return activity;
    }

    FileManagerRoot launch() {
        return launch(FileManagerRoot.class, null);
    }

    void closeDrawer() {
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(android.view.Gravity.START, false);
        idle();
    }

    void back() {
        // Only a key down goes straight to the activity's onKeyDown; no key up and no window
        // dispatch take part.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    FileManagerFragment front() {
        // Reads the private fields mFrontPanel and then its fragment by name; renaming either
        // breaks this only at run time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mFrontPanel"), "fragment");
    }

    static List<String> rows(FileManagerFragment panel) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = panel.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A row that is not a MetaFile becomes null, so an empty folder reads as [null].
            names.add(item instanceof MetaFile ? ((MetaFile) item).getFakeName() : null);
        }
        return names;
    }

    int position(FileManagerFragment panel, String name) {
        // The first row with that name wins; the error lists every row so a miss shows what the
        // panel held.
        int position = rows(panel).indexOf(name);
        if (position < 0) {
            throw new AssertionError(name + " not in " + rows(panel));
        }
        return position;
    }

    /** A tap on the row, as the list hands it to the activity. */
    void tap(String name) {
        ListView list = front().getListView();
        int position = position(front(), name);
        // Calls the activity's click handler as the list would, with no row view and the position
        // as id.
        activity.onItemClick(list, null, position, position);
        idle();
    }

    /** A tap on the row's check box. */
    void select(String name) {
        ListView list = front().getListView();
        // A null convertView makes the adapter build a new row, whose check box listener then gets
        // the click.
        View row = list.getAdapter().getView(position(front(), name), null, list);
        row.findViewById(R.id.select).performClick();
        idle();
    }

    ActionMode actionMode() {
        // Null while no action mode is open.
        return ReflectionHelpers.getField(activity, "mCurrentActionMode");
    }

    /** A tap on an item of the action mode. */
    void action(int itemId) {
        ActionMode mode = actionMode();
        // Fails with a clear message when the current action mode does not offer the item; menu
        // item ids here are string resource ids.
        assertNotNull("an item of the action mode", mode.getMenu().findItem(itemId));
        ActionMode.Callback callback = ReflectionHelpers.getField(activity, "mActionModeCallback");
        // Hands the item to the activity's own callback, as the system does on a tap.
        callback.onActionItemClicked(mode, mode.getMenu().findItem(itemId));
        idle();
    }

    /** A tap on the options menu's Paste. */
    void paste() {
        // The paste item is matched by its id, android.R.string.paste, so a bare RoboMenuItem with
        // that id is enough.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.string.paste));
        idle();
    }

    /** Waits for the service's paste to end and lets the main loop hear of it. */
    void waitForPaste() throws InterruptedException {
        // Polls every 20 ms at most 500 times, about 10 s; on timeout it returns quietly and the
        // caller's asserts then fail.
        for (int i = 0; i < 500 && (activity.isCopying() || activity.isCutting()); i++) {
            Thread.sleep(20);
        }
        idle();
    }
}
