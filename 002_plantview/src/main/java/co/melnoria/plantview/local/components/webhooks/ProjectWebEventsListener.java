/*
 * Processes project web events in the online profile. listen hands each event to the
 * key-sequential executor keyed by project id, so events for one project run in arrival order. The
 * proxy then either logs the event or runs a consumer list through consume. consume waits for the
 * bot task's read lock, checks the network with the bot credentials, sets the network status and
 * server mode holders, and runs the consumers with the bot identity until one returns false.
 */
package co.melnoria.plantview.local.components.webhooks;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.webhooks.events.domain.ProjectWebEvent;
import co.melnoria.plantview.api.client.network.NetworkAccessException;
import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusContextHolder;
import co.melnoria.plantview.api.service.ProjectApiService;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.exceptions.ProjectException;
import co.melnoria.plantview.local.components.io.service.exceptions.IOServiceException;
import co.melnoria.plantview.local.components.online.BotConfiguration;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.online.BotTask;
import co.melnoria.plantview.local.components.service.ProjectDataMoveService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.online.ServerMode;
import co.melnoria.plantview.local.online.ServerModeContextHolder;
import co.melnoria.plantview.local.util.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile({ "online" })
@Service
public class ProjectWebEventsListener {

	private static final Logger logger = LoggerFactory.getLogger(ProjectWebEventsListener.class);

	@Autowired
	private ProjectApiService apiService;

	@Autowired
	private BotConfigurationContextFactory botConfigurationFactory;

	@Autowired
	private NetworkMonitor networkMonitor;
	
	@Autowired
	private ProjectDataMoveService dataMoveService;
	
	@Autowired
	private BotTask botTask;
	
	@Autowired
	private LocalMessages messages;
	
	@Autowired
	private KeySequentialExecutor executor;
	
	// Read once at startup; its lock timeout and credentials are reused for every event.
	private BotConfiguration botConfig;

	@PostConstruct
	public void init() {
		botConfig = botConfigurationFactory.getBotConfiguration();
	}
	
	public void listen(ProjectWebEvent event) {
		executor.submit(event.getProjectId(), new ProjectWebEventsConsumerProxy(event));
	}
	
	class ProjectWebEventsConsumerProxy implements Runnable {

		ProjectWebEvent event;

		ProjectWebEventsConsumerProxy(ProjectWebEvent event) {
			this.event = event;
		}

		@Override
		public void run() {
			// Only PUBLISH and WRITER_CHANGE trigger work; every other type, known or not, is just
			// logged with its fixed log prefix.
			switch (event.getType()) {
			case OWNER_CHANGE:
				logger.info("{}", resolveFixedLog(event));
				break;
			case PUBLISH:
				consume(event, Arrays.asList(synchServerVersionConsumer));
				break;
			case DELETE:
				logger.info("{}", resolveFixedLog(event));
				break;
			case WRITER_CHANGE:
				consume(event, Arrays.asList(synchConsumer));
				break;
			case SHARE_CHANGE:
				logger.info("{}", resolveFixedLog(event));
				break;
			case STORAGE_UPLOAD:
				logger.info("{}", resolveFixedLog(event));
				break;
			default:
				logger.info("Unsupported event {}", resolveFixedLog(event));
				break;
			}
		}

	}

	// Handles PUBLISH by refreshing the cached project, then downloading the server version and
	// syncing auxiliary data if the merged project allows it. Returns true only when both steps
	// succeed; every failure is logged and returns false, which ends the consumer chain.
	private WebEventConsumer<ProjectWebEvent> synchServerVersionConsumer = wec -> {

		String fixedLogPart = resolveFixedLog(wec.getEvent());

		Identity botIdentity = wec.getBotIdentity();

		ProjectWebEvent publishEvent = wec.getEvent();

		ProjectMerged projectMerged = null;
		try {
			// Any failure here returns before projectMerged is used, so the later lines never see
			// null.
			projectMerged = apiService.cache(botIdentity, publishEvent.getProjectId());
		} catch (Exception error) {
			logger.error("{} - Error while caching project: {}", fixedLogPart,
					ThrowableUtils.resolveCauseMessageOrPrint(error));
			return false;
		}

		if (projectMerged.canSynchronize()) {
			try {
				logger.info("{} - Synchronizing project '{}' server version...", fixedLogPart,
						projectMerged.getName());
				dataMoveService.onlineDownloadAndSyncAuxData(botIdentity.getAccountId(),
						publishEvent.getProjectId());
				logger.info("{} - Project server version synchronized sucessfully", fixedLogPart);
				return true;
			} catch (ProjectException x) {
				logger.error("{} - Project server version synchronization failure: {}",
						fixedLogPart, Utils.decodeProjectExceptionMessage(messages, projectMerged, x));
				return false;
			} catch (NetworkAccessException | IOServiceException x) {
				logger.error("{} - Project server version synchronization failure: {}",
						fixedLogPart, Optional.ofNullable(x.getMessage())
						.orElseGet(() -> ThrowableUtils.resolveCauseMessage(x)));
				return false;
			} catch (Exception x) {
				logger.error("{} - Project server version synchronization failure: {}",
						fixedLogPart, Optional.ofNullable(ThrowableUtils.resolveCauseMessage(x))
						.orElseGet(() -> messages.projectIOGenericException()));
				return false;
			}
		} else {
			logger.warn("{} - Project '{}' server version cannot be synchronized: {}",
					fixedLogPart, projectMerged.getName(), projectMerged.getActions());
			return false;
		}
	};

	// Handles WRITER_CHANGE by only refreshing the cached project through the API; returns true on
	// success, or false with a logged error otherwise.
	private WebEventConsumer<ProjectWebEvent> synchConsumer = wec -> {
		String fixedLogPart = resolveFixedLog(wec.getEvent());

		Identity botIdentity = wec.getBotIdentity();

		ProjectWebEvent publishEvent = wec.getEvent();

		ProjectMerged projectMerged = null;

		try {
			logger.info("{} - Synchronizing project...", fixedLogPart);
			projectMerged = apiService.cache(botIdentity, publishEvent.getProjectId());
			logger.info("{} - Project '{}' synchronized sucessfully", fixedLogPart,
					projectMerged.getName());
			return true;
		} catch (Exception error) {
			logger.error("{} - Error while synchronizing project: {}", fixedLogPart,
					ThrowableUtils.resolveCauseMessageOrPrint(error));
			return false;
		}
	};

	protected void consume(ProjectWebEvent pwe, List<WebEventConsumer<ProjectWebEvent>> consumers) {
		String fixedLogPart = resolveFixedLog(pwe);

		try {
			// Zero means there is neither a configured timeout nor a measured average bot run
			// time, which the code treats as the bot never having run.
			long eventsLockTimeout = resolveEventsLockTimeout();

			if (eventsLockTimeout == 0L) {
				logger.error("{} - The bot task has not been executed yet", fixedLogPart);
				return;
			}

			// The read lock is held for the whole network check and consumer run, and the outer
			// finally releases it even on the early offline return.
			if (botTask.executionReadLock().tryLock(eventsLockTimeout,
					TimeUnit.MILLISECONDS)) {
				try {
					NetworkStatus networkStatus = networkMonitor
							.verifyNetwork(botConfig.getUsername(), botConfig.getPassword());
					// An offline result ends processing without running any consumer; the event is
					// not retried here.
					if (networkStatus.isOffline()) {
						logger.error("{} - Server connection error: {}", fixedLogPart,
								networkStatus.message());
						return;
					}
					// These are set just before the consumers run and reset in the inner finally,
					// so they are cleared even when the identity lookup or a consumer throws.
					NetworkStatusContextHolder.setNetworkStatus(networkStatus);
					ServerModeContextHolder.setServerMode(ServerMode.onlinePrivate(), true);
					try {
						Optional<Identity> botIdentityOpt = botConfigurationFactory
								.getBotIdentity();
						if (botIdentityOpt.isPresent()) {
							Identity botIdentity = botIdentityOpt.get();
							// The handler copies the list and stops at the first consumer that
							// returns false or throws.
							WebEventConsumerHandler<ProjectWebEvent> consumerHandler = new WebEventConsumerHandler<>(
									consumers);
							consumerHandler.consume(
									WebEventContext.from(botConfigurationFactory, botIdentity, pwe));
						} else {
							logger.warn("{} - The bot task has not yet performed its first execution", fixedLogPart);
						}

					} finally {
						NetworkStatusContextHolder.resetNetworkStatus();
						ServerModeContextHolder.resetServerMode();
					}
				} finally {
					botTask.executionReadLock().unlock();
				}
			} else {
				logger.warn("{} - Execution lock timeout exceeded: {}(ms)", fixedLogPart,
						eventsLockTimeout);
			}
		} catch (InterruptedException x) {
			// Restores the interrupt flag after tryLock was interrupted, so the executor thread
			// still sees it.
			Thread.currentThread().interrupt();
			logger.warn("{} - Thread interrupted while acquiring the execution lock",
					fixedLogPart);
		}
	}


	// A configured value of 0 falls back to the average bot execution time, e.g. configured 0 with
	// an average of 4000 gives a 4000 ms wait, while configured 2000 gives 2000 regardless of the
	// average.
	protected long resolveEventsLockTimeout() {
		long configuredLockTimeout = botConfig.getEventsLockTimeout();
		if (configuredLockTimeout==0L) {
			long avgElapsedTime = botConfigurationFactory.getBotExecutionAvgElapsedtime();
			return avgElapsedTime;
		} 
		return configuredLockTimeout;
	}

	// Builds the log prefix from the hex timestamp, then the payload's logType left-justified to
	// 15 characters or else the event type name, then the project id. STORAGE_UPLOAD adds
	// /bucketHash/bucketElementHash; other types add " flag(value)" when a flag is present, e.g.
	// flag locked with value true appends " locked(true)".
	protected String resolveFixedLog(ProjectWebEvent event) {
		StringBuilder builder = new StringBuilder(event.timestampToHex());
		if (event.getPayload().containsKey("logType")) {
			builder.append(" ").append(String.format("%-15s", event.getPayload().get("logType")));
		} else {
			builder.append(" ").append(event.getType().name());
		}
		builder.append(" ").append(event.getProjectId());
		switch (event.getType()) {
		case STORAGE_UPLOAD:
			builder.append("/").append(event.getPayload().get("bucketHash")).append("/")
			.append(event.getPayload().get("bucketElementHash"));
			break;
		default:
			if (event.getPayload().containsKey("flag")) {
				builder.append(" ").append(String.format("%s(%s)", event.getPayload().get("flag"),
						event.getPayload().get("value")));
			}
			break;
		}
		return builder.toString();
	}

}
