/*
 * Opens an SSH session to a bastion host with JSch and forwards a local port through it to a
 * remote host and port. Fields are filled through the setters before connect. connect reads
 * ~/.ssh/known_hosts when it exists, offers the identity file if one is set, and answers every
 * prompt through AutomatedUserInfo, so no user input is needed. Cache holds open tunnels in a
 * process-wide map keyed by local port, so a later connection definition on that port can reuse
 * one.
 */
package net.dortefen.dbgoodies.datasourcefactory;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BastionTunnel {
    private File idFile;
    private String passphrase;
    private String bastion;
    private String user;
    /**
     * Standard SSH port unless set otherwise.
     */
    private int bastionPort = 22;
    private int localPort;
    private String remoteHost;
    private int remotePort;
    private Session session;

    public BastionTunnel() {
        super();
    }

    public File getIdentityFile() {
        return idFile;
    }

    public void setIdentityFile(File idFile) {
        this.idFile = idFile;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public String getBastion() {
        return bastion;
    }

    public void setBastion(String bastionHost) {
        this.bastion = bastionHost;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public int getBastionPort() {
        return bastionPort;
    }

    public void setBastionPort(int bastionPort) {
        this.bastionPort = bastionPort;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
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

    /**
     * One session per instance: session is cleared only when connect fails, so a second connect
     * throws even after disconnect.
     */
    public void connect() throws JSchException {
        if (session != null) {
            throw new JSchException("Session cannot already be set");
        }

        JSch jsch = new JSch();

        // With no known_hosts file the bastion's key is unknown, and JSch's default host-key check
        // then asks promptYesNo, which here refuses.
        File knownHosts = new File(new File(System.getProperty("user.home"), ".ssh"), "known_hosts");
        if (knownHosts.isFile()) {
            jsch.setKnownHosts(knownHosts.getAbsolutePath());
        }

        if (idFile != null) {
            // Without a passphrase the key file is loaded as an unencrypted key.
            if (passphrase == null) {
                jsch.addIdentity(idFile.getAbsolutePath());
            }
            else {
                jsch.addIdentity(idFile.getAbsolutePath(), passphrase);
            }
        }

        // getSession only creates the session; no network traffic happens until connect.
        session = jsch.getSession(user, bastion, bastionPort);

        UserInfo userInfo = new AutomatedUserInfo();
        session.setUserInfo(userInfo);
        try {
            session.connect();
            // Forwarding is set up only after login succeeds, since it needs an authenticated
            // session.
            session.setPortForwardingL(localPort, remoteHost, remotePort);
        }
        catch (JSchException ex) {
            // Also closes a session whose login succeeded but whose forward failed, for instance
            // when localPort is already bound.
            session.disconnect();
            session = null;
            throw ex;
        }
    }

    public void disconnect() {
        if (session != null) {
            // The tunnel stays in Cache; removing its port entry is left to the caller.
            session.disconnect();
        }
    }


    /**
     * Supplies no password, passphrase or keyboard-interactive answers, so login depends on the
     * identity added to JSch; yes/no questions are logged at warn level and answered no, and other
     * messages go to trace.
     */
    public static class AutomatedUserInfo implements UserInfo, UIKeyboardInteractive {
        private static Logger logger = LoggerFactory.getLogger(AutomatedUserInfo.class);

        @Override
        public String getPassword() { return null; }
        @Override
        public boolean promptYesNo(String string) {
            logger.warn(string);
            return false;
        }
        @Override
        public String getPassphrase() { return null; }
        @Override
        public boolean promptPassphrase(String message){
            return true;
        }
        @Override
        public boolean promptPassword(String message){
            return true;
        }
        @Override
        public void showMessage(String message){
            logger.trace(message);
        }
        @Override
        public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo){
            return null;
        }
    }

    /**
     * put refuses a second tunnel on a port that already holds one: put(5433, a) followed by
     * put(5433, b) throws, while remove frees the port without disconnecting.
     */
    public static class Cache {
        private static Map<Integer, BastionTunnel> cache = new HashMap<Integer, BastionTunnel>();

        public static void put(int localPort, BastionTunnel bt) throws Exception {
            if (cache.get(localPort) != null) {
                throw new Exception(String.format("Port [%d] is already being used for a tunnel", localPort));
            }
            cache.put(localPort, bt);
        }

        public static BastionTunnel get(int localPort) {
            return cache.get(localPort);
        }

        public static BastionTunnel remove(int localPort) {
            return cache.remove(localPort);
        }

        public static boolean exists(int localPort) {
            return cache.containsKey(localPort);
        }
    }
}
