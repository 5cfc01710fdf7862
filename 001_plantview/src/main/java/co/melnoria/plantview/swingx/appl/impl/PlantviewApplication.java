/*
 * Spring-managed Application subclass that boots the local runtime. initAndGo runs preInit, shows
 * the splash only when the master bootstrap allows booting, then calls start. Its init checks for
 * an instance that is already running, then the boot permission, then the clean-database flag. It
 * then starts the embedded database and, if enabled, the embedded web server, blocking until each
 * start call returns, and hands over to the tray controller. canExit stops both services.
 */
package co.melnoria.plantview.swingx.appl.impl;

import co.melnoria.plantview.local.boot.embeddb.DbAllocationStrategy;
import co.melnoria.plantview.local.boot.embeddb.DbEmbedded;
import co.melnoria.plantview.local.boot.embedserver.ServerEmbedded;
import co.melnoria.plantview.local.boot.master.MasterBootStrategy;
import co.melnoria.plantview.swingx.SplashScreen;
import co.melnoria.plantview.swingx.appl.Application;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlantviewApplication extends Application {

    private static final Logger logger = LoggerFactory.getLogger(Application.class);
    
    /**
     * Read once when the class loads. Boolean.parseBoolean treats only a case-insensitive "true"
     * as true, so -Dwebserver.active=yes turns the server off.
     */
    public static final boolean START_WEBSERVER = Boolean.parseBoolean(System.getProperty("webserver.active", "true"));
 
    /**
     * When set, init deletes the embedded database and then calls exit instead of booting.
     */
    public static final boolean CLEAR_DB_EMBEDDED = Boolean.parseBoolean(System.getProperty("viinplan.clean", "false"));
    public static final boolean BROWSER_AUTO_OPEN = Boolean.parseBoolean(System.getProperty("browser.autoopen", "true"));

 

    @Autowired
    private SplashScreen splashScreen;

    @Autowired
    private JFrameTrayController jFrameTrayController;

    @Autowired
    private MasterBootStrategy masterBootStrategy;

    @Autowired
    private DbAllocationStrategy dbAllocationStrategy;

    @Autowired
    private DbEmbedded dbEmbedded;

    @Autowired
    private ServerEmbedded serverEmbedded;

  

    @Override
    public String getName() {
        return i18n.applicationName();
    }

    @Override
    protected void postInit() {
        // The splash is closed only after the base class's postInit has run.
        super.postInit();
        // close splash
        closeSplashScreen();
    }

    @Override
    protected boolean canExit() {
        // close service db-embedded
        dbEmbedded.stopDb();
        // close server
        serverEmbedded.stopServer();
        // allows exit
        return true;
    }

    @Override
    protected void init() {
        // check app is running
        if (masterBootStrategy.isRunning() && serverEmbedded.isRunningExternal()) {
            closeSplashScreen();
            // open the already running instance in the browser, before this instance exits
            try {
                jFrameTrayController.openBrowser().join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exit();
        }
        // check master-bootstrap!
        if (!masterBootStrategy.isBoot()) {
            closeSplashScreen();
            JOptionPane.showMessageDialog(null, masterBootStrategy.bootMessage(), i18n.bootError(),
                    JOptionPane.ERROR_MESSAGE);
            exit();
        }
        // clean up
        if (CLEAR_DB_EMBEDDED) {
            try {
                dbAllocationStrategy.deleteDatabase();
            } catch (IOException x) {
                logger.error(x.getMessage());
            }
            // exit follows the delete whether or not it succeeded; an IOException only has its
            // message logged.
            exit();
        }
        // boot db-embedded
        try {
            // startDb runs on a single-thread executor, and get() blocks until it finishes. An
            // exception thrown inside arrives as an ExecutionException and is rethrown wrapped in
            // a RuntimeException.
            Executors.newSingleThreadExecutor().submit(() -> {
                dbEmbedded.startDb();
                return null;
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
        // A start that returned without throwing can still leave the database down. isRunning is
        // checked, and the database's own error message is shown.
        if (!dbEmbedded.isRunning()) {
            closeSplashScreen();
            JOptionPane.showMessageDialog(null, dbEmbedded.startupErrorMessage(), i18n.dbError(),
                    JOptionPane.ERROR_MESSAGE);
            exit();
        }
        // boot server embedded (opt, DEV-MODE!)
        if (START_WEBSERVER) {
            try {
                Executors.newSingleThreadExecutor().submit(() -> {
                    serverEmbedded.startServer();
                    return null;
                }).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
            if (!serverEmbedded.isRunning()) {
                closeSplashScreen();
                JOptionPane.showMessageDialog(null, serverEmbedded.startupErrorMessage(), i18n.serverError(),
                        JOptionPane.ERROR_MESSAGE);
                exit();
            }
            // serve runs on its own named thread, so init goes on to the tray setup without
            // waiting for it.
            new Thread("server-embedded-thread") {
                public void run() {
                    serverEmbedded.serve();
                }
            }.start();
        }
        // startup, jframe tray
        jFrameTrayController.init();
    }

    public void initAndGo() {
        preInit();
        // boot-by-master-bootstrap?
        if (masterBootStrategy.isBoot()) {
            showSplashScreen();
        }
        start();
    }

    public void showSplashScreen() {
        splashScreen.showSplash();
    }

    public void showSplashScreen(String message) {
        splashScreen.showSplash(message);
    }

    public void closeSplashScreen() {
        splashScreen.closeSplash();
    }

}
