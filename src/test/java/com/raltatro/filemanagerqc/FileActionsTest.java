/*
 * Tests the file actions reached from the action mode and the options menu: copy, cut and paste
 * through the service, the refusal to paste a folder into itself, the notification while paused
 * and stop, delete, rename checks, protected folders, details, zip compress and extract, share and
 * DLNA share. Each test builds files in the storage, starts on the list with the drawer closed,
 * selects rows by name, runs an action, then checks both the disk and the panel's rows.
 */
package com.raltatro.filemanagerqc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.ActivityChooserModel;
import android.widget.EditText;

import com.raltatro.filecorelibrary.FileManagerCore;
import com.raltatro.filecorelibrary.MetaFile;
import com.raltatro.filecorelibrary.Paste;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class FileActionsTest extends AppTestBase {

    FileManagerRoot start() {
        launch();
        // Every test here starts on the list with the drawer out of the way.
        closeDrawer();
        return activity;
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(STORAGE, path).toPath()));
    }

    static void ok(AlertDialog dialog) {
        // Clicks the positive button, then idles so the click's handler finishes before the
        // asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void rename(String to) {
        action(R.string.rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(to);
        ok(dialog);
    }

    @Test
    public void copyCutAndPasteIntoTheSameFolder() throws Exception {
        file("src/a.txt", "a");
        file("src/b.txt", "b");
        file("src/F/c.txt", "c");
        dir("dst");
        start();
        tap("src");
        select("a.txt");
        select("b.txt");
        select("F");
        action(android.R.string.copy);
        // Back leaves src for the root, where dst is tapped.
        back();
        tap("dst");
        paste();
        // While the service pastes, a progress dialog shows; it must be closed once the paste
        // ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitForPaste();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("F", "a.txt", "b.txt"), rows(front()));
        assertEquals("c", read("dst/F/c.txt"));

        back();
        tap("src");
        select("a.txt");
        action(android.R.string.cut);
        back();
        tap("dst");
        paste();
        waitForPaste();
        // a.txt already exists in dst, so the cut file lands as "a (1).txt", with " (1)" before
        // the extension.
        assertEquals("a", read("dst/a (1).txt"));
        assertFalse(new File(STORAGE, "src/a.txt").exists());

        // Copying b.txt into its own folder gives "b (1).txt" beside it.
        select("b.txt");
        action(android.R.string.copy);
        paste();
        waitForPaste();
        assertEquals(Arrays.asList("F", "a (1).txt", "a.txt", "b (1).txt", "b.txt"), rows(front()));
    }

    @Test
    public void folderIntoItselfIsRefused() throws Exception {
        file("A/B/x.txt", "x");
        start();
        select("A");
        action(android.R.string.copy);
        tap("A");
        paste();
        // The paste into A's own subtree is refused at once with a toast; no copy starts and A
        // keeps only B.
        assertEquals("A folder cannot be pasted into itself", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isCopying());
        assertEquals(Collections.singletonList("B"), rows(front()));
    }

    @Test
    public void notificationWhileLeftThenStopAfterTheCurrentFile() throws Exception {
        File pipe = new File(dir("src"), "pipe");
        // A named pipe blocks the copy while reading it until something writes, holding the paste
        // on "pipe"; this needs mkfifo on the host.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        File b = file("src/b.txt", "b");
        dir("dst");
        start();
        tap("dst");
        activity.multiFileCutCopy(Paste.PasteEnum.COPY, MetaFile.from(pipe.getParent()),
                new ArrayList<MetaFile>(Arrays.asList(MetaFile.from(pipe.getPath()), MetaFile.from(b.getPath()))));
        activity.filePaste(front().getCurrentDirectory());
        // Polls every 10 ms, at most 500 times, until the service reports the pipe as the file in
        // progress.
        for (int i = 0; i < 500 && !"pipe".equals(activity.getFileManagerService().getCurrentName()); i++) {
            Thread.sleep(10);
        }
        // Pausing while the paste runs leaves a notification whose intent reopens FileManagerRoot
        // with LAUNCH_DIALOG set.
        controller.pause();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(reopen.getBooleanExtra("LAUNCH_DIALOG", false));
        assertEquals(FileManagerRoot.class.getName(), reopen.getComponent().getClassName());
        controller.resume();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Opening the pipe for writing releases the blocked reader, which then gets "piped".
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("piped".getBytes());
        }
        waitForPaste();
        assertEquals("piped", read("dst/pipe"));
        assertFalse(new File(STORAGE, "dst/b.txt").exists());
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        file("D/x.txt", "x");
        file("y.txt", "y");
        start();
        select("D");
        select("y.txt");
        action(R.string.delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation names what it will delete.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("y.txt"));
        ok(dialog);
        assertFalse(new File(STORAGE, "D").exists());
        assertFalse(new File(STORAGE, "y.txt").exists());
        // The emptied root holds one non-file row, read as null, and the action mode has ended.
        assertEquals(Collections.singletonList(null), rows(front()));
        assertNull(actionMode());
    }

    @Test
    public void renameRefusesEmptyAndTakenNames() throws Exception {
        file("a.txt", "a");
        file("b.txt", "b");
        start();
        select("a.txt");
        // A name of one space counts as empty.
        rename(" ");
        assertEquals("The name is empty", ShadowToast.getTextOfLatestToast());
        rename("b.txt");
        assertEquals("That name is taken", ShadowToast.getTextOfLatestToast());
        // The refused rename leaves b.txt untouched.
        assertEquals("b", read("b.txt"));
        rename("c.txt");
        assertEquals(Arrays.asList("b.txt", "c.txt"), rows(front()));
        assertEquals("a", read("c.txt"));
    }

    @Test
    public void protectedFolderGetsNoCutDeleteOrRename() throws Exception {
        // The public Music folder lies inside STORAGE, so it shows in the root list.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        assertTrue(Arrays.asList(FileManagerCore.DO_NOT_TOUCH).contains(music.getPath()));
        start();
        select(music.getName());
        Menu menu = actionMode().getMenu();
        assertNotNull(menu.findItem(android.R.string.copy));
        // A folder in DO_NOT_TOUCH may be copied, but cut, delete and rename are not offered.
        assertNull(menu.findItem(android.R.string.cut));
        assertNull(menu.findItem(R.string.delete));
        assertNull(menu.findItem(R.string.rename));
    }

    @Test
    public void detailsOfOneAndOfSeveral() throws Exception {
        file("D/x.txt", "123");
        file("D/y.txt", "12345");
        file("z.txt", "12");
        start();
        select("D");
        action(R.string.details);
        String one = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // D holds 3 + 5 bytes, so "8 B"; the date varies, so only the start is checked.
        assertTrue(one, one.startsWith("Name: D\nPath: " + new File(STORAGE, "D").getPath() + "\nSize: 8 B\nModified: "));
        select("z.txt");
        action(R.string.details);
        // D stays selected, so two items: 8 + 2 = 10 B.
        assertEquals("Items: 2\nTotal size: 10 B", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void compressOpenCopyOutAndExtract() throws Exception {
        file("Z/a.txt", "hello");
        dir("dst");
        start();
        select("Z");
        action(R.string.zip_compress_action);
        assertEquals(Arrays.asList("dst", "Z", "Z.zip"), rows(front()));
        // With Z gone, the listing inside Z.zip can only come from the archive.
        FileManagerCore.delete(new File(STORAGE, "Z"));
        tap("Z.zip");
        // Inside the archive the folder entry reads "Z/", slash included.
        tap("Z/");
        assertEquals(Collections.singletonList("a.txt"), rows(front()));
        select("a.txt");
        // Files inside an archive cannot be cut.
        assertNull(actionMode().getMenu().findItem(android.R.string.cut));
        action(android.R.string.copy);
        back();
        // Two backs leave Z/ and then the archive.
        back();
        tap("dst");
        paste();
        waitForPaste();
        assertEquals("hello", read("dst/a.txt"));

        back();
        select("Z.zip");
        action(R.string.zip_extract_action);
        // Extraction runs as a service paste into a folder named after the archive, so the entry
        // Z/a.txt ends in Z/Z/a.txt.
        waitForPaste();
        assertEquals("hello", read("Z/Z/a.txt"));
    }

    @Test
    public void shareUnifiesMimeTypes() throws Exception {
        File a = file("a.txt", "a");
        File b = file("b.html", "b");
        start();
        select("a.txt");
        select("b.html");
        action(R.string.share);
        // The share intent is read from the share history model named "share_history.xml".
        Intent share = ActivityChooserModel.get(activity.getApplicationContext(), "share_history.xml").getIntent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("text/*", share.getType());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(uris.containsAll(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b))));
    }

    @Test
    public void dlnaShareOnlyWithTheServerInstalled() throws Exception {
        File d = dir("D");
        start();
        select("D");
        assertNull(actionMode().getMenu().findItem(R.string.dlna_share));
        // Clears the selection, so the next select opens a new action mode that checks for the
        // server again.
        action(R.string.none_select);
        PackageInfo server = new PackageInfo();
        server.packageName = "com.raltatro.dlnaserv";
        server.applicationInfo = new android.content.pm.ApplicationInfo();
        server.applicationInfo.packageName = server.packageName;
        shadowOf(activity.getPackageManager()).installPackage(server);
        select("D");
        action(R.string.dlna_share);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        // The broadcast goes only to the server's package and carries the folder's file URI.
        assertEquals("com.raltatro.dlnaserv", sent.getPackage());
        assertEquals(Uri.fromFile(d), sent.getData());
    }
}
