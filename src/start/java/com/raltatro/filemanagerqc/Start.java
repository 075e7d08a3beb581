/*
 * Runs the file manager under Robolectric against a real host folder used as internal storage,
 * then prints the drawer's storage rows, the first panel's path bar and rows, and the visible
 * action bar items, and draws the whole window into a PNG. launch binds FileManagerService before
 * it builds the activity, so the activity's bind reaches that service instance, and the tests
 * reuse launch for the same reason. start sets the storage folder and its StatFs figures before
 * launch, then reads the screen only after launch has idled the main loop.
 */
package com.raltatro.filemanagerqc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltatro.filecorelibrary.MetaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start. Robolectric is the Android host here, and this class does the host's part only: it
 * takes the folder -Dstart.dir (the current folder by default) as the device's internal storage,
 * launches FileManagerRoot (FileManagerPickerRoot with -Dstart.picker=true; the
 * raltatro.intent.action.FILE_MANAGER intent at the folder -Dstart.open with that option), prints
 * what the screen shows and saves it as target/start.png. It tells StatFs that folder's free space.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Binds FileManagerService as Android does, starts the activity and lets its main loop run.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate, so the binder handed out below
        // comes from a live service.
        FileManagerService service = Robolectric.setupService(FileManagerService.class);
        // Robolectric's bindService connects only to components registered this way; each later
        // bind from the app for this component gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileManagerService.class),
                service.onBind(null));
        // setup() runs create, start, postCreate, resume and makes the window visible, as a real
        // launch does.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Runs the tasks posted during startup, so the returned activity already shows its first
        // listing.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        // Canonical, so "." and any symlink become the real absolute path, and the header line and
        // the StatFs key match the folder the app is handed.
        File storage = new File(System.getProperty("start.dir", ".")).getCanonicalFile();
        // StatFs figures are block counts, so each byte total is divided by the shadow's block
        // size; with a block size B, 1 GiB free gives 2^30 / B free blocks, and any remainder is
        // dropped.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The device's file system figures of that folder, in StatFs blocks.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an
        // absent or other value picks FileManagerRoot.
        Class<? extends FileManagerRoot> activityClass = Boolean.getBoolean("start.picker")
                ? FileManagerPickerRoot.class : FileManagerRoot.class;
        Intent intent = new Intent(app, activityClass);
        // Without start.open the intent only names the class and carries no action or data.
        if (System.getProperty("start.open") != null) {
            intent.setAction("raltatro.intent.action.FILE_MANAGER")
                    .setData(Uri.fromFile(new File(System.getProperty("start.open")).getCanonicalFile()));
        }
        Activity root = launch(activityClass, intent).get();

        System.out.println("== " + root.getClass().getSimpleName() + " on " + storage);
        // Each drawer row prints its first line, then " - " and its second line only when that
        // line is visible, then " (disabled)" for a row that is not enabled.
        ViewGroup drawer = root.findViewById(R.id.main_file_list);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            System.out.println("drawer: " + ((TextView) row.findViewById(R.id.text_line1)).getText()
                    + (row.findViewById(R.id.text_line2).getVisibility() == View.VISIBLE
                            ? " - " + ((TextView) row.findViewById(R.id.text_line2)).getText() : "")
                    + (row.isEnabled() ? "" : " (disabled)"));
        }
        View panel = root.findViewById(R.id.f1);
        System.out.println("path bar: " + ((TextView) panel.findViewById(R.id.path_bar)).getText());
        // The guard below prints no rows when the list has no adapter yet.
        ListAdapter list = ((ListView) panel.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItem(i);
            // Rows that are not MetaFile print as "(empty folder)"; folders get a trailing "/", so
            // a folder Docs prints "Docs/".
            System.out.println("list: " + (item instanceof MetaFile ? ((MetaFile) item).getFakeName()
                    + (((MetaFile) item).isDirectory() ? "/" : "") : "(empty folder)"));
        }
        // A fresh menu goes through onCreateOptionsMenu and then onPrepareOptionsMenu, in that
        // order as Android calls them, so item visibility reflects the current state; hidden items
        // are left out.
        Menu menu = new RoboMenu(root);
        root.onCreateOptionsMenu(menu);
        root.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("action bar: " + menu.getItem(i).getTitle());
            }
        }
        View decor = root.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size; createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes this draw real pixels instead of an empty bitmap.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working folder, and FileOutputStream fails if target does
        // not exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
