/*
 * Holds the server address, port, user name and password of one remote login, fixed at
 * construction. Because equals and hashCode compare all four fields, equal credentials can serve
 * as the same map key.
 */
package com.raltatro.filecorelibrary.ssh;

import java.util.Objects;

public class SSHCredentials {

    private final String mRemoteAddress;
    private final int mPort;
    private final String mUsername;
    private final String mPassword;

    public SSHCredentials(String remoteAddress, int port, String username, String password) {
        mRemoteAddress = remoteAddress;
        mPort = port;
        mUsername = username;
        mPassword = password;
    }

    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    public int getPort() {
        return mPort;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    /**
     * Null fields compare equal to null through Objects.equals, and hashCode mixes the same four
     * fields, so equal instances hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SSHCredentials))
            return false;
        SSHCredentials c = (SSHCredentials) o;
        return mPort == c.mPort && Objects.equals(mRemoteAddress, c.mRemoteAddress)
                && Objects.equals(mUsername, c.mUsername) && Objects.equals(mPassword, c.mPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mRemoteAddress, mPort, mUsername, mPassword);
    }
}
