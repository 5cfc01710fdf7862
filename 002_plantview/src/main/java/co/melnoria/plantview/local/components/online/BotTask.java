/*
 * Runs one synchronization pass for a bot account. It first refuses a pass that overlaps another,
 * then checks the network with the configured credentials and binds the network status and a
 * private online server mode to the thread. With that context it authenticates remotely and stores
 * the identity, prunes obsolete local identities and projects, loads company configuration, and
 * hands each configured company's non-imported owned projects to BotWorker. The botIdentity field
 * is shared with getRemoteBotIdentity under a read/write lock. The execution write lock is held
 * for the whole pass, so code holding executionReadLock() waits while a pass runs. When no
 * projects remain to process, the configured company folders are emptied.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.components.string.FormatUtils;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.identities.IdentityApi;
import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusContextHolder;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContextFactory;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.components.service.LocalStorageService;
import co.melnoria.plantview.local.components.service.ProjectCleanerService;
import co.melnoria.plantview.local.components.service.ProjectDataMoveService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.components.service.StorageDownloadService;
import co.melnoria.plantview.local.components.service.StorageProjectService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;
import co.melnoria.plantview.local.security.SecurityEncoder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;

@Component
public class BotTask implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(BotTask.class);

	@Autowired
	private LocalMessages messages;

	@Autowired
	private ApiCodeDecoder apiCodeDecoder;

	@Autowired
	private IdentityApi identityApi;

	@Autowired
	private NetworkMonitor networkMonitor;

	@Autowired
	private SecurityEncoder securityEncoder;

	@Autowired
	private IdentityService identityService;

	@Autowired
	private ProjectDataMoveService dataMoveService;

	@Autowired
	private StorageProjectService storageProjectService;

	@Autowired
	private LocalStorageService storageService;

	@Autowired
	private StorageDownloadService downloadService;

	@Autowired
	private ProjectService projectService;

	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private ServerModeInfoService modeInfoService;

	@Autowired
	private IOService ioService;

	@Autowired
	private LocalMessages localMessages;

	@Autowired
	private BotWorker botWorker;

	@Autowired
	private AnalyzerContextFactory analyzerContextFactory;

	@Autowired
	private ProjectCleanerService cleanerService;

	@Autowired
	private BotConfigurationContextFactory configurationContextFactory;

	@Autowired
	private BotCacheAnalyzer cacheAnalyzer;

	@Autowired
	private BotProjectDataCleaner projectCleaner;

	@Autowired
	private BotProjectDataDownloader projectDownloader;

	@Autowired
	private BotProjectMetaDownloader serverVersion;

	@Autowired
	private BotDiskSpaceService diskSpaceService;

	/**
	 * Set while run executes; its compareAndSet turns away a second overlapping invocation at once
	 * instead of letting it queue.
	 */
	private AtomicBoolean working = new AtomicBoolean();

	/**
	 * Identity returned by the last successful remote authentication, with the encoded configured
	 * password in place of the returned one; set to null when authentication answers not OK.
	 * Guarded by the botIdentity locks.
	 */
	private Identity botIdentity = null;
	private ReadWriteLock botIdentityLock = new ReentrantReadWriteLock();
	private Lock botIdentityReadLock = botIdentityLock.readLock();
	private Lock botIdentityWriteLock = botIdentityLock.writeLock();

	/**
	 * Taken for writing around each whole pass in run; other code obtains the read side through
	 * executionReadLock() so it cannot overlap a pass.
	 */
	private ReadWriteLock executionLock = new ReentrantReadWriteLock();
	private Lock executionReadLock = executionLock.readLock();
	private Lock executionWriteLock = executionLock.writeLock();

	public BotTask() {

	}

	/**
	 * Hands out only the read side, so callers can wait for a running pass but cannot take the
	 * write lock from this accessor.
	 */
	public Lock executionReadLock() {
		return executionReadLock;
	}

	/**
	 * Reads under the read lock, so the value is never seen while runProcess replaces or clears
	 * it. Empty before the first successful authentication and after a not-OK authentication
	 * response.
	 */
	public Optional<Identity> getRemoteBotIdentity() {

		try {
			botIdentityReadLock.lock();
			return Optional.ofNullable(botIdentity);
		} finally {
			botIdentityReadLock.unlock();
		}
	}

	/**
	 * For each configured company, empties the normal folder if it exists, otherwise the locked
	 * folder; a company with neither folder is skipped.
	 */
	private void cleanCompanyConfigFolders() {

		List<BotCompanyConfiguration> companyConfigurations = configurationContextFactory
				.getBotCompanyConfigurationList();

		for (BotCompanyConfiguration companyConfig : companyConfigurations) {

			if (Files.exists(companyConfig.getPath())) {
				cleanCompanyConfigFolder(companyConfig, companyConfig.getPath());
			} else if (Files.exists(companyConfig.getLockedPath())) {
				cleanCompanyConfigFolder(companyConfig, companyConfig.getLockedPath());
			}
		}
	}

	/**
	 * Deletes every direct entry of sourcePath through IOService but keeps sourcePath itself. A
	 * listing failure abandons this folder, while a failure on one entry is logged and the
	 * remaining entries are still tried.
	 */
	private void cleanCompanyConfigFolder(BotCompanyConfiguration companyConfig, Path sourcePath) {

		List<Path> projectPaths = null;

		// Files.list holds an open directory handle, so the entries are collected first and the
		// stream closes before any deletion starts.
		try (Stream<Path> entries = Files.list(sourcePath)) {
			projectPaths = entries.collect(Collectors.toList());
		} catch (IOException x) {
			logger.error(companyConfig.getLogMessage("Error while listing files in '{}': {}"),
					sourcePath.toAbsolutePath().toString(), ThrowableUtils.resolveCauseMessage(x));
			return;
		}

		for (Path path : projectPaths) {
			try {
				boolean deleted = ioService.deletePath(path);
				// Logged only when deletePath reports that something was removed.
				if (deleted) {
					logger.info(companyConfig.getLogMessage("'{}' deleted"), path.toAbsolutePath().toString());
				}
			} catch (IOException x) {
				logger.error(companyConfig.getLogMessage("Error while deleting '{}': {}"),
						path.toAbsolutePath().toString(), ThrowableUtils.resolveCauseMessage(x));
			}
		}
	}

	/**
	 * The outer finally records elapsed time, releases the execution lock and clears the working
	 * flag on every path past the flag check, including the offline early return.
	 */
	@Override
	public void run() {

		logger.info("");

		// Only the caller that flips false to true proceeds; a run started during another logs and
		// returns without touching any lock or timing.
		boolean canWork = working.compareAndSet(false, true);
		if (!canWork) {
			logger.info("Synchronization is working, execution will be skipped!");
			return;
		}

		executionWriteLock.lock();
		long startTime = System.currentTimeMillis();
		try {

			BotConfiguration config = configurationContextFactory.getBotConfiguration();

			// An offline result ends the pass before any thread context is set, so the inner
			// finally has nothing to reset.
			NetworkStatus networkStatus = networkMonitor.verifyNetwork(config.getUsername(), config.getPassword());
			if (networkStatus.isOffline()) {
				logger.warn("Network status is offline: {}", networkStatus.message());
				return;
			}

			// Thread-bound context for the services called from runProcess; the inner finally
			// resets both so the thread does not keep them after the pass.
			NetworkStatusContextHolder.setNetworkStatus(networkStatus);
			ServerModeContextHolder.setServerMode(ServerMode.onlinePrivate(), true);
			try {
				runProcess(config, networkStatus);
			} finally {
				NetworkStatusContextHolder.resetNetworkStatus();
				ServerModeContextHolder.resetServerMode();
			}

		} finally {
			configurationContextFactory.recordBotExecutionElapsedtime(System.currentTimeMillis() - startTime);
			executionWriteLock.unlock();
			working.set(false);
		}
	}

	/**
	 * Steps run in a fixed order, and each failing step returns early: authentication, obsolete
	 * identities, obsolete projects, company configuration, project listing, then one worker run
	 * per company. Later steps read botIdentity, so they are only reached after it was set here.
	 */
	private void runProcess(BotConfiguration config, NetworkStatus networkStatus) {

		try {
			// The write lock spans the remote call, so getRemoteBotIdentity waits until the
			// identity is replaced or cleared.
			botIdentityWriteLock.lock();

			ResponseWrapper<Identity> apiResponse = null;

			try {
				apiResponse = identityApi.getIdentity(config.getUsername(), config.getPassword(), true);
			} catch (ResourceAccessException x) {
				logger.error("Error accessing remote identity", ThrowableUtils.resolveCause(x));
				return;
			}

			// A not-OK answer clears the stored identity so readers see it as absent.
			if (!ResponeStatus.isOK(apiResponse)) {
				botIdentity = null;
				logger.error("Error authenticating '{}': {}", config.getUsername(),
						apiCodeDecoder.decodeMessage(apiResponse));
				return;
			} else {

				// Set bot identity
				botIdentity = apiResponse.getResponse();
				// The password from the API response is overwritten with the encoded configured
				// password before the identity is persisted.
				botIdentity.setPassword(securityEncoder.encode(config.getPassword()));

				// Persists remote identity
				identityService.synchronizeIdentity(botIdentity);
			}
		} finally {
			botIdentityWriteLock.unlock();
		}

		// Skipped in demo mode. Local identities are keyed by account id; the server names which
		// of them are obsolete for the bot account. Collectors.toMap throws IllegalStateException
		// if two local identities share an account id.
		if (modeInfoService.notDemoMode()) {
			Map<String, Identity> identities = identityService.listIdentity().stream()
					.collect(Collectors.toMap(i -> i.getAccountId(), Function.identity()));
			List<String> identityIds = identities.keySet().stream().collect(Collectors.toList());

			ResponseWrapper<List<String>> idsResponse = null;

			try {
				idsResponse = identityApi.findObsoleteAccountIds(botIdentity.getAccountId(), identityIds);
			} catch (ResourceAccessException x) {
				logger.error("Error accessing remote identity id list", ThrowableUtils.resolveCause(x));
				return;
			}

			if (!ResponeStatus.isOK(idsResponse)) {
				logger.error("Error finding obsolete identity ids '{}': {}", config.getUsername(),
						apiCodeDecoder.decodeMessage(idsResponse));
				return;
			}

			int countObsolete = idsResponse.getResponse().size();
			if (countObsolete > 0) {
				logger.info("*******************************************************");
				logger.info("Found {} obsolete identit{}", countObsolete, FormatUtils.pluralies(countObsolete));
				// Each deletion is isolated: a failure is logged and the remaining ids are still
				// processed.
				idsResponse.getResponse().forEach(id -> {
					Identity account = identities.get(id);
					String details = "'".concat(account.getUsername()).concat("@").concat(account.getCompanyName())
							.concat("'");
					try {
						identityService.truncateIdentity(id);
						logger.info("Obsolete identity {} deleted", details);
					} catch (Throwable x) {
						logger.error("Error deleting obsolete identity {}", details, ThrowableUtils.resolveCause(x));
					}
				});

			}
		}

		// Local project ids, grouped by partition key, that are missing from the bot account's
		// list. For example {A:[p1,p2]} deletes p1@A and p2@A; the logged count is the number of
		// keys, here 1, not the number of projects.
		Map<String, List<String>> projectIdNotInUserAgent = projectService
				.listLocalProjectIdNotInUserAgentListGroupByPartitionKey(botIdentity.getAccountId());

		if (projectIdNotInUserAgent.size() > 0) {

			logger.info("*******************************************************");
			logger.info("Found {} identit{} with obsolete projects", projectIdNotInUserAgent.size(),
					FormatUtils.pluralies(projectIdNotInUserAgent.size()));

			for (String partitionKey : projectIdNotInUserAgent.keySet()) {

				List<String> projectIds = projectIdNotInUserAgent.get(partitionKey);
				for (String projectId : projectIds) {

					String details = "'".concat(projectId).concat("@").concat(partitionKey).concat("'");
					// A failed deletion is logged and the loop continues with the next project.
					try {
						projectService.deleteProject(partitionKey, projectId);
						logger.info("Obsolete project {} deleted", details);
					} catch (Throwable x) {
						logger.error("Error deleting obsolete project {}", details, ThrowableUtils.resolveCause(x));
					}
				}
			}
		}

		try {
			// Loaded for this account before the company filtering below; any failure stops the
			// pass with nothing cleaned or processed.
			configurationContextFactory.loadCompanyConfiguration(botIdentity.getAccountId());
		} catch (Throwable t) {
			logger.error("Error loading company configuration for '{}': {}",
					new Object[] { config.getUsername(), t.getMessage(), ThrowableUtils.resolveCause(t) });
			return;
		}

		ProjectService.ProjectMergedResponse response = projectService.listProjectOwned(botIdentity, networkStatus);
		// A listing error stops the pass without cleaning company folders, unlike the empty cases
		// below.
		if (response.hasError()) {
			logger.error(localMessages.projectNetworkUnstableError());
			return;
		}

		if (response.getProjects().size() == 0) {
			logger.info("No available projects found to process");

			// Clean configured company folders
			cleanCompanyConfigFolders();
			return;
		}

		// Keeps projects not yet imported whose owner company is configured, grouped by owner id.
		// Given three projects, one from C1 already imported, one from C1 not imported and one
		// from an unconfigured C2, the result is {C1:[the second project]}.
		Map<String, List<ProjectMerged>> mergedMap = response.getProjects().stream().filter(m -> m.notImported())
				.filter(m -> configurationContextFactory.containsCompany(m.projectOwned().getOwner().getId()))
				.collect(Collectors.groupingBy(m -> m.projectOwned().getOwner().getId(), Collectors.toList()));

		// Everything was filtered out; the warning shows the unfiltered count, and folders are
		// cleaned as in the empty case.
		if (mergedMap.size() == 0) {
			logger.warn("No available project found (".concat(String.valueOf(response.getProjects().size())).concat(")"));

			// Clean configured company folders
			cleanCompanyConfigFolders();

			return;
		}

		List<BotWorkerResult> botWorkerResults = new ArrayList<>();
		BotWorkerContext workerContext = null;
		BotWorkerResult workerResult = null;

		// Companies are handled one after another, each with a fresh context carrying the
		// services, that company's configuration, the bot identity and its project list.
		for (Map.Entry<String, List<ProjectMerged>> entry : mergedMap.entrySet()) {

			BotCompanyConfiguration companyConfig = configurationContextFactory
					.getBotCompanyConfiguration(entry.getKey());
			List<ProjectMerged> projects = entry.getValue();

			workerContext = new BotWorkerContext(messages, dataMoveService, storageProjectService, storageService,
					downloadService, projectService, elementService, ioService, analyzerContextFactory, cleanerService,
					cacheAnalyzer, projectCleaner, projectDownloader, serverVersion, diskSpaceService, companyConfig,
					botIdentity, projects);

			logger.info("*******************************************************");

			logger.info(workerContext
					.getLogMessage("process started for ".concat(workerContext.getProjectCompany().getName())));

			// BotWorker catches a Throwable from its processors itself and returns the result held
			// in the context.
			workerResult = botWorker.run(workerContext);

			// update bot used disk amount
			diskSpaceService.syncUsedSpaceAdministration(workerContext);

			logger.info(workerContext.getLogMessage(""));
			logger.info(workerContext.getLogMessage("process ended"));

			botWorkerResults.add(workerResult);

		}

	}

}
