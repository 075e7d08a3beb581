package com.raltatro.filemanagerqc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.raltatro.filecorelibrary.MetaFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;

public class NetworkTest extends AppTestBase {

    @Before
    public void setUpServersAndShortcuts() throws Exception {
        TestServers.start();
        Context app = RuntimeEnvironment.getApplication();
        ShortcutDbAdapter db = new ShortcutDbAdapter(app).open();
        db.insertShortcut(TestServers.SMB);
        db.close();
        FTPShortcutDbAdapter.FILEMANAGER.loadShortcuts(app);
        for (String path : new String[] { TestServers.FTP, TestServers.SFTP }) {
            FTPShortcutDbAdapter.FILEMANAGER.addToShortcutList(
                    FTPShortcutDbAdapter.FTPShortcut.createFromSSHFile(MetaFile.from(path).getGenericFTPFile()));
        }
    }

    void openStorage(int storageId, String expectedRow, int rowCount) throws Exception {
        activity.findViewById(storageId).performClick();
        waitForRows(expectedRow, rowCount);
    }

    /** Remote folders are listed on a worker thread. */
    void waitForRows(String name, int rowCount) throws Exception {
        for (int i = 0; i < 200 && !(rows(front()).contains(name) && rows(front()).size() == rowCount); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(name + " in " + rows(front()), rows(front()).contains(name));
        assertEquals(rowCount, rows(front()).size());
    }

    void restart(int shortcuts) throws Exception {
        launch();
        closeDrawer();
        openStorage(R.string.network_storage, "pub/", shortcuts);
    }

    @Test
    public void shortcutsBrowseCopyAddAndRemove() throws Exception {
        restart(3);
        tap("pub/");
        waitForRows("remote.txt", 2);
        select("remote.txt");
        action(android.R.string.copy);
        openStorage(R.string.internal_storage, null, 1);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.string.paste));
        waitForPaste();
        assertEquals("remote", new String(Files.readAllBytes(new File(STORAGE, "remote.txt").toPath())));

        openStorage(R.string.network_storage, "pub/", 3);
        tap(TestServers.HOST + "/");
        waitForRows("sub/", 2);
        select("sub/");
        action(R.string.add_to_shortcuts);
        openStorage(R.string.network_storage, "sub/", 4);

        restart(4);
        select("sub/");
        action(R.string.remove_from_shortcuts);
        waitForRows("pub/", 3);
        restart(3);
    }

    @Test
    public void networkIndexOnEngBuilds() throws Exception {
        ShadowBuild.setType("eng");
        restart(3);
        select("pub/");
        action(R.string.scan_network_index);
        Intent scan = shadowOf().getBroadcastIntents().get(0);
        assertEquals("com.raltatro.networkindexer.action.SCAN", scan.getAction());
        assertEquals(TestServers.SMB, scan.getStringExtra("path"));
    }

    static org.robolectric.shadows.ShadowApplication shadowOf() {
        return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }
}
