/*
 * Keeps one shared instance that caches connected JSch sessions and Commons Net FTP clients per
 * credentials, and records the last SFTP channel opened on each session. getSFTPChannel goes
 * through getSession, which reuses a cached session, reconnects it, or builds a new
 * password-authenticated one. If opening the channel fails, the session is dropped and one retry
 * is made on a fresh session. getFTPClient reuses a cached client only while it is still
 * connected; otherwise it logs in a new client in binary, passive mode.
 */
package com.raltatro.filecorelibrary.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.auth.AuthenticationException;

public class SSHSession {
   
    /**
     * Created lazily by getInstance; every cache below lives on this one object.
     */
    private static SSHSession sshSession = null;
    /**
     * Lookups scan the entries with SSHCredentials.equals, while put relies on the key's hashing,
     * so both must agree for entries to be replaced.
     */
    private HashMap<SSHCredentials, Session> sessions = new HashMap<SSHCredentials, Session>();
    private HashMap<SSHCredentials, FTPClient> ftpClients = new HashMap<SSHCredentials, FTPClient>();
    /**
     * An entry is written before connect so that a failed connect can clear it again.
     */
    private HashMap<Session, Channel> sftpChannels = new HashMap<Session, Channel>();

    /**
     * A new "sftp" channel is opened on every call. A JSchException from open or connect
     * disconnects and evicts the session, then retries once on a new session; a second failure
     * propagates to the caller.
     */
    public Channel getSFTPChannel(SSHCredentials cred) throws JSchException {
        Channel channel = null;
        Session session = getSession(cred);

        if(session != null) {
            try {
                channel = session.openChannel("sftp");
                sftpChannels.put(session, channel);
                channel.connect();
            } catch (JSchException e) {
                sftpChannels.remove(session);
                session.disconnect();
                removeSession(cred);
                channel = null;
                Session newSession = getSession(cred);
                if(newSession != null) {
                    channel = newSession.openChannel("sftp");
                    channel.connect();
                    sftpChannels.put(newSession, channel);
                }
            }
        }

        return channel;
    }

    /**
     * Eviction does not disconnect the session. The break ends iteration right after the map
     * changes.
     */
    public void removeSession(SSHCredentials cred) {
        for (HashMap.Entry<SSHCredentials, Session> e: sessions.entrySet()) {
            if(e.getKey().equals(cred)) {
                sessions.remove(e.getKey());
                break;
            }
        }
    }

    public void removeFTPClient(SSHCredentials cred) {
        for (HashMap.Entry<SSHCredentials, FTPClient> e: ftpClients.entrySet()) {
            if(e.getKey().equals(cred)) {
                ftpClients.remove(e.getKey());
                break;
            }
        }
    }

    /**
     * A negative mode skips setFileType, and getFTPClient passes FTP.BINARY_FILE_TYPE. A failed
     * login logs out and throws. A non-positive final reply disconnects the client and returns
     * null. The result is not cached here.
     */
    public FTPClient getNewFTPClient(SSHCredentials cred, int mode) throws SocketException, IOException, AuthenticationException {
        FTPClient ftp = new FTPClient();
        ftp.connect(cred.getRemoteAddress(), cred.getPort());
        if(!ftp.login(cred.getUsername(), cred.getPassword())) {
            ftp.logout();
            ftp.disconnect();
            throw new AuthenticationException();
        }
        if (mode >= 0) {
            ftp.setFileType(mode);
        }
        // This is the reply to setFileType when it ran, otherwise the reply to login.
        int reply = ftp.getReplyCode();
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftp.disconnect();
            ftp = null;
        } else {
            ftp.enterLocalPassiveMode();
        }
        return ftp;
    }

    /**
     * A cached client that is no longer connected is skipped, and the new client then overwrites
     * its entry under the equal key. A null result is never cached.
     */
    public FTPClient getFTPClient(SSHCredentials cred) throws SocketException, IOException, AuthenticationException {
        for (HashMap.Entry<SSHCredentials, FTPClient> e: ftpClients.entrySet()) {
            if(e.getKey().equals(cred) && e.getValue().isConnected()) {
                return e.getValue();
            }
        }
        FTPClient ftp = getNewFTPClient(cred, FTP.BINARY_FILE_TYPE);
        if(ftp != null) {
            ftpClients.put(cred, ftp);
        }
        return ftp;
    }

    /**
     * A disconnected cached session is reconnected in place. A new session connects before it is
     * cached, so a failed connect throws and leaves nothing cached.
     */
    public Session getSession(SSHCredentials cred) throws JSchException {
        for (HashMap.Entry<SSHCredentials, Session> e: sessions.entrySet()) {
            if(e.getKey().equals(cred)) {
                if(!e.getValue().isConnected()) {
                    try {
                        e.getValue().connect();
                    } catch (JSchException e2) {
                        removeSession(cred);
                        // After removal no entry matches, so the recursive call goes on to build a
                        // new session.
                        return getSession(cred);//get a new one
                    }
                }
                return e.getValue();
            }
        }

        JSch jsch=new JSch();

        Session session=jsch.getSession(cred.getUsername(), cred.getRemoteAddress(), cred.getPort());
        session.setPassword(cred.getPassword());
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);
        session.connect();
        sessions.put(cred, session);

        return session;
    }

    /**
     * Created on first call, with no locking around the null check.
     */
    public static SSHSession getInstance() {
        if(sshSession == null) {
            sshSession = new SSHSession();
        }

        return sshSession;
    }
}
