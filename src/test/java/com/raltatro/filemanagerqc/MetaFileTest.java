package com.raltatro.filemanagerqc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raltatro.filecorelibrary.FileManagerCore;
import com.raltatro.filecorelibrary.MetaFile;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The rules of the file core that the jobs rest on, with the remote kinds against real servers.
 */
public class MetaFileTest extends AppTestBase {

    static String read(MetaFile f) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileManagerCore.copy(f.getInputStream(), out);
        return out.toString();
    }

    static List<String> names(MetaFile dir) throws Exception {
        List<String> names = new ArrayList<String>();
        for (MetaFile f : dir.listFiles()) {
            names.add(f.getFakeName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void pathKindsAreToldApart() throws Exception {
        File local = file("a.txt", "a");
        assertTrue(MetaFile.from(local.getPath()).isJavaFile());
        assertTrue(MetaFile.from(new File(STORAGE, "not/yet").getPath()).isJavaFile());
        MetaFile smb = MetaFile.from("smb://");
        assertTrue(smb.isSmbFile() && smb.isDirectory());
        assertEquals(MetaFile.FileType.SmbDir, smb.getFileType());
        MetaFile ftp = MetaFile.from("ftp://me:secret@host/dir/");
        assertTrue(ftp.isGenericFTPFile() && ftp.isDirectory());
        assertEquals(MetaFile.FileType.SSHFile, ftp.getFileType());
        assertEquals("ftp://host:21/dir/", ftp.getGenericFTPFile().getNoCredentialsPath());
        assertEquals("sftp://host:22/x", MetaFile.from("ssh://host/x").getGenericFTPFile().getNoCredentialsPath());
        assertNull(MetaFile.from("relative/path"));
        assertNull(MetaFile.from("http://host/"));
        assertTrue(MetaFile.shortcut(ftp.getAccessPath()).isShortcut());
    }

    @Test
    public void parentsStopAtTheTop() {
        assertEquals(STORAGE.getPath(), MetaFile.from(new File(STORAGE, "a").getPath()).getParent());
        assertNull(MetaFile.from("/").getParentFile());
        assertEquals("smb://h/share/", MetaFile.from("smb://h/share/d/").getParent());
        assertEquals("smb://", MetaFile.from("smb://h/").getParent());
        assertNull(MetaFile.from("smb://").getParent());
        assertEquals("smb://", MetaFile.from("ftp://u:p@h:21/").getParent());
        assertEquals("ftp://u:p@h:21/d/", MetaFile.from("ftp://u:p@h:21/d/f").getParentDisplayPath());
    }

    @Test
    public void zipIsListedAndReadButNotWritten() throws Exception {
        File zip = new File(STORAGE, "z.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("d/e.txt"));
            out.write("entry".getBytes());
            out.putNextEntry(new ZipEntry("top.txt"));
        }
        MetaFile root = MetaFile.from(zip.getPath() + "/");
        assertTrue(root.isZippedFile() && root.isDirectory());
        assertFalse(root.canWrite());
        assertEquals(STORAGE.getPath(), root.getParent());
        assertEquals(Arrays.asList("d/", "top.txt"), names(root));
        MetaFile entry = MetaFile.from(zip.getPath() + "/d/e.txt");
        assertEquals(zip.getPath() + "/d/", entry.getParent());
        assertEquals("entry", read(entry));
        assertFalse(MetaFile.from(zip.getPath() + "/none").exists());
    }

    @Test
    public void mimeTypesFromTheName() {
        assertEquals("application/zip", MetaFile.from("/x/A.ZIP").getMimeType());
        assertEquals("image/jpeg", MetaFile.from("/x/p.jpg").getMimeType());
        assertEquals("*/*", MetaFile.from("/x/p.qqq").getMimeType());
        assertNull(MetaFile.from("smb://h/share/").getMimeType());
    }

    @Test
    public void freeTargetNeverReplaces() throws Exception {
        file("a.txt", "a");
        file("a (1).txt", "a");
        dir("F.d");
        assertEquals(new File(STORAGE, "a (2).txt").getPath(),
                FileManagerCore.getFreeTarget(MetaFile.from(new File(STORAGE, "a.txt").getPath())).getAccessPath());
        assertEquals(new File(STORAGE, "F.d (1)").getPath(),
                FileManagerCore.getFreeTarget(MetaFile.from(new File(STORAGE, "F.d").getPath())).getAccessPath());
    }

    @Test
    public void remoteKindsListReadAndWrite() throws Exception {
        TestServers.start();
        for (String base : new String[] { TestServers.SMB, TestServers.FTP, TestServers.SFTP }) {
            MetaFile dir = MetaFile.from(base);
            assertTrue(base, names(dir).containsAll(Arrays.asList("remote.txt", "sub/")));
            assertEquals("inner", read(MetaFile.from(base + "sub/inner.txt")));
            MetaFile target = MetaFile.from(base + "sub/new.txt");
            try (OutputStream out = target.getOutputStream()) {
                out.write(base.getBytes());
            }
            assertTrue(target.exists());
            assertEquals(base, read(target));
            assertFalse(MetaFile.from(base + "sub/none.txt").exists());
            new File(TestServers.HOME, "sub/new.txt").delete();
        }
    }
}
