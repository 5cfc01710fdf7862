/*
 * Builds the persistence layer: a pooled JDBC DataSource configured from environment settings,
 * Flyway migration run before the pool is handed out, a MyBatis SqlSessionFactory with type
 * aliases and handlers, a vendor-to-databaseId mapping, and a transaction manager on the same
 * pool. Calls between @Bean methods go through Spring's configuration proxy, so dataSource() runs
 * once and every caller gets the same pool. The mode flag is set inside dataSource(), so
 * isDataSourceExternal() reads false until that bean exists. Mapper interfaces are found by the
 * package scan.
 */
package co.melnoria.plantview.config;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.components.i18n.domain.I18nMessage;
import co.melnoria.components.security.domain.AbstractIdentity;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotLink;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.domain.ProjectShared;
import co.melnoria.projects.domain.ProjectTag;

import java.util.Optional;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.ibatis.mapping.DatabaseIdProvider;
import org.apache.ibatis.mapping.VendorDatabaseIdProvider;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.type.TypeAliasRegistry;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.MigrationInfo;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * MyBatis configuration
 */
@Configuration
@MapperScan(basePackages = { "co.melnoria.components.i18n.repository",
                             "co.melnoria.projects.repository",
                             "co.melnoria.projects.data.movement.repository",
                             "co.melnoria.plantview.local.components.repository",
							 "co.melnoria.tasks.repository",
							 "co.melnoria.plantview.local.components.analyzer.repository",
							 "co.melnoria.plantview.local.components.recapconverter.repository",
							 "co.melnoria.plantview.local.components.e57pvz.repository",
							 "co.melnoria.plantview.local.components.storage.repository",
							 "co.melnoria.plantview.local.components.cleaner.repository",
							 "co.melnoria.plantview.local.components.downloadall.repository",
							 "co.melnoria.plantview.local.components.hotspots.repository",
							 "co.melnoria.plantview.local.components.online.repository"
                            }
           )
@EnableTransactionManagement
public class MyBatisConfguration {
	// Logger
	private static final Logger logger = LoggerFactory.getLogger(MyBatisConfguration.class);

	// Configuration parameters
	private final static String DATASOURCE_DRIVER 		= "datasource.driver";
	// Keys looked up in EnvironmentConfiguration. The four connection keys are read with no
	// default, while the pool keys below fall back to values given in dataSource().
	private final static String DATASOURCE_URL      	= "datasource.url";
	private final static String DATASOURCE_USERNAME 	= "datasource.username";
	private final static String DATASOURCE_PASSWORD 	= "datasource.password";

	private final static String DATASOURCE_INITIAL_SIZE	= "datasource.initial_size";
	private final static String DATASOURCE_MAX_TOTAL   	= "datasource.max_total";
	private final static String DATASOURCE_MAX_IDLE    	= "datasource.max_idle";
	// Read as a long and used as milliseconds. The default of 10000 allows ten seconds of waiting
	// for a free connection.
	private final static String DATASOURCE_MAX_WAIT_MILLIS  = "datasource.max_wait";
	private final static String DATASOURCE_VALIDATION_QUERY = "datasource.validation_query";

	// Services
    @Autowired private ServerModeInfoService modeInfoService;
    // Configuration
    @Autowired private EnvironmentConfiguration environmentConfiguration;

    // DataSource
    private boolean dataSourceExernal = false;

    // Returns the online-mode flag captured when dataSource() ran, and false before that.
    public boolean isDataSourceExternal() {
    	return dataSourceExernal;
    }

	/**
	 * Returns a <code>DataSource</code> bean
	 */
	@Bean(destroyMethod = "close")
	public DataSource dataSource() {
		// Online mode counts as an external database. It switches on the settings log and the
		// separate migration folder below.
		dataSourceExernal = modeInfoService.isOnlineMode();

		BasicDataSource dataSource = new BasicDataSource();
		// These four settings are read without a fallback value, unlike the pool settings below.
		dataSource.setDriverClassName(environmentConfiguration.getString(DATASOURCE_DRIVER).get());
		dataSource.setUrl(environmentConfiguration.getString(DATASOURCE_URL).get());
		dataSource.setUsername(environmentConfiguration.getString(DATASOURCE_USERNAME).get());
		dataSource.setPassword(environmentConfiguration.getString(DATASOURCE_PASSWORD).get());

		// Defaults when unset: 3 connections opened at start, at most 12 in use, at most 12 kept
		// idle, and a 10000 ms wait. Because maxIdle equals maxTotal, a returned connection is
		// never closed just for exceeding the idle limit.
		dataSource.setInitialSize(environmentConfiguration.getInteger(DATASOURCE_INITIAL_SIZE, 3));
		dataSource.setMaxTotal(environmentConfiguration.getInteger(DATASOURCE_MAX_TOTAL, 12));
		dataSource.setMaxIdle(environmentConfiguration.getInteger(DATASOURCE_MAX_IDLE, 12));
		dataSource.setMaxWaitMillis(environmentConfiguration.getLong(DATASOURCE_MAX_WAIT_MILLIS, 10000L));

		// DBCP runs this query to check that a connection still works, and falls back to "SELECT
		// 1".
		dataSource.setValidationQuery(environmentConfiguration.getString(DATASOURCE_VALIDATION_QUERY, "SELECT 1"));

		if (dataSourceExernal) {
	        logger.info("DataSource.driver={}", dataSource.getDriverClassName());
	        logger.info("DataSource.url={}", dataSource.getUrl());
	        logger.info("DataSource.username={}", dataSource.getUsername());
	        // A non-null password is logged as [PROTECTED] and a null one as an empty string, so
	        // the value itself is never written.
	        logger.info("DataSource.password={}", Optional.ofNullable(dataSource.getPassword()).map(p -> "[PROTECTED]").orElse(""));

	        logger.info("DataSource.initialSize={}", dataSource.getInitialSize());
	        logger.info("DataSource.maxTotal={}", dataSource.getMaxTotal());
	        logger.info("DataSource.maxIdle={}", dataSource.getMaxIdle());
	        logger.info("DataSource.maxWaitMillis={}", dataSource.getMaxWaitMillis());
	        logger.info("DataSource.validationQuery={}", dataSource.getValidationQuery());
		}

		// Apply Flyway DB migration plugin
        try {
			Flyway flyway = new Flyway();
			// With baselineOnMigrate, an existing schema that has no Flyway history table is
			// baselined first, so migrate() does not fail on it.
			flyway.setBaselineOnMigrate(true);

			if (dataSourceExernal) {
				// External databases take their scripts from this folder, and otherwise Flyway's
				// default location applies.
				flyway.setLocations(new String[] {"classpath:/db/external/"});
			}

			flyway.setDataSource(dataSource);

            // Report migration tasks
            for (MigrationInfo i : flyway.info().all()) {
            	// Lists at debug level every migration Flyway knows, applied or pending, before
            	// running them.
            	logger.debug("flyway migrate task: " + i.getVersion() + " : " + i.getDescription() + " from file: " + i.getScript());
            }

			// Applies pending migrations to the new pool before the bean is returned, so mappers
			// and transactions never see an outdated schema.
			flyway.migrate();
		}
        catch (Throwable t) {
        	// Any Throwable from building or running Flyway is logged, and then the JVM exits with
        	// status 1 rather than starting on an unmigrated database.
        	logger.error(t.getMessage(), t);

        	// Force terminating application
        	System.exit(1);
        }

		return dataSource;
	}

	/**
	 * Returns a <code>SqlSessionFactoryBean</code> bean
	 */
	@Bean
	public SqlSessionFactory sqlSessionFactoryBean() throws Exception {
		SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();

        // Through the configuration proxy, databaseIdProvider() and dataSource() return the
        // context's singletons, not new objects.
        sqlSessionFactoryBean.setDatabaseIdProvider(databaseIdProvider());
		sqlSessionFactoryBean.setDataSource(dataSource());
		// Comma-separated packages whose classes get aliases by simple class name for use in
		// mapper XML.
		sqlSessionFactoryBean.setTypeAliasesPackage("co.melnoria.components.i18n.domain,"
                + "co.melnoria.projects.domain,"
                + "co.melnoria.plantview.local.components.domain,"
                + "co.melnoria.plantview.local.domain,"
				+ "co.melnoria.plantview.local.migration.domain,"
				+ "co.melnoria.tasks.domain,"
				+ "co.melnoria.tasks.domain.util,"
				+ "co.melnoria.storage.domain,"
				+ "co.melnoria.plantview.local.components.analyzer.domain,"
				+ "co.melnoria.plantview.local.components.recapconverter.domain,"
				+ "co.melnoria.plantview.local.components.e57pvz.domain,"
				+ "co.melnoria.plantview.local.components.storage.domain,"
				+ "co.melnoria.plantview.local.components.cleaner.domain,"
				+ "co.melnoria.plantview.local.components.downloadall.domain,"
				+ "co.melnoria.plantview.local.components.hotspots.domain,"
				+ "co.melnoria.plantview.local.components.online.domain"
		                              );

		sqlSessionFactoryBean.setTypeHandlersPackage("co.melnoria.components.jdbc.ibatis.type");

		// Register aliases for MyBatis type handler mechanism
		TypeAliasRegistry typeAliasRegistry = sqlSessionFactoryBean.getObject().getConfiguration().getTypeAliasRegistry();
		// The first getObject() builds the factory from the settings above, so all setters must
		// come before it. Later calls return that same factory, which is why these hand-registered
		// aliases for nested ID types reach the one returned below.
		typeAliasRegistry.registerAlias("I18nMessageId", I18nMessage.I18nMessageId.class);
		typeAliasRegistry.registerAlias("BucketId", Bucket.BucketId.class);
        typeAliasRegistry.registerAlias("BucketElementId", BaseBucketElement.BucketElementId.class);
        typeAliasRegistry.registerAlias("ProjectSharedId", ProjectShared.ProjectSharedId.class);
        typeAliasRegistry.registerAlias("ProjectElementId", BaseProjectElement.ProjectElementId.class);
        typeAliasRegistry.registerAlias("ProjectHotspotId", ProjectHotspot.ProjectHotspotId.class);
        typeAliasRegistry.registerAlias("ProjectElementHotspotId", BaseProjectElementHotspot.ProjectElementHotspotId.class);
        typeAliasRegistry.registerAlias("ProjectHotspotLinkId", ProjectHotspotLink.ProjectHotspotLinkId.class);
        typeAliasRegistry.registerAlias("ProjectHotspotTagId", ProjectHotspotTag.ProjectHotspotTagId.class);
        typeAliasRegistry.registerAlias("ProjectTagId", ProjectTag.ProjectTagId.class);
        typeAliasRegistry.registerAlias("DownloadAllTaskProjectId", DownloadAllTaskProject.DownloadAllTaskProjectId.class);
        typeAliasRegistry.registerAlias("IdentityMaskMessage", AbstractIdentity.MaskMessage.class);

		// Returns the factory built above, which now holds the extra aliases.
		return sqlSessionFactoryBean.getObject();
	}

    /**
     * Returns a <code>DatabaseIdProvider</code> bean
     */
    @Bean
    public DatabaseIdProvider databaseIdProvider() {
        DatabaseIdProvider databaseIdProvider = new VendorDatabaseIdProvider();
        // VendorDatabaseIdProvider matches the JDBC product name against these keys. A MySQL
        // connection gets "mysql", and mapper statements tagged with that databaseId are chosen
        // for it.
        databaseIdProvider.setProperties(databaseIdProperties());

        return databaseIdProvider;
    }

    /**
     * Returns <code>Properties</code> bean
     */
    @Bean
    public Properties databaseIdProperties() {
        Properties properties = new Properties();
        properties.setProperty("SQL Server", "mssql");
        properties.setProperty("DB2", "db2");
        properties.setProperty("Oracle", "oracle");
        properties.setProperty("MySQL", "mysql");
        properties.setProperty("HSQL Database Engine", "hsql");
        // A product name that matches no key gets no databaseId, so only statements without a
        // databaseId apply.
        properties.setProperty("H2", "h2");

        return properties;
    }

	/**
	 * Returns a <code>DataSourceTransactionManager</code> bean
	 */
	@Bean
	public DataSourceTransactionManager transactionManager() {
		DataSourceTransactionManager transactionManager =
				new DataSourceTransactionManager();
		// Uses the same pool as the session factory, so MyBatis calls made inside a transaction
		// opened by this manager join that transaction.
		transactionManager.setDataSource(dataSource());

		return transactionManager;
	}
}
