/*
 * Lifecycle contract for an embedded database server: start, stop, port, encryption flag, startup
 * error and driver registration.
 */
package co.melnoria.plantview.local.boot.embeddb;

public interface DbEmbedded {

    String startupErrorMessage();

    void registerShutdownHook();

    void setEncryption(boolean encryption);

    boolean isEncryption();

    int getPort();

    void startDb();

    void registerDriverConfiguration();

    boolean isRunning();

    void stopDb();

}
