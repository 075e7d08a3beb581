/*
 * Puts every kind of file location the manager handles behind one abstract type, whose subclasses
 * read local files, entries of a .zip, SMB shares, FTP or SFTP servers and shortcuts to saved
 * remote folders. from picks the subclass by the shape of the path, and callers then list, stream,
 * create or test files without knowing the kind. Length and modification time of remote and zipped
 * entries are filled once, when their folder is listed, and kept in fields, so reading them later
 * costs no network access. Streams handed out for zipped and remote files are wrapped, so that
 * closing them also releases the archive, the channel or the pending transfer.
 */
package com.raltatro.filecorelibrary;

import android.net.Uri;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;
import com.raltatro.filecorelibrary.ssh.SSHCredentials;
import com.raltatro.filecorelibrary.ssh.SSHSession;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

/**
 * A file or folder of any kind the file manager reads: local, inside a .zip, on SMB, FTP or SFTP,
 * or a shortcut to a saved remote folder. Remote and zipped folders are told by a trailing "/"
 * in their path, so that making one never touches the network.
 */
public abstract class MetaFile {

    /**
     * Kind of a file; each subclass has one value, except SMB, which tells files from folders.
     */
    public enum FileType {
        JavaFile, ZippedFile, SmbFile, SmbDir, SSHFile, Shortcut
    }

    protected final String mPath;
    /**
     * Cached length and modification time, zero unless a listing set them when it created this
     * object.
     */
    protected long mLength;
    protected long mLastModified;

    protected MetaFile(String path) {
        mPath = path;
    }

    /**
     * The file standing at path, which need not exist yet; null when the path can't be resolved.
     */
    public static MetaFile from(String path) {
        // A null path, such as the parent of the network root, gives null too.
        if (path == null) {
            return null;
        }
        try {
            // Remote schemes are tried first, and a malformed URL makes the result null.
            if (path.startsWith("smb://")) {
                return new SmbMetaFile(path, new SmbFile(path));
            }
            if (path.startsWith("ftp://") || path.startsWith("sftp://") || path.startsWith("ssh://")) {
                return new GenericFTPFile(path);
            }
        } catch (Exception e) {
            return null;
        }
        // Any other relative path or unknown scheme can't be resolved.
        if (!path.startsWith("/")) {
            return null;
        }
        // Each ".zip/" in the path, in any case, is tried in turn, and the first prefix that is a
        // real file becomes the archive: "/sdcard/a.zip/b/c.txt" gives archive "/sdcard/a.zip" and
        // entry "b/c.txt", while a folder merely named "x.zip" is passed over.
        for (int zip = path.toLowerCase().indexOf(".zip/"); zip >= 0; zip = path.toLowerCase().indexOf(".zip/", zip + 1)) {
            File archive = new File(path.substring(0, zip + 4));
            if (archive.isFile()) {
                return new ZippedFile(archive, path.substring(zip + 5));
            }
        }
        // Without an archive, the path is a plain local file or folder.
        return new JavaMetaFile(new File(path));
    }

    /**
     * A shortcut entry of the network root for the saved remote folder at path.
     */
    public static MetaFile shortcut(String path) {
        // An unresolvable path gives no shortcut.
        MetaFile target = from(path);
        return target == null ? null : new Shortcut(target);
    }

    public abstract FileType getFileType();

    public abstract List<MetaFile> listFiles() throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract boolean mkdir() throws IOException;

    public abstract boolean exists();

    public String getAccessPath() {
        return mPath;
    }

    public boolean isDirectory() {
        // Default for remote and zipped files, which never stat the target; local files override
        // it with the real check.
        return mPath.endsWith("/");
    }

    public boolean isFile() {
        return !isDirectory();
    }

    /**
     * The last part of the path; a remote or zipped folder keeps its trailing "/".
     */
    public String getFakeName() {
        String path = mPath.endsWith("/") ? mPath.substring(0, mPath.length() - 1) : mPath;
        return path.substring(path.lastIndexOf('/') + 1) + (mPath.endsWith("/") ? "/" : "");
    }

    /**
     * The folder holding this one, null at the top. Every server sits in the network root smb://.
     */
    public String getParent() {
        if (mPath.equals("smb://")) {
            return null;
        }
        String path = mPath.endsWith("/") ? mPath.substring(0, mPath.length() - 1) : mPath;
        String parent = path.substring(0, path.lastIndexOf('/') + 1);
        return parent.endsWith("://") ? "smb://" : parent;
    }

    public MetaFile getParentFile() {
        return from(getParent());
    }

    public String getParentDisplayPath() {
        return getParent();
    }

    public String getMimeType() {
        if (isDirectory()) {
            return null;
        }
        String mimeType = URLConnection.guessContentTypeFromName(getFakeName().toLowerCase());
        return mimeType == null ? "*/*" : mimeType;
    }

    public Uri getUri() {
        return Uri.parse(mPath);
    }

    public long length() {
        return mLength;
    }

    public long lastModified() {
        return mLastModified;
    }

    /**
     * Only subclasses that can write override this; zipped entries keep false.
     */
    public boolean canWrite() {
        return false;
    }

    public boolean isJavaFile() {
        return false;
    }

    public File getJavaFile() {
        return null;
    }

    public boolean isZippedFile() {
        return false;
    }

    public boolean isSmbFile() {
        return false;
    }

    public boolean isGenericFTPFile() {
        return false;
    }

    public GenericFTPFile getGenericFTPFile() {
        return null;
    }

    public boolean isShortcut() {
        return false;
    }

    /**
     * What ends a transfer once its stream is closed.
     */
    private interface Ending {
        void end() throws IOException;
    }

    /**
     * The wrapped stream is closed first and only then the ending runs, the order an FTP transfer
     * needs, since it can be finished only after its data stream is closed.
     */
    private static InputStream ending(InputStream in, final Ending ending) {
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                super.close();
                ending.end();
            }
        };
    }

    private static OutputStream ending(OutputStream out, final Ending ending) {
        return new FilterOutputStream(out) {
            // FilterOutputStream would otherwise write a block one byte at a time; this passes
            // each block to the underlying stream whole.
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                super.close();
                ending.end();
            }
        };
    }

    /**
     * A file or folder of the local file system; each query asks the File at the time of the call,
     * so nothing is cached.
     */
    private static class JavaMetaFile extends MetaFile {
        private final File mFile;

        JavaMetaFile(File file) {
            super(file.getPath());
            mFile = file;
        }

        public FileType getFileType() {
            return FileType.JavaFile;
        }

        public List<MetaFile> listFiles() throws IOException {
            File[] files = mFile.listFiles();
            // null means the path is not a folder or can't be read; it becomes an exception, so
            // callers can tell it from an empty folder.
            if (files == null) {
                throw new FileNotFoundException(mPath);
            }
            List<MetaFile> list = new ArrayList<MetaFile>();
            for (File f : files) {
                list.add(new JavaMetaFile(f));
            }
            return list;
        }

        public InputStream getInputStream() throws IOException {
            return new FileInputStream(mFile);
        }

        public OutputStream getOutputStream() throws IOException {
            return new FileOutputStream(mFile);
        }

        public boolean mkdir() {
            return mFile.mkdir();
        }

        public boolean exists() {
            return mFile.exists();
        }

        /**
         * Local folders are recognised by the file system, not by a trailing slash.
         */
        public boolean isDirectory() {
            return mFile.isDirectory();
        }

        public String getFakeName() {
            return mFile.getName();
        }

        public String getParent() {
            return mFile.getParent();
        }

        public Uri getUri() {
            return Uri.fromFile(mFile);
        }

        public long length() {
            return mFile.length();
        }

        public long lastModified() {
            return mFile.lastModified();
        }

        public boolean canWrite() {
            return mFile.canWrite();
        }

        public boolean isJavaFile() {
            return true;
        }

        public File getJavaFile() {
            return mFile;
        }
    }

    /**
     * An entry of a .zip, read only; the empty entry is the archive's top folder.
     */
    private static class ZippedFile extends MetaFile {
        private final File mArchive;
        private final String mEntry;

        ZippedFile(File archive, String entry) {
            super(archive.getPath() + "/" + entry);
            mArchive = archive;
            mEntry = entry;
        }

        public FileType getFileType() {
            return FileType.ZippedFile;
        }

        /**
         * Collects the direct children of this entry from the archive's flat entry list. With
         * mEntry "b/", the names "b/c.txt", "b/d/e.txt" and "b/d/" give "b/c.txt" and one "b/d/",
         * since deeper names are cut after their next slash and the map keeps only the first of
         * each. Size and time come from the entry that first yields a child.
         */
        public List<MetaFile> listFiles() throws IOException {
            LinkedHashMap<String, MetaFile> children = new LinkedHashMap<String, MetaFile>();
            // The archive is opened for this listing only and closed on return.
            try (ZipFile zip = new ZipFile(mArchive)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName();
                    // The empty entry matches every name, so at the top of the archive all
                    // first-level names appear.
                    if (name.startsWith(mEntry) && !name.equals(mEntry)) {
                        int slash = name.indexOf('/', mEntry.length());
                        String child = slash < 0 ? name : name.substring(0, slash + 1);
                        if (!children.containsKey(child)) {
                            ZippedFile zf = new ZippedFile(mArchive, child);
                            zf.mLength = entry.getSize();
                            zf.mLastModified = entry.getTime();
                            children.put(child, zf);
                        }
                    }
                }
            }
            return new ArrayList<MetaFile>(children.values());
        }

        public InputStream getInputStream() throws IOException {
            ZipFile zip = new ZipFile(mArchive);
            ZipEntry entry = zip.getEntry(mEntry);
            if (entry == null) {
                zip.close();
                throw new FileNotFoundException(mPath);
            }
            // The ZipFile must stay open while the entry is read, so the returned stream closes it
            // rather than this method.
            return ending(zip.getInputStream(entry), zip::close);
        }

        public OutputStream getOutputStream() throws IOException {
            throw new IOException("read only: " + mPath);
        }

        public boolean mkdir() {
            return false;
        }

        /**
         * True when any entry starts with this one, so a folder with no entry of its own still
         * exists if something lies inside it.
         */
        public boolean exists() {
            try (ZipFile zip = new ZipFile(mArchive)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    if (e.nextElement().getName().startsWith(mEntry)) {
                        return true;
                    }
                }
            } catch (IOException e) {
                // an unreadable archive holds nothing
            }
            return false;
        }

        public String getParent() {
            // The archive's top folder leads out to the folder holding the .zip. Deeper entries
            // use the path rule, and "/sdcard/a.zip/b/" gives "/sdcard/a.zip/", which from
            // resolves to the top folder again.
            return mEntry.isEmpty() ? mArchive.getParent() : super.getParent();
        }

        /**
         * A file URI of the path through the archive, which names no real file.
         */
        public Uri getUri() {
            return Uri.fromFile(new File(mPath));
        }

        public boolean isZippedFile() {
            return true;
        }
    }

    /**
     * A file, folder, server or the network root on SMB, read through jcifs.
     */
    private static class SmbMetaFile extends MetaFile {
        private final SmbFile mFile;

        SmbMetaFile(String path, SmbFile file) {
            super(path);
            mFile = file;
        }

        public FileType getFileType() {
            // Folder or file is told by the trailing slash, with no network request.
            return isDirectory() ? FileType.SmbDir : FileType.SmbFile;
        }

        public List<MetaFile> listFiles() throws IOException {
            List<MetaFile> list = new ArrayList<MetaFile>();
            for (SmbFile f : mFile.listFiles()) {
                // Size and time are read during the listing and cached, so later calls to length
                // and lastModified need no network.
                SmbMetaFile mf = new SmbMetaFile(f.getPath(), f);
                mf.mLength = f.length();
                mf.mLastModified = f.lastModified();
                list.add(mf);
            }
            return list;
        }

        public InputStream getInputStream() throws IOException {
            return new SmbFileInputStream(mFile);
        }

        public OutputStream getOutputStream() throws IOException {
            return new SmbFileOutputStream(mFile);
        }

        public boolean mkdir() throws IOException {
            // SmbFile.mkdir returns nothing and reports failure by throwing, so reaching the next
            // line means success.
            mFile.mkdir();
            return true;
        }

        public boolean exists() {
            try {
                return mFile.exists();
            } catch (IOException e) {
                return false;
            }
        }

        public String getFakeName() {
            return mFile.getName();
        }

        public boolean canWrite() {
            // Nothing can be written into the network root itself.
            return !mPath.equals("smb://");
        }

        public boolean isSmbFile() {
            return true;
        }
    }

    /**
     * A file on an FTP or SFTP server, reached through SSHSession with the credentials of its URL.
     */
    public static class GenericFTPFile extends MetaFile {
        /**
         * Login, path on the server and protocol, all parsed from the URL once at construction.
         */
        private final SSHCredentials mCredentials;
        private final String mRemotePath;
        private final boolean mSftp;

        GenericFTPFile(String path) throws Exception {
            super(path);
            URI uri = new URI(path);
            mSftp = !path.startsWith("ftp://");
            String user = "anonymous";
            String password = "";
            // The user info splits at its first colon: "u:p" gives user "u" and password "p", a
            // lone "u" gives an empty password, and no user info gives "anonymous".
            if (uri.getUserInfo() != null) {
                int colon = uri.getUserInfo().indexOf(':');
                user = colon < 0 ? uri.getUserInfo() : uri.getUserInfo().substring(0, colon);
                password = colon < 0 ? "" : uri.getUserInfo().substring(colon + 1);
            }
            // Without an explicit port, SFTP takes 22 and FTP takes 21; an empty path means the
            // server's root "/".
            int port = uri.getPort() > 0 ? uri.getPort() : (mSftp ? 22 : 21);
            mCredentials = new SSHCredentials(uri.getHost(), port, user, password);
            mRemotePath = uri.getPath().isEmpty() ? "/" : uri.getPath();
        }

        public SSHCredentials getCredentials() {
            return mCredentials;
        }

        public String getRemotePath() {
            return mRemotePath;
        }

        public boolean isSftp() {
            return mSftp;
        }

        public String getNoCredentialsPath() {
            return (mSftp ? "sftp://" : "ftp://") + mCredentials.getRemoteAddress() + ":"
                    + mCredentials.getPort() + mRemotePath;
        }

        public FileType getFileType() {
            return FileType.SSHFile;
        }

        public String getFakeName() {
            // The server's root is shown by its host name with a folder slash.
            return mRemotePath.equals("/") ? mCredentials.getRemoteAddress() + "/" : super.getFakeName();
        }

        public boolean canWrite() {
            return true;
        }

        public boolean isGenericFTPFile() {
            return true;
        }

        public GenericFTPFile getGenericFTPFile() {
            return this;
        }

        /**
         * SSHSession hands out a channel for these credentials, and each caller in this class
         * disconnects it when done. Any failure, including no session, comes out as an
         * IOException.
         */
        private ChannelSftp sftp() throws IOException {
            try {
                ChannelSftp channel = (ChannelSftp) SSHSession.getInstance().getSFTPChannel(mCredentials);
                if (channel == null) {
                    throw new IOException("no SFTP session: " + getNoCredentialsPath());
                }
                return channel;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * The FTP client stays connected after each call here; transfers end with
         * completePendingCommand when their stream closes.
         */
        private FTPClient ftp() throws IOException {
            try {
                FTPClient ftp = SSHSession.getInstance().getFTPClient(mCredentials);
                if (ftp == null) {
                    throw new IOException("no FTP session: " + getNoCredentialsPath());
                }
                return ftp;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * The child URL is built from this one, credentials included, so it logs in the same way;
         * a folder gets a trailing slash, so it counts as a directory without a request.
         */
        private GenericFTPFile child(String name, boolean directory, long length, long lastModified) throws IOException {
            try {
                GenericFTPFile f = new GenericFTPFile(mPath + (mPath.endsWith("/") ? "" : "/") + name
                        + (directory ? "/" : ""));
                f.mLength = length;
                f.mLastModified = lastModified;
                return f;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        public List<MetaFile> listFiles() throws IOException {
            List<MetaFile> list = new ArrayList<MetaFile>();
            if (mSftp) {
                ChannelSftp channel = sftp();
                try {
                    for (Object o : channel.ls(mRemotePath)) {
                        ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
                        SftpATTRS attrs = e.getAttrs();
                        // The listing holds "." and "..", which are dropped; SFTP gives times in
                        // seconds, turned here into milliseconds.
                        if (!e.getFilename().equals(".") && !e.getFilename().equals("..")) {
                            list.add(child(e.getFilename(), attrs.isDir(), attrs.getSize(), attrs.getMTime() * 1000L));
                        }
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                } finally {
                    channel.disconnect();
                }
            } else {
                for (FTPFile f : ftp().listFiles(mRemotePath)) {
                    // A missing FTP timestamp becomes 0.
                    list.add(child(f.getName(), f.isDirectory(), f.getSize(),
                            f.getTimestamp() == null ? 0 : f.getTimestamp().getTimeInMillis()));
                }
            }
            return list;
        }

        public InputStream getInputStream() throws IOException {
            if (mSftp) {
                final ChannelSftp channel = sftp();
                try {
                    return ending(channel.get(mRemotePath), channel::disconnect);
                } catch (Exception e) {
                    channel.disconnect();
                    throw new IOException(e);
                }
            }
            final FTPClient ftp = ftp();
            InputStream in = ftp.retrieveFileStream(mRemotePath);
            // A null stream is the server's refusal, and its last reply becomes the message.
            if (in == null) {
                throw new FileNotFoundException(ftp.getReplyString());
            }
            // completePendingCommand, run when the caller closes the stream, ends the transfer so
            // the shared client can take the next command.
            return ending(in, ftp::completePendingCommand);
        }

        public OutputStream getOutputStream() throws IOException {
            if (mSftp) {
                final ChannelSftp channel = sftp();
                try {
                    // The channel stays connected while the upload runs and disconnects when the
                    // stream closes; if put fails, it is disconnected at once.
                    return ending(channel.put(mRemotePath), channel::disconnect);
                } catch (Exception e) {
                    channel.disconnect();
                    throw new IOException(e);
                }
            }
            final FTPClient ftp = ftp();
            OutputStream out = ftp.storeFileStream(mRemotePath);
            if (out == null) {
                throw new IOException(ftp.getReplyString());
            }
            return ending(out, ftp::completePendingCommand);
        }

        public boolean mkdir() throws IOException {
            if (!mSftp) {
                return ftp().makeDirectory(mRemotePath);
            }
            ChannelSftp channel = sftp();
            try {
                channel.mkdir(mRemotePath);
                return true;
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                channel.disconnect();
            }
        }

        public boolean exists() {
            try {
                if (!mSftp) {
                    FTPClient ftp = ftp();
                    // A file lists as itself and a non-empty folder lists its content; an empty
                    // folder lists nothing, so entering it decides. Entering changes the client's
                    // working folder.
                    return ftp.listFiles(mRemotePath).length > 0 || ftp.changeWorkingDirectory(mRemotePath);
                }
                ChannelSftp channel = sftp();
                try {
                    // stat throws when the path is missing, and the catch below turns that into
                    // false.
                    channel.stat(mRemotePath);
                    return true;
                } finally {
                    channel.disconnect();
                }
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * An entry of the network root standing for a saved remote folder: it acts as that folder.
     */
    private static class Shortcut extends MetaFile {
        private final MetaFile mTarget;

        /**
         * Shares its target's path, so a shortcut and the folder it stands for have the same
         * access path.
         */
        Shortcut(MetaFile target) {
            super(target.getAccessPath());
            mTarget = target;
        }

        public FileType getFileType() {
            return FileType.Shortcut;
        }

        public List<MetaFile> listFiles() throws IOException {
            return mTarget.listFiles();
        }

        public InputStream getInputStream() throws IOException {
            return mTarget.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException {
            return mTarget.getOutputStream();
        }

        public boolean mkdir() throws IOException {
            return mTarget.mkdir();
        }

        public boolean exists() {
            return mTarget.exists();
        }

        /**
         * Always shown as a folder, so it opens like one.
         */
        public boolean isDirectory() {
            return true;
        }

        public String getFakeName() {
            return mTarget.getFakeName();
        }

        public String getParent() {
            // Shortcuts always live in the network root, whatever the target's real parent.
            return "smb://";
        }

        public boolean isSmbFile() {
            return mTarget.isSmbFile();
        }

        public boolean isGenericFTPFile() {
            return mTarget.isGenericFTPFile();
        }

        public GenericFTPFile getGenericFTPFile() {
            return mTarget.getGenericFTPFile();
        }

        public boolean isShortcut() {
            return true;
        }
    }
}
