package com.raltatro.filemanagerqc;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The servers of the network tests, on this machine only: Apache FtpServer and MINA SSHD in this
 * JVM, Debian's smbd as a process of its own. Host and ports are settings (system properties).
 * Each serves the folder HOME, which holds remote.txt and sub/inner.txt.
 */
final class TestServers {

    static final String HOST = System.getProperty("servers.host", "127.0.0.1");
    static final int FTP_PORT = Integer.getInteger("ftp.port", 2121);
    static final int SFTP_PORT = Integer.getInteger("sftp.port", 2222);
    static final int SMB_PORT = Integer.getInteger("smb.port", 4450);
    static final File HOME = new File("target/test-remote").getAbsoluteFile();

    static final String SMB = "smb://guest:@" + HOST + ":" + SMB_PORT + "/pub/";
    static final String FTP = "ftp://user:pw@" + HOST + ":" + FTP_PORT + "/";
    static final String SFTP = "sftp://user:pw@" + HOST + ":" + SFTP_PORT + "/";

    private static boolean sStarted;

    /** Stops the smbd of an earlier run too, that would hold the port. */
    private static void stopSmbd(File samba) {
        try {
            String pid = new String(Files.readAllBytes(new File(samba, "pid/smbd.pid").toPath())).trim();
            new ProcessBuilder("kill", pid).start().waitFor();
            Thread.sleep(500);
        } catch (Exception e) {
            // none is running
        }
    }

    static synchronized void start() throws Exception {
        // SMB discovery asks this machine alone, and soon gives up
        System.setProperty("jcifs.netbios.baddr", HOST);
        System.setProperty("jcifs.netbios.retryTimeout", "200");
        if (sStarted) {
            return;
        }
        sStarted = true;
        new File(HOME, "sub").mkdirs();
        Files.write(new File(HOME, "remote.txt").toPath(), "remote".getBytes());
        Files.write(new File(HOME, "sub/inner.txt").toPath(), "inner".getBytes());

        FtpServerFactory ftp = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(FTP_PORT);
        ftp.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pw");
        user.setHomeDirectory(HOME.getPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        ftp.getUserManager().save(user);
        ftp.createServer().start();

        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(HOST);
        sshd.setPort(SFTP_PORT);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File("target/test-hostkey").toPath()));
        sshd.setPasswordAuthenticator((name, password, session) -> "user".equals(name) && "pw".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(HOME.toPath()));
        sshd.start();

        File samba = new File("target/test-samba").getAbsoluteFile();
        samba.mkdirs();
        String conf = "[global]\nserver min protocol = NT1\nntlm auth = yes\nsmb ports = " + SMB_PORT
                + "\ninterfaces = lo\nbind interfaces only = yes\ndisable netbios = yes\nmap to guest = Bad User\n";
        for (String dir : new String[] { "private", "lock", "state", "cache", "pid" }) {
            new File(samba, dir).mkdirs();
            conf += dir + " directory = " + samba + "/" + dir + "\n";
        }
        conf += "log file = " + samba + "/log\n[pub]\npath = " + HOME + "\nread only = no\nguest ok = yes\nforce user = root\n";
        File confFile = new File(samba, "smb.conf");
        Files.write(confFile.toPath(), conf.replace("private directory", "private dir").getBytes());
        stopSmbd(samba);
        new ProcessBuilder("smbd", "-D", "-s", confFile.getPath()).inheritIO().start().waitFor();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stopSmbd(samba)));
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(HOST, SMB_PORT)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }
}
