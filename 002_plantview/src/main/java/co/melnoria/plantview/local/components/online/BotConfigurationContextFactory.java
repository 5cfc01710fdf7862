/*
 * Holds the online bot settings read from environment properties at startup, and the per-company
 * configurations rebuilt from the remote online API, and hands them to other services. Startup
 * reads the username, password, crons, download and webhook options and the common data path into
 * one BotConfiguration. Loading a partition fetches the cloud company list, synchronizes local
 * records through BotService, and builds a configuration and data directory for each local
 * company. It then deletes the companies the remote side reports as obsolete, from both database
 * and disk. The company map is guarded by synchronizing on itself, and loading holds that lock for
 * the whole rebuild, remote calls included.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.components.security.domain.AbstractIdentity;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.online.OnlineApi;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.online.domain.BotCompany;
import co.melnoria.plantview.local.components.online.exceptions.BotException;
import co.melnoria.plantview.local.components.online.service.BotService;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.projects.domain.ProjectCompany;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.ResourceAccessException;

@Service
public class BotConfigurationContextFactory implements InitializingBean {

	/**
	 * Running mean of task durations, updated without storing samples: each new value moves the
	 * mean by its difference divided by the count. For example, 100 then 300 gives 100, then 100 +
	 * (300-100)/2 = 200.
	 */
	class AvgElapsedIncremental {
		private long executions = 0;
		private double average = 0;
		
		public void recordExecution(long elapsedMillis) {
			++executions;
			// calculate avg distance incrementally
			average += (elapsedMillis - average) / executions;
		}
		
		public double getAverageElapsed() {
			return average;
		}
	}
	
	private static Logger logger = LoggerFactory.getLogger(BotConfigurationContextFactory.class);
	/**
	 * Prefix for every startup property, joined with a dot; for example, the cron is read from
	 * viinplan.online.cron.
	 */
	private static final String ONLINE_PREFIX = "viinplan.online";
	
	@Autowired
	private OnlineApi onlineApi;
	@Autowired
	private ApiCodeDecoder apiCodeDecoder;
	@Autowired
	private BotService botService;
	@Autowired
	private IOService ioService;
	@Autowired
	private IdentityService identityService;
	@Autowired
	private ServerModeInfoService modeInfoService;
	@Autowired
	private EnvironmentConfiguration environmentConfiguration;
	
	/**
	 * Global settings filled in by loadStartupConfiguration; later fields stay unset when that
	 * method returns early.
	 */
	private BotConfiguration config = new BotConfiguration();
	// average bot task execution time
	private AvgElapsedIncremental avgElapsed = new AvgElapsedIncremental();
	
	/**
	 * Maps company id to its built configuration and is rebuilt by each loadCompanyConfiguration;
	 * every access in this class synchronizes on this map.
	 */
	private Map<String,BotCompanyConfiguration> companyConfigs = new HashMap<>();
	
	public BotConfiguration getBotConfiguration() {
		return config;
	}
	
	/**
	 * Returns the shared map itself rather than a copy, so callers see later rebuilds; the list
	 * getter below copies the values instead.
	 */
	public Map<String,BotCompanyConfiguration> getBotCompanyConfigurationMap() {
		synchronized (companyConfigs) {
			return companyConfigs;
		}
	}
	
	public List<BotCompanyConfiguration> getBotCompanyConfigurationList() {
		synchronized (companyConfigs) {
			return new ArrayList<>(companyConfigs.values());
		}
	}
	
	/**
	 * True only in online mode with a configuration that BotConfiguration reports as valid; the
	 * retention scheduler checks this before attaching its cron.
	 */
	public boolean canBeScheduled() {
		return modeInfoService.isOnlineMode() && config.isValid();
	}

	/**
	 * Interval from now to the next schedule of the configured cron, in the given unit.
	 */
	public long intervalToNextSchedule(ChronoUnit chronoUnit) {
		// A six-field Spring cron: with the default every-30-minutes rule and now at 10:10:00,
		// next gives 10:30:00 and MINUTES returns 20. between counts whole units, so a partial
		// unit is dropped.
		CronSequenceGenerator cron = new CronSequenceGenerator(config.getCron());
		Date fromDate = TimeUtils.now();
		Date toDate = cron.next(fromDate);
		LocalDateTime fromDateTime = TimeUtils.toLocalDateTime(fromDate);
		LocalDateTime toDateTime = TimeUtils.toLocalDateTime(toDate);
		return chronoUnit.between(fromDateTime, toDateTime);
	}
	
	public void recordBotExecutionElapsedtime(long elapsed) {
		avgElapsed.recordExecution(elapsed);
	}
	
	public long getBotExecutionAvgElapsedtime() {
		// Truncates the fractional mean to whole milliseconds; it stays 0 until the first
		// execution is recorded.
		return (long) avgElapsed.getAverageElapsed();
	}
	
	public BotCompanyConfiguration getBotCompanyConfiguration(String companyId) {
		synchronized (companyConfigs) {
			return companyConfigs.get(companyId);
		}
	}
	
	public boolean containsCompany(String companyId) {
		synchronized (companyConfigs) {
			return companyConfigs.containsKey(companyId);
		}
	}
	
	@Transactional
	public Optional<String> getBotAccountId() {
		// Empty when no identity matches the configured username.
		return getBotIdentity().map(AbstractIdentity::getAccountId);
	}
	
	@Transactional
	public Optional<String> getBotCompanyId() {
		return getBotIdentity().map(AbstractIdentity::getCompanyId);
	}
	
	/**
	 * Looks up the identity whose username equals the configured one; the Optional is empty when
	 * none is found.
	 */
	@Transactional
	public Optional<Identity> getBotIdentity() {
		// bot identity by configured username
		return Optional.ofNullable(identityService.selectIdentityByUsername(config.getUsername()));
	}
	
	/**
	 * Load cloud and locally configured companies, then take the
	 * obsolete ones, if any, and delete them from database and file system
	 */
	@Transactional
	public void loadCompanyConfiguration(String partitionKey) {
		// The lock is held through both remote calls and all deletions, so readers block until the
		// rebuild ends. Clearing first means any exception below leaves the map empty rather than
		// stale.
		synchronized (companyConfigs) {
			companyConfigs.clear();
			List<BotCompany> cloudCompanies = Collections.emptyList();
			// GET list
			try {
				// Any failure here, including the non-OK BotException thrown just below, is caught
				// and rethrown as a BotException with a short error text, so local synchronization
				// is never reached.
				ResponseWrapper<List<BotCompany>> response = onlineApi.getOnlineConfiguration(partitionKey);
				if (ResponeStatus.isOK(response)) {
					cloudCompanies = response.getResponse();
				} else {
					throw new BotException("Online configuration status=" + response.getStatus() + ", code=" + response.getCode() + ", message=" + apiCodeDecoder.decodeMessage(response));
				}
			} catch(Throwable t) {
				throw new BotException("Online configuration list error=" + ThrowableUtils.prettyPrintShort(t), t);
			}
			// Keyed by company id; duplicate ids in the cloud list make toMap throw
			// IllegalStateException.
			Map<String, BotCompany> cloudCompanyMap = cloudCompanies.stream().collect(Collectors.toMap(ProjectCompany::getId, Function.identity()));
			// synchronize with locally configured
			this.botService.synchronizeBotCompanies(partitionKey, cloudCompanies);
			// build map of configuration
			Map<String, BotCompany> localCompanies = this.botService.mapBotCompanies(partitionKey);
			for(BotCompany botCompany : localCompanies.values()) {
				// A local company absent from the cloud list is built as expired. A null result
				// means its data directory could not be created, so it is left out of the map.
				BotCompanyConfiguration companyConfiguration = buildCompanyConfiguration(botCompany, !cloudCompanyMap.containsKey(botCompany.getId()));
				if (companyConfiguration != null) {
					companyConfigs.put(companyConfiguration.getId(), companyConfiguration);
				}
			}
			// delete obsolete
			List<String> botCompanyIds = localCompanies.keySet().stream().collect(Collectors.toList());
			ResponseWrapper<List<String>> idsResponse = null;
			try {
				// Sends every local company id, and the response lists which of them are obsolete.
				// Only ResourceAccessException is wrapped here; other exceptions propagate
				// unchanged.
				idsResponse = this.onlineApi.findObsoleteCompanyIds(partitionKey, botCompanyIds);
			} catch(ResourceAccessException x) {
				throw new BotException("Error accessing remote obsolete online company id list, error="+ThrowableUtils.prettyPrintShort(x), ThrowableUtils.resolveCause(x));
			}
			if (!ResponeStatus.isOK(idsResponse)) {
				throw new BotException("Error finding obsolete bot company ids, status=" + idsResponse.getStatus() + ", code=" + idsResponse.getCode() + ", message=" + apiCodeDecoder.decodeMessage(idsResponse));
			}
			int countObsolete = idsResponse.getResponse().size();
			// Each obsolete id is handled on its own: errors are logged per company and the loop
			// continues.
			if (countObsolete > 0) {
				logger.info("*******************************************************");
				logger.info("Found " + countObsolete + " obsolete compan" + (countObsolete > 1 ? "ies" : "y"));
				idsResponse.getResponse().forEach((id) -> {
					BotCompanyConfiguration companyConfig = companyConfigs.get(id);
					// An id without a configuration, for example one whose directory creation
					// failed, gets only the database deletion.
					if (companyConfig == null) {
						// no configuration was built for it (data path not created): database deletion only
						try {
							this.botService.deleteBotCompany(partitionKey, id);
							logger.info("Company id '" + id + "' deleted from database");
						} catch (Throwable x) {
							logger.error("Error deleting company id '" + id + "' from database", ThrowableUtils.resolveCause(x));
						}
						return;
					}
					// The entry stays in the map flagged as deleted, so lookups after this load
					// still find it.
					companyConfig.deleted = true;
					// company db deletion
					try {
						this.botService.deleteBotCompany(partitionKey, companyConfig.getId());
						logger.info(companyConfig.getLogMessage("'" + companyConfig.getName() + "' deleted from database"));
					} catch (Throwable x) {
						logger.error(companyConfig.getLogMessage("Error deleting company '" + companyConfig.getName() + "' from database"), ThrowableUtils.resolveCause(x));
					}
					// company disk deletion: get locked or unlocked path
					Path projectsDataPath = null;
					// The unlocked path is preferred and the locked path is used only when the
					// unlocked one does not exist; nothing is deleted when neither exists.
					if (Files.exists(companyConfig.getPath())) {
						projectsDataPath = companyConfig.getPath();
					} else if (Files.exists(companyConfig.getLockedPath())) {
						projectsDataPath = companyConfig.getLockedPath();
					}
					if (projectsDataPath != null) {
						try {
							// Logs success only when deletePath returns true; a false result
							// produces no log line.
							if (this.ioService.deletePath(projectsDataPath)) {
								logger.info(companyConfig.getLogMessage("Projects data path deleted '" + projectsDataPath + "'"));
							}
						} catch (Throwable x) {
							logger.error(companyConfig.getLogMessage("Error deleting projects data path '" + projectsDataPath + "'"), ThrowableUtils.resolveCause(x));
						}
					} else {
						logger.info(companyConfig.getLogMessage("Projects data path not deleted due to folder is not found"));
					}
				});
			}
		}
	}
	
	/**
	 * expired marks a company that is not in the cloud list. Returns null only when the data
	 * directory had to be created and creation failed.
	 */
	protected BotCompanyConfiguration buildCompanyConfiguration(BotCompany botCompany, boolean expired) {
		BotCompanyConfiguration.Builder builder = BotCompanyConfiguration.builder(this.config);
		builder.local(botCompany).expired(expired);
		// from local config secret
		String pathString = prop(botCompany.getSecret(), "path");
		// default path
		if (pathString == null) {
			// The company secret serves as a property prefix, so the override key is secret.path.
			// Without that property, the directory is pathName() under the common path; for
			// example, /data/plant with pathName() x gives /data/plant/x.
			pathString = config.getPath().resolve(botCompany.pathName()).toAbsolutePath().toString();
		}
		Path path = Paths.get(pathString).toAbsolutePath();
		builder.path(path);
		BotCompanyConfiguration companyConfiguration = builder.build();
		// make local path
		if (Files.notExists(companyConfiguration.getPath()) && Files.notExists(companyConfiguration.getLockedPath())) {
			// Creates the directory only when neither the unlocked nor the locked path exists, so
			// a company whose data sits under its locked path is not given a second, empty
			// directory.
			try {
				Files.createDirectories(companyConfiguration.getPath());
				logger.info(companyConfiguration.getLogMessage("Project data path created '" + companyConfiguration.getPath() + "'"));
			} catch (IOException x) {
				logger.warn(companyConfiguration.getLogMessage("Error creating project data path '" + companyConfiguration.getPath() + "', error=" + ThrowableUtils.prettyPrintShort(x)));
				logger.warn(companyConfiguration.getLogMessage("Online activity will be skipped"));
				// A null here keeps the company out of the map, and so out of online activity.
				return null;
			}
		} else if(Files.notExists(companyConfiguration.getPath())) {
		}
		return companyConfiguration;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Runs once after injection; startup settings come only from the environment, with no
		// remote call.
		loadStartupConfiguration();
	}

	private void loadStartupConfiguration() {
		// Outside online mode nothing is read and config keeps its defaults.
		if (modeInfoService.notOnlineMode()) {
			return;
		}
		logger.info("");
		logger.info("     ...::   O N L I N E     B O T   ::...     ");
		// username
		config.setUsername(prop(ONLINE_PREFIX, "username"));
		// Username and password are both required; if either is missing, loading stops here and
		// cron, download, events and path stay unset.
		if (config.getUsername() == null) {
			logger.warn("Username not provided, configuration skipped");
			return;
		}
		// password
		config.setPassword(prop(ONLINE_PREFIX, "password"));
		if (config.getPassword() == null) {
			logger.warn("Password not provided, configuration skipped");
			return;
		}
		logger.info("Username: {}", config.getUsername());
		// cron
		config.setCron(prop(ONLINE_PREFIX, "cron", "0 0/30 * * * *"));
		logger.info("Cron rule: {}", config.getCron());
		// medatadata retention
		config.setMetadataRetentionCron(prop(ONLINE_PREFIX, "metadata.retention.cron", "0 3 1 * * *"));
		logger.info("Medatadata retention cron: {}", config.getMetadataRetentionCron());
		// Retention days are read only in demo mode; a non-numeric value makes parseInt throw
		// NumberFormatException during startup.
		if (modeInfoService.isDemoMode()) {
			config.setMetadataRetentionDays(Integer.parseInt(prop(ONLINE_PREFIX, "metadata.retention.days", "1")));
			logger.info("Medatadata retention days: {}", config.getMetadataRetentionDays());
		}
		// download
		boolean smartDownload = boolProp(ONLINE_PREFIX, "download.smart", false);
		config.setSmartDownload(smartDownload);
		// Defaults are no smart download, 4 threads and storage file check on.
		int downloadThreads = intProp(ONLINE_PREFIX, "download.threads", 4);
		config.setDownloadThreads(downloadThreads);
		boolean downloadStorageFileCheck = boolProp(ONLINE_PREFIX, "download.storage.file_check", true);
		config.setDownloadStorageFileCheck(downloadStorageFileCheck);
		logger.info("Download config: smart={}, threads={}, storage file check={}", config.isSmartDownload(), downloadThreads, downloadStorageFileCheck);
		// webhook events
		String eventsAppKey = prop(ONLINE_PREFIX, "events.app.key");
		// The events key alone enables the webhook channel; executors and lock timeout are read
		// only in that case.
		if (eventsAppKey == null) {
			logger.info("Webhook events channel is disabled");
		} else {
			logger.info("Webhook events channel is enabled");
			config.setEventsAppKey(eventsAppKey);
			int eventsExecutors = intProp(ONLINE_PREFIX, "events.executors", 8);
			config.setEventsExecutors(eventsExecutors);
			logger.info("Webhook events number of executors {}", eventsExecutors);
			int eventsLockTimeout = intProp(ONLINE_PREFIX, "events.lock.timeout", 0);
			// Zero or negative means automatic and is stored as 0.
			if (eventsLockTimeout <= 0) {
				// auto based on bot task avg elapsed time
				eventsLockTimeout = 0;
				logger.info("Webhook events consumer lock timeout will depend on the average execution time of the bot task");
			} else {
				logger.info("Webhook events consumer lock timeout {}(s)", eventsLockTimeout);
			}
			// Converts seconds to milliseconds: 30 becomes 30000, while 0 stays 0.
			config.setEventsLockTimeout(eventsLockTimeout * 1000);
		}
		// path
		String pathProp = prop(ONLINE_PREFIX, "path");
		// The path is read last and must already exist, since it is not created here. Without it,
		// the path stays unset while the earlier settings remain.
		if (pathProp == null) {
			logger.warn("Path not provided, configuration skipped");
			return;
		}
		Path path = Paths.get(pathProp).toAbsolutePath();
		if (Files.notExists(path)) {
			logger.warn("Path not found '{}', configuration skipped", path.toString());
			return;
		}
		config.setPath(path);
		logger.info("Common project data path '{}'", config.getPath().toString());
	}
	
	public String prop(String prefix, String key) {
		return prop(prefix, key, null);
	}
	
	public String prop(String prefix, String key, String def) {
		// The full key is prefix, a dot, then key; def is returned when the property is absent,
		// and the two-argument prop passes null.
		return this.environmentConfiguration.getProperty(prefix.concat(".").concat(key), def);
	}
	
	public int intProp(String prefix, String key, int def) {
		return this.environmentConfiguration.getInteger(prefix.concat(".").concat(key), def);
	}
	
	public boolean boolProp(String prefix, String key, boolean def) {
		return this.environmentConfiguration.getBoolean(prefix.concat(".").concat(key), def);
	}

}
