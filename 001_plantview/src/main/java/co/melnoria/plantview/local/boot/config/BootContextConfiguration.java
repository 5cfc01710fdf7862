/*
 * Declares the Spring beans for the local desktop launcher: message bundles, system monitor,
 * boot-locking strategy, embedded database and web server, folder and plugin strategies, and the
 * Swing tray, splash and application objects. Values from embedded.properties reach the
 * Environment through @PropertySource and control how the embedded database is built. Because the
 * class is a @Configuration, calls such as i18n() and resourceHandler() inside other bean methods
 * return the container's single instance rather than a new object. The database and server beans
 * register JVM shutdown hooks when they are created, so both are stopped on exit without an
 * explicit call.
 */
package co.melnoria.plantview.local.boot.config;

import co.melnoria.plantview.local.boot.embeddb.DbAllocationStrategy;
import co.melnoria.plantview.local.boot.embeddb.DbEmbedded;
import co.melnoria.plantview.local.boot.embeddb.impl.DefaultDbAllocationStrategy;
import co.melnoria.plantview.local.boot.embeddb.impl.HSQLDbEmbedded;
import co.melnoria.plantview.local.boot.embedserver.BaseDirAllocationStrategy;
import co.melnoria.plantview.local.boot.embedserver.ServerEmbedded;
import co.melnoria.plantview.local.boot.embedserver.WarLocationStrategy;
import co.melnoria.plantview.local.boot.embedserver.impl.DefaultBaseDirAllocationStrategy;
import co.melnoria.plantview.local.boot.embedserver.impl.DefaultServerEmebedded;
import co.melnoria.plantview.local.boot.embedserver.impl.DefaultWarLocationStrategy;
import co.melnoria.plantview.local.boot.extraplugin.DefaultExtraPluginDiscoveryStrategy;
import co.melnoria.plantview.local.boot.extraplugin.ExtraPluginDiscoveryStrategy;
import co.melnoria.plantview.local.boot.i18n.I18NMessages;
import co.melnoria.plantview.local.boot.master.LockingMasterBootStrategy;
import co.melnoria.plantview.local.boot.master.MasterBootStrategy;
import co.melnoria.plantview.local.components.browser.web.AppBrowserService;
import co.melnoria.plantview.swingx.ImageHelper;
import co.melnoria.plantview.swingx.JFrameTray;
import co.melnoria.plantview.swingx.SplashScreen;
import co.melnoria.plantview.swingx.appl.impl.JFrameTrayController;
import co.melnoria.plantview.swingx.appl.impl.PlantviewApplication;
import co.melnoria.plantview.swingx.appl.impl.SwingxResourceHandler;

import com.jezhumble.javasysmon.JavaSysMon;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.env.Environment;

@Configuration
@PropertySource("classpath:/co/melnoria/plantview/local/boot/db/embedded.properties")
public class BootContextConfiguration {

    @Autowired
    Environment environment;

    @Bean
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        // A negative cache period makes each bundle load once and never reload.
        messageSource.setCacheSeconds(-1);
        messageSource.setDefaultEncoding(StandardCharsets.UTF_8.name());
        messageSource
                .setBasenames(new String[] { "classpath:co/melnoria/plantview/local/boot/i18n/messages", });
        // With system-locale fallback off, a message missing for the requested locale resolves
        // from the base messages file, not from the host's default locale.
        messageSource.setFallbackToSystemLocale(false);
        return messageSource;
    }

    @Bean
    public I18NMessages i18n() {
        return new I18NMessages();
    }

    @Bean
    public JavaSysMon sysmonitor() {
        return new JavaSysMon();
    }

    @Bean
    public MasterBootStrategy masterBootStrategy() {
        return new LockingMasterBootStrategy();
    }

    @Bean
    public SwingxResourceHandler resourceHandler() {
        return new SwingxResourceHandler();
    }

    @Bean
    public DbAllocationStrategy dbAllocationStrategy() {
        return new DefaultDbAllocationStrategy();
    }

    @Bean
    public BaseDirAllocationStrategy baseDirAllocationStrategy() {
        return new DefaultBaseDirAllocationStrategy();
    }

    @Bean
    public WarLocationStrategy warLocationStrategy() {
        return new DefaultWarLocationStrategy();
    }

    @Bean
    public ExtraPluginDiscoveryStrategy extraPluginDiscoveryStrategy() {
        ExtraPluginDiscoveryStrategy extraPluginDiscoveryStrategy = new DefaultExtraPluginDiscoveryStrategy();
        return extraPluginDiscoveryStrategy;
    }

    @Bean
    public DbEmbedded dbEmbedded() {
        // Both keys may come from embedded.properties or any other property source; an absent
        // dialect reads as "default" and absent encryption as false.
        String dialect = environment.getProperty("db.embedded.dialect", "default");

        boolean encryption = environment.getProperty("db.embedded.encryption", boolean.class, false);
        DbEmbedded dbEmbedded = null;

        // Only HSQL is ever built: the "hsql" case and every other dialect fall through to
        // buildDefaultDbEmbedded, so dbEmbedded is never null in the next steps.
        switch (dialect.toLowerCase()) {
            case "hsql":
            default:
                dbEmbedded = buildDefaultDbEmbedded();
                break;
        }

        // The flag must be set here because Spring calls afterPropertiesSet only after this method
        // returns, and initialize reads encryption at that point.
        dbEmbedded.setEncryption(encryption);
        dbEmbedded.registerShutdownHook();

        return dbEmbedded;
    }

    protected DbEmbedded buildDefaultDbEmbedded() {
        Properties hsqlConfig = new Properties();

        // Cached tables keep their rows on disk behind a memory cache; write_delay false writes
        // the log at each commit, and sql.syntax_mys turns on HSQLDB's MySQL syntax mode.
        hsqlConfig.setProperty("hsqldb.default_table_type", "cached");
        hsqlConfig.setProperty("hsqldb.reconfig_logging", "false");
        hsqlConfig.setProperty("hsqldb.write_delay", "false");
        hsqlConfig.setProperty("hsqldb.cache_size", "50000");
        hsqlConfig.setProperty("sql.syntax_mys", "true");
        // The application and SQL log levels can be raised with the viinplan.hsqldb.applog and
        // viinplan.hsqldb.sqllog system properties; both default to 0.
        hsqlConfig.setProperty("hsqldb.applog", System.getProperty("viinplan.hsqldb.applog", "0"));
        hsqlConfig.setProperty("hsqldb.sqllog", System.getProperty("viinplan.hsqldb.sqllog", "0"));

        // HSQLDbEmbedded later appends these properties to the database file URL as a ;key=value
        // suffix.
        return new HSQLDbEmbedded(hsqlConfig);
    }

    @Bean
    public ServerEmbedded serverEmbedded() {
        DefaultServerEmebedded server = new DefaultServerEmebedded();
        server.registerShutdownHook();
        return server;
    }

    @Bean
    public JFrameTray jFrameTray() {
        // i18n() and resourceHandler() return the shared beans here, so the tray uses the same
        // message and resource objects as the rest of the context.
        JFrameTray jFrameTray = new JFrameTray(i18n().trayTooltip(),
                ImageHelper.createImage(resourceHandler().getPath("viinplan.png")));
        return jFrameTray;
    }

    @Bean
    public SplashScreen splahScreen() {
        SplashScreen splashScreen = new SplashScreen(resourceHandler().getPathRoot("viinplan.splash.png"));
        // An alpha of 0 makes the window background fully transparent, so only the splash image's
        // own pixels are visible.
        splashScreen.setBackground(new Color(255, 255, 255, 0));
        return splashScreen;
    }

    @Bean
    public JFrameTrayController jFrameTrayController() {
        JFrameTrayController jFrameTrayController = new JFrameTrayController();
        return jFrameTrayController;
    }

    @Bean
    public PlantviewApplication application() {
        PlantviewApplication application = new PlantviewApplication();
        return application;
    }

    @Bean
    public AppBrowserService appBrowserService() {
        AppBrowserService browserService = new AppBrowserService();
        return browserService;
    }

}
