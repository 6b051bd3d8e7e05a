/*
 * Holds the SSH tunnel settings of one ConnDef as plain mutable fields. In the tests the ConnDef's
 * port is the local end, which BastionTunnel.Cache keys the tunnel by, and remotePort is the
 * server's port as seen from the bastion.
 */
package net.dortefen.dbgoodies.datasourcefactory;

import java.io.File;

/**
 * SSH tunnel part of a connection definition: the bastion to log in to and the remote end to
 * forward the definition's port to.
 */
public class TunnelDef {
    private String bastion;
    private String user;
    /**
     * Left null in the tests' nokey case, where the bastion is asked with no key and refuses the
     * login.
     */
    private File identityFile;
    private String passphrase;
    private String remoteHost;
    /**
     * Primitive, so it reads 0 when never set.
     */
    private int remotePort;

    public String getBastion() {
        return bastion;
    }

    public void setBastion(String bastion) {
        this.bastion = bastion;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public File getIdentityFile() {
        return identityFile;
    }

    public void setIdentityFile(File identityFile) {
        this.identityFile = identityFile;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }
}
