/*
 * Spring component that sets up the hidden frame behind the system tray icon and the tray's popup
 * menu, and opens the application URL in a browser. Its init configures the frame, adds the menu
 * bar and the tray items, activates the tray and shows a start message. It may then change the
 * tooltip and open the browser. Both the frame's close handler and the tray's exit item end in an
 * application exit.
 */
package co.melnoria.plantview.swingx.appl.impl;

import co.melnoria.plantview.local.boot.embedserver.ServerEmbedded;
import co.melnoria.plantview.local.boot.i18n.I18NMessages;
import co.melnoria.plantview.local.components.browser.web.AppBrowserService;
import co.melnoria.plantview.swingx.DynamicAction;
import co.melnoria.plantview.swingx.ImageHelper;
import co.melnoria.plantview.swingx.JFrameTray;
import co.melnoria.plantview.swingx.MnemonicHelper;
import co.melnoria.plantview.swingx.appl.Application;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Controller JFrameTray
 */
@Component
public class JFrameTrayController {

    private static final Logger logger = LoggerFactory.getLogger(JFrameTrayController.class);

    @Autowired
    private I18NMessages i18n;

    @Autowired
    private JFrameTray jFrameTray;

    @Autowired
    private PlantviewApplication application;

    @Autowired
    private SwingxResourceHandler resourceHandler;

    @Autowired
    private ServerEmbedded serverEmbedded;

    @Autowired
    private AppBrowserService appBrowserService;

  

    public void init() {
        // config frame 
        setupJFrameTray();
        // create pane
        createPane();
        // create menu
        createMenu();
        // config TrayIcon menu
        configureTrayIconMenu();
        // active tray
        jFrameTray.trayActive();
        // messages tray ui
        jFrameTray.showTrayInfoMessage(i18n.trayMessagePlantviewOn_Caption(), i18n.trayMessagePlantviewOn(""));
        // alter tooltip
        if (!PlantviewApplication.START_WEBSERVER) {
            // When the built-in web server is not started, the tooltip shows the development text
            // built around the application URL.
            jFrameTray.setTrayTooltip(i18n.trayTooltipDev(serverEmbedded.applicationURL()));
        }
        // auto browser open
        if (PlantviewApplication.BROWSER_AUTO_OPEN) {
            // The browser opens on its own thread, so init does not wait for it.
            openBrowser();
        }
    }

    private void setupJFrameTray() {
        // A null argument centers the frame on screen; the frame stays invisible after setup.
        jFrameTray.setLocationRelativeTo(null);
        jFrameTray.setVisible(false);
        jFrameTray.setTitle(i18n.frameTitle());
        // resource icon app
        jFrameTray.setIconImage(ImageHelper.createImage(resourceHandler.getPath("viinplan.png"), 32, 32));
        // With DO_NOTHING_ON_CLOSE, closing the window does nothing by itself. The listener below
        // deactivates the tray, then asks the application to exit.
        jFrameTray.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        jFrameTray.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                jFrameTray.trayDeActive();
                application.exit();
            }
        });
    }

    private void createPane() {
        jFrameTray.setSize(300, 300);
        jFrameTray.setResizable(false);
    }

    private void createMenu() {
        JMenuBar menuBar = new JMenuBar();
        jFrameTray.setJMenuBar(menuBar);
        // com standard menu
        if (!Application.isOSX()) {
            // arquivo menu
            JMenu fileMenu = MnemonicHelper.createMenu(i18n.menuFile());
            menuBar.add(fileMenu);
            // arquivo / sair
            JMenuItem exitMI = MnemonicHelper.createMenuItem(fileMenu, i18n.menuFileExit());
            exitMI.addActionListener(new DynamicAction(Application.getInstance(), "exit"));
            exitMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.ALT_MASK));
        }
    }

    private void configureTrayIconMenu() {
        // Without system tray support, no popup items are added.
        if (SystemTray.isSupported()) {
            // tray menu item open browser
            final MenuItem openBrowser = new MenuItem(i18n.trayPopupOpen());
            // The AbstractAction is used here only as the ActionListener of an AWT MenuItem.
            openBrowser.addActionListener(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    openBrowser();
                }
            });
            jFrameTray.getTrayPopupMenu().add(openBrowser);
            jFrameTray.getTrayPopupMenu().addSeparator();
            // tray menu item exit
            final MenuItem exit = new MenuItem(i18n.trayPopupExit());
            exit.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The tooltip switches to the closing text before exit begins.
                    jFrameTray.setTrayTooltip(i18n.trayTooltipClosing());
                    Application.getInstance().exit();
                }
            });
            jFrameTray.getTrayPopupMenu().add(exit);
        }
    }

    // open in thread!
    protected AtomicInteger browsers = new AtomicInteger();

    /**
     * Opens the application URL on a new thread so the caller is not blocked, and returns that
     * thread. Any Throwable, including Errors, is logged and then shown in an error dialog.
     */
    public Thread openBrowser() {
        Thread thread = new Thread("open-browser-thread-" + browsers.incrementAndGet()) {
            @Override
            public void run() {
                // Any error is kept and handled in finally, on the worker thread.
                // readApplicationURL supplies the address passed to the browser service.
                Throwable error = null;
                try {
                    // open!
                    appBrowserService.explore(serverEmbedded.readApplicationURL());
                } catch (Throwable t) {
                    error = t;
                } finally {
                    // error!
                    if (error != null) {
                        logger.error("open browser error", error);
                        showError(i18n.getMessage("application.error"), i18n.browserError());
                    }
                }
            }
        };
        thread.start();
        // The started thread is returned so a caller can join it, as PlantviewApplication does
        // before it exits.
        return thread;
    }

    private void showError(String title, String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

}
