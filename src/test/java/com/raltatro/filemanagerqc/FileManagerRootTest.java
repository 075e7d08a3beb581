/*
 * Tests the main activity's screen: the drawer's storage rows, browsing and back handling, opening
 * files with viewers, storage rows following mounts and the network, swapped storage labels, the
 * double panel and which panel is in front, selection, drag and drop between panels, picker
 * results, the FILE_MANAGER intent, and keeping panels and a pending paste across recreation and
 * process death. The helpers read the drawer, a storage row's first line by its id, and the front
 * panel's path bar, and the drawer's slide is advanced by hand where a test needs it to end.
 */
package com.raltatro.filemanagerqc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raltatro.filecorelibrary.FileManagerCore;
import com.raltatro.filecorelibrary.MetaFile;
import com.raltatro.filecorelibrary.Paste;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class FileManagerRootTest extends AppTestBase {

    DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** Lets the drawer's slide end, as the screen's frames would. */
    void settleDrawer() {
        // 20 steps of 50 ms move the clock 1 s; computeScroll after each step moves the drawer's
        // scroller as a frame would.
        for (int i = 0; i < 20; i++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer().computeScroll();
        }
    }

    String line1(int storageId) {
        // Storage rows use their label's string resource id as their view id.
        return ((TextView) activity.findViewById(storageId).findViewById(R.id.text_line1)).getText().toString();
    }

    String pathBar() {
        return ((TextView) front().getView().findViewById(R.id.path_bar)).getText().toString();
    }

    @Test
    public void startShowsDrawerAndInternalStorage() throws Exception {
        file("notes.txt", "x");
        dir("Docs");
        launch();
        // The drawer holds 4 storage rows and starts open over the internal storage root.
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.main_file_list)).getChildCount());
        assertEquals("Internal storage", line1(R.string.internal_storage));
        assertTrue(drawer().isDrawerOpen(Gravity.START));
        assertEquals(Arrays.asList("Docs", "notes.txt"), rows(front()));
        assertEquals("Internal storage", pathBar());
    }

    @Test
    public void browseIntoFolderAndBack() throws Exception {
        file("Docs/Inner/a.txt", "x");
        launch();
        closeDrawer();
        tap("Docs");
        tap("Inner");
        assertEquals(Collections.singletonList("a.txt"), rows(front()));
        assertEquals("Internal storage/Docs/Inner", pathBar());
        // Two backs climb from Docs/Inner to the root, leaving the drawer closed.
        back();
        back();
        assertEquals(Collections.singletonList("Docs"), rows(front()));
        assertFalse(drawer().isDrawerVisible(Gravity.START));
        // At the root with the drawer closed, back opens the drawer instead of finishing.
        back();
        settleDrawer();
        assertTrue(drawer().isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        // With the drawer open, back finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openFileInItsViewerOrSayNoneCan() throws Exception {
        File text = file("a.txt", "x");
        file("b.qqq", "x");
        launch();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "text/plain");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        // Only this exact view intent resolves, so a.txt has a viewer and b.qqq has none.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
        tap("a.txt");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/plain", started.getType());
        assertEquals(Uri.fromFile(text), started.getData());
        tap("b.qqq");
        // With no viewer nothing is started and a toast says so.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No application can open this file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageRowsFollowMountsAndNetwork() throws Exception {
        File sd = new File("target/test-sd").getAbsoluteFile();
        FileManagerCore.delete(sd);
        // mkdirs makes photo.jpg as a folder, enough for a row.
        new File(sd, "photo.jpg").mkdirs();
        Context app = RuntimeEnvironment.getApplication();
        // The preference tells the app where the SD card is mounted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sdcardPath", sd.getPath()).commit();
        ShadowEnvironment.setExternalStorageState(sd, Environment.MEDIA_MOUNTED);
        file("notes.txt", "x");
        launch();
        View sdRow = activity.findViewById(R.string.sd_card_storage);
        assertTrue(sdRow.isEnabled());
        assertEquals(View.VISIBLE, sdRow.findViewById(R.id.text_line2).getVisibility());
        // The USB row stays disabled, since no USB storage is set up.
        assertFalse(activity.findViewById(R.string.usb_host_storage).isEnabled());
        sdRow.performClick();
        idle();
        assertEquals(Collections.singletonList("photo.jpg"), rows(front()));

        ShadowEnvironment.setExternalStorageState(sd, Environment.MEDIA_UNMOUNTED);
        // After the unmount broadcast the SD row is disabled and the panel returns to internal
        // storage, which holds notes.txt.
        activity.sendBroadcast(new Intent("com.raltatro.action.MEDIA_UNMOUNTED", Uri.fromFile(sd)));
        idle();
        assertFalse(sdRow.isEnabled());
        assertEquals(Collections.singletonList("notes.txt"), rows(front()));

        assertTrue(activity.findViewById(R.string.network_storage).isEnabled());
        // No active network plus the connectivity broadcast disables the network row.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(activity.findViewById(R.string.network_storage).isEnabled());
    }

    @Test
    public void swappedStorageLabels() {
        // With vold_swap_state at "1" the two labels trade places.
        ShadowSystemProperties.override("vold_swap_state", "1");
        launch();
        assertEquals("SD card", line1(R.string.internal_storage));
        assertEquals("Internal storage", line1(R.string.sd_card_storage));
    }

    @Test
    public void doublePanelAndTouchOnBackPanel() {
        launch();
        closeDrawer();
        FileManagerFragment first = front();
        activity.onOptionsItemSelected(new RoboMenuItem(R.string.double_mode));
        // Two seconds of clock let the switch to double mode settle; the new second panel is then
        // in front.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.f2).getVisibility());
        FileManagerFragment second = front();
        assertTrue(first != second);

        int[] xy = new int[2];
        View back = first.getView();
        back.getLocationOnScreen(xy);
        long now = SystemClock.uptimeMillis();
        // A touch at the centre of the back panel makes it the front one: alpha 1 in front, 0.5
        // behind.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                xy[0] + back.getWidth() / 2f, xy[1] + back.getHeight() / 2f, 0));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(first, front());
        assertEquals(1f, first.getView().getAlpha(), 0f);
        assertEquals(0.5f, second.getView().getAlpha(), 0f);

        activity.onOptionsItemSelected(new RoboMenuItem(R.string.double_mode));
        idle();
        // Leaving double mode keeps exactly one panel visible.
        assertEquals(1, (activity.findViewById(R.id.f1).getVisibility() == View.VISIBLE ? 1 : 0)
                + (activity.findViewById(R.id.f2).getVisibility() == View.VISIBLE ? 1 : 0));
    }

    @Test
    public void selectCountAllNoneAndChildOfSelectedFolder() throws Exception {
        file("A/child.txt", "x");
        file("b.txt", "x");
        file("c.txt", "x");
        launch();
        closeDrawer();
        select("A");
        select("b.txt");
        // The action mode's title is the count of selected rows.
        assertEquals("2", actionMode().getTitle());
        action(android.R.string.selectAll);
        assertEquals("3", actionMode().getTitle());
        // Once all 3 rows are selected, Select all is disabled.
        assertFalse(actionMode().getMenu().findItem(android.R.string.selectAll).isEnabled());
        action(R.string.none_select);
        assertNull(actionMode());
        assertTrue(front().getSelectedItems().isEmpty());

        // Selected files deleted by someone else leave the selection when the panel refreshes.
        select("b.txt");
        select("c.txt");
        new File(STORAGE, "b.txt").delete();
        new File(STORAGE, "c.txt").delete();
        // The refresh drops b.txt and c.txt, now gone from disk, from the selection.
        activity.refreshPanels();
        assertTrue(front().getSelectedItems().isEmpty());

        select("A");
        // A tap on a selected folder still opens it.
        tap("A");
        select("child.txt");
        // A child of a selected folder is refused, and the count stays at 1.
        assertEquals("The folder that holds this item is selected", ShadowToast.getTextOfLatestToast());
        assertEquals("1", actionMode().getTitle());
    }

    @SuppressWarnings("unchecked")
    static void drag(View target, int action, float x, float y, Object files) {
        // Reads the view's drag listener from its private fields and calls it with an event from
        // DragEvent.obtain, as the system would deliver it.
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "mListenerInfo"), "mOnDragListener");
        listener.onDrag(target, DragEvent.obtain(action, x, y, 0, 0, 0, files, null, null, null, null, false));
    }

    @Test
    public void dragHoversDrawerAndPanelsThenDropCopies() throws Exception {
        File a = file("a.txt", "x");
        dir("Dest");
        launch();
        closeDrawer();
        ListView list = front().getListView();
        int row = position(front(), "a.txt");
        // A long press on a row starts the drag and records the first panel's container as where
        // it began.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        assertSame(activity.findViewById(R.id.f1), ReflectionHelpers.getField(activity, "mInitialDragView"));
        ArrayList<MetaFile> files = new ArrayList<MetaFile>(Collections.singletonList(MetaFile.from(a.getPath())));
        View drawerList = activity.findViewById(R.id.main_file_list);
        drag(drawerList, DragEvent.ACTION_DRAG_STARTED, 0, 0, files);
        drag(drawerList, DragEvent.ACTION_DRAG_ENTERED, 0, 0, files);
        // Held over the drawer list for over a second (1100 ms), the drag opens the second panel
        // and puts it in front.
        drag(drawerList, DragEvent.ACTION_DRAG_LOCATION, 50, 1, files);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.f2).getVisibility());
        FileManagerFragment f2 = (FileManagerFragment) activity.getFragmentManager().findFragmentById(R.id.f2);
        assertSame(f2, front());
        tap("Dest");

        // Entering the first panel during the drag puts it in front.
        drag(activity.findViewById(R.id.f1), DragEvent.ACTION_DRAG_ENTERED, 1, 1, files);
        assertSame(activity.getFragmentManager().findFragmentById(R.id.f1), front());
        // The drop on the second panel copies the file into that panel's folder, Dest.
        drag(activity.findViewById(R.id.f2), DragEvent.ACTION_DROP, 1, 1, files);
        waitForPaste();
        drag(drawerList, DragEvent.ACTION_DRAG_ENDED, 0, 0, files);
        // The second panel also lists the copy.
        assertTrue(new File(STORAGE, "Dest/a.txt").exists());
        assertEquals(Collections.singletonList("a.txt"), rows(f2));
    }

    @Test
    public void pickerReturnsFileOrCancels() throws Exception {
        File a = file("a.txt", "x");
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setClass(RuntimeEnvironment.getApplication(), FileManagerPickerRoot.class);
        launch(FileManagerPickerRoot.class, pick);
        closeDrawer();
        // In the picker a tap on a file finishes with RESULT_OK and the file's URI.
        tap("a.txt");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Uri.fromFile(a), shadowOf(activity).getResultIntent().getData());

        launch(FileManagerPickerRoot.class, pick);
        // The drawer is still open here, so back cancels the pick.
        back();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void fileManagerIntentOpensAtFolder() throws Exception {
        file("Docs/a.txt", "x");
        launch(FileManagerRoot.class, new Intent("raltatro.intent.action.FILE_MANAGER", Uri.fromFile(new File(STORAGE, "Docs")))
                .setClass(RuntimeEnvironment.getApplication(), FileManagerRoot.class));
        assertEquals(Collections.singletonList("a.txt"), rows(front()));
        // The intent's folder opens in the first panel, and the path bar shows it under the
        // storage label.
        assertEquals("Internal storage/Docs", pathBar());
    }

    @Test
    public void rotationKeepsPanelsAndPendingPaste() throws Exception {
        file("Docs/a.txt", "x");
        launch();
        closeDrawer();
        tap("Docs");
        select("a.txt");
        action(android.R.string.copy);
        activity.onOptionsItemSelected(new RoboMenuItem(R.string.double_mode));
        // recreate makes a new activity, so activity is fetched again; the old instance is stale.
        controller.recreate();
        activity = controller.get();
        idle();
        // The pending copy and double mode both survive the recreation.
        assertEquals(Paste.PasteEnum.COPY, activity.getPasteMode());
        assertEquals(new File(STORAGE, "Docs/a.txt").getPath(), activity.getFilesToPaste().get(0).getAccessPath());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.f1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.f2).getVisibility());
        FileManagerFragment f1 = (FileManagerFragment) activity.getFragmentManager().findFragmentById(R.id.f1);
        assertEquals(Collections.singletonList("a.txt"), rows(f1));

        // The process is killed: Android rebuilds the activity from its saved state alone.
        Bundle state = new Bundle();
        // Only the saved bundle passes to the new controller, as when the process is killed.
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(FileManagerRoot.class, new Intent(RuntimeEnvironment.getApplication(), FileManagerRoot.class)).setup(state);
        activity = controller.get();
        idle();
        assertEquals(Paste.PasteEnum.COPY, activity.getPasteMode());
        // Each container holds one child, so restoring adds no duplicate panel.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.f1)).getChildCount());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.f2)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.f2).getVisibility());
        assertSame(activity.getFragmentManager().findFragmentById(R.id.f1), front());
        // Back leaves Docs for the root, where the restored copy of a.txt is pasted.
        back();
        paste();
        waitForPaste();
        assertTrue(new File(STORAGE, "a.txt").exists());
    }
}
