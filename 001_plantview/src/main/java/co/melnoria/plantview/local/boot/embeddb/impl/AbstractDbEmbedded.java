/*
 * Lifecycle that embedded database beans share. After Spring injects the boot strategy, allocation
 * strategy and environment, afterPropertiesSet allocates the folder and calls the subclass's
 * initialize. It does this only when this process is the booting instance and allocation
 * succeeded. An allocation failure is stored as startupError rather than thrown. startDb and
 * stopDb check isRunning and then delegate to doStartDb and doStopDb; after a successful start,
 * startDb calls registerDriverConfiguration.
 */
package co.melnoria.plantview.local.boot.embeddb.impl;

import co.melnoria.plantview.local.boot.embeddb.DbAllocationStrategy;
import co.melnoria.plantview.local.boot.embeddb.DbEmbedded;
import co.melnoria.plantview.local.boot.embeddb.LocationStatus;
import co.melnoria.plantview.local.boot.master.MasterBootStrategy;

import java.io.IOException;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.util.SocketUtils;

public abstract class AbstractDbEmbedded implements DbEmbedded, InitializingBean {

    @Autowired
    MasterBootStrategy bootStrategy;
    @Autowired
    DbAllocationStrategy allocationStrategy;
    @Autowired
    Environment environment;

    protected LocationStatus databaseLocation;
    protected boolean encryption;
    protected String startupError = null;
    protected Thread shutdownHook;

    public boolean isEncryption() {
        return encryption;
    }

    @Override
    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    /**
     * Returns the port from the datasource.port system property, or -1 when the property is absent
     * or blank; a non-numeric value throws NumberFormatException.
     */
    protected int resolveServerPort() {
        String systemPort = System.getProperty("datasource.port");
        if (systemPort != null && !systemPort.trim().isEmpty()) {
            return Integer.parseInt(systemPort);
        }

        return -1;
    }

    /**
     * Picks a free port in the dynamic range 49152-65535 and writes it back to datasource.port, so
     * later lookups in this JVM get the same port.
     */
    protected int randomServerPort() {
        int port = SocketUtils.findAvailableTcpPort(49152, 65535);
        System.setProperty("datasource.port", String.valueOf(port));
        return port;
    }

    public String startupErrorMessage() {
        return startupError;
    }

    public void registerShutdownHook() {
        // The null check stops repeated calls from adding more than one hook.
        if (shutdownHook == null) {
            shutdownHook = new Thread() {
                @Override
                public void run() {
                    stopDb();
                }
            };
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }
    }

    public void startDb() {
        if (!isRunning() && doStartDb()) {
            registerDriverConfiguration();
        }
    }

    public void stopDb() {
        if (isRunning()) {
            doStopDb();
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (bootStrategy.isBoot()) {
            try {
                databaseLocation = allocationStrategy.allocateDatabase(additionalDatabasePaths());
            }
            catch (IOException e) {
                startupError = e.getMessage();
            }

            // A failed allocation leaves databaseLocation null, and a null location stops
            // HSQLDbEmbedded.doStartDb from starting a server.
            if (startupError == null) {
                initialize();
            }
        }

    }

    abstract String[] additionalDatabasePaths();

    abstract void initialize();

    abstract boolean doStartDb();

    abstract boolean doStopDb();

}
