/*
 * Runs an HSQLDB network server on localhost for a single database named plantview. The
 * constructor fixes the port and the base server properties. initialize, called from
 * afterPropertiesSet, then adds the file location with the connection properties appended.
 * doStartDb launches the server and, for a newly created database, switches the system LOB tables
 * to cached. registerDriverConfiguration publishes the driver and JDBC URL as system properties,
 * and doStopDb shuts the server down over JDBC with SHUTDOWN COMPACT.
 */
package co.melnoria.plantview.local.boot.embeddb.impl;

import co.melnoria.jzen.ZenPower;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.hsqldb.persist.HsqlProperties;
import org.hsqldb.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HSQLDbEmbedded extends AbstractDbEmbedded {

    private static final Logger logger = LoggerFactory.getLogger(HSQLDbEmbedded.class);

    private static String serverURL = "jdbc:hsqldb:hsql://localhost:%d/plantview";

    private int port;
    private HsqlProperties serverProperties;
    private Properties hsqlProperties;
    private Server hsqlServer;
    private boolean running = false;

    /**
     * Joins each property as ;key=value, so cache_size 50000 becomes ";hsqldb.cache_size=50000".
     * Order follows the Properties key set, and null properties give an empty suffix.
     */
    private String resolveHsqlProperties() {
        if (hsqlProperties == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for (Object objectKey : hsqlProperties.keySet()) {
            String key = (String) objectKey;
            String value = hsqlProperties.getProperty(key);
            builder.append(";").append(key).append("=").append(value);
        }

        return builder.toString();
    }

    public int getPort() {
        return port;
    }

    public boolean isRunning() {
        if (hsqlServer != null) {
            hsqlServer.checkRunning(running);
        }

        return running;
    }

    public HSQLDbEmbedded(Properties hsqlProperties) {
        this.hsqlProperties = hsqlProperties;

        // The port is chosen in the constructor, before Spring injection, so it depends only on
        // system properties.
        resolveInternalPort();

        serverProperties = new HsqlProperties();
        // Index 0 ties the alias plantview to the server.database.0 path that initialize sets.
        serverProperties.setProperty("server.dbname." + 0, "plantview");
        serverProperties.setProperty("server.port", String.valueOf(port));
    }

    private void resolveInternalPort() {
        port = resolveServerPort();
        if (port < 0) {
            port = randomServerPort();
        }
    }

    public boolean doStartDb() {
        // A start needs a successful allocation and happens at most once per instance, because
        // hsqlServer is never set back to null.
        if (hsqlServer == null && databaseLocation != null) {
            hsqlServer = new Server();
            hsqlServer.setLogWriter(null);
            hsqlServer.setSilent(true);

            try {
                hsqlServer.setProperties(serverProperties);
                hsqlServer.start();
                running = true;

                logger.info("Server started");
                return true;
            }
            catch (Exception x) {
                startupError = x.getMessage();
                logger.error("Error starting server", x);
            }
            finally {
                // The LOB change runs in finally, but it acts only when the start succeeded and
                // the folder is new.
                setLobToCached();
            }
        }

        return false;
    }

    private void setLobToCached() {
        if (running && databaseLocation.isCreated()) {
            Properties properties = new Properties();
            ZenPower.pushYaYa(properties, "SECRET_PLACEHOLDER_1");

            try (Connection connection = DriverManager.getConnection(String.format(serverURL, port), properties)) {
                try (Statement statement = connection.createStatement()) {
                    statement.addBatch("SET TABLE SYSTEM_LOBS.BLOCKS TYPE CACHED");
                    statement.addBatch("SET TABLE SYSTEM_LOBS.LOBS TYPE CACHED");
                    statement.addBatch("SET TABLE SYSTEM_LOBS.PARTS TYPE CACHED");
                    statement.addBatch("SET TABLE SYSTEM_LOBS.LOB_IDS TYPE CACHED");
                    statement.executeBatch();
                    connection.commit();
                    logger.info("Lobs cached");
                }
            }
            catch (SQLException e) {
                logger.error("ERROR changing LOB type", e);
            }
        }
    }

    public boolean doStopDb() {
        if (hsqlServer != null) {
            try {
                Properties properties = new Properties();
                ZenPower.pushYaYa(properties, "SECRET_PLACEHOLDER_1");
                Connection con = DriverManager.getConnection(String.format(serverURL, port), properties);
                // SHUTDOWN COMPACT closes the database after rewriting its files; a one-second
                // pause follows before returning true.
                con.createStatement().execute("SHUTDOWN COMPACT");
                running = false;
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                }

                logger.info("Server stopped");
                return true;
            }
            catch (SQLException e) {
                logger.error("ERROR shutting down server", e);
            }
        }

        return false;
    }

    public void registerDriverConfiguration() {
        System.setProperty("datasource.driver", "org.hsqldb.jdbcDriver");
        System.setProperty("datasource.url", String.format(serverURL, port));
        ZenPower.pushYaYa(System.getProperties(), "SECRET_PLACEHOLDER_2");
    }

    public void initialize() {
        if (encryption) {
            ZenPower.pushPushYaYa(hsqlProperties, "SECRET_PLACEHOLDER_3");
        }

        if (databaseLocation.isCreated()) {
            ZenPower.pushYaYa(hsqlProperties, "SECRET_PLACEHOLDER_2");
        }

        // For example, a location of /home/u/.viinplan/metadata gives
        // file:/home/u/.viinplan/metadata followed by the ;key=value suffix.
        serverProperties.setProperty("server.database." + 0, "file:" + databaseLocation.getLocationPath() + resolveHsqlProperties());
    }

    @Override
    String[] additionalDatabasePaths() {
        // The database files live in a metadata subfolder of the allocated root.
        return new String[] { "metadata" };
    }

}
