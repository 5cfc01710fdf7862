/*
 * Forwards audit events published in the application to the remote auditing API. Each consume
 * overload handles one event type and drops the event when canConsumeEvent rejects its account.
 * Otherwise it stamps the event with a number from the shared EVENT_INDEX counter, sends the
 * payload (with the event's phase for the job-style events), and passes the response to
 * checkResponse. Every failure is caught and logged at trace level, so listeners never throw back
 * to the publisher. Login events are first enriched with system info, the client build string
 * built in init, and proxy settings.
 */
package co.melnoria.plantview.local.components.auditing.service;

import co.melnoria.components.env.Environment;
import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.system.service.SystemInfoService;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.auditing.AuditingApi;
import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.config.api.RestServiceConfig;
import co.melnoria.plantview.local.components.analyzer.events.AuditAnalyzerElementEvent;
import co.melnoria.plantview.local.components.analyzer.events.AuditAnalyzerEvent;
import co.melnoria.plantview.local.components.auditing.events.AuditLoginEvent;
import co.melnoria.plantview.local.components.auditing.events.AuditMvcEvent;
import co.melnoria.plantview.local.components.cleaner.events.AuditCleanerEvent;
import co.melnoria.plantview.local.components.downloadall.events.AuditDownloadAllProjectEvent;
import co.melnoria.plantview.local.components.e57pvz.events.AuditE57PvzElementEvent;
import co.melnoria.plantview.local.components.e57pvz.events.AuditE57PvzEvent;
import co.melnoria.plantview.local.components.recapconverter.events.AuditRecapConverterElementEvent;
import co.melnoria.plantview.local.components.recapconverter.events.AuditRecapConverterEvent;
import co.melnoria.plantview.local.components.service.IdentityService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.components.storage.events.AuditStorageElementEvent;
import co.melnoria.plantview.local.components.storage.events.AuditStorageEvent;
import co.melnoria.plantview.local.i18n.LocalMessages;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AuditEventNotifier {
	
	protected static final Logger logger = LoggerFactory.getLogger(AuditEventNotifier.class);
	
	public static final String AUDIT_ACTIVE_PROP = "viinplan.audit.active";
	/**
	 * Read once when the class loads, defaulting to true. False turns off every listener through
	 * auditActive, whatever the account.
	 */
	public static final boolean AUDIT_ACTIVE = Environment.getBoolean(AUDIT_ACTIVE_PROP, true);
	
	public static final String TRACE_ACTIVE_PROP = "viinplan.audit.trace.active";
	/**
	 * Defaults to false; when true, logTraceEvent writes start and Done lines at info level.
	 */
	public static final boolean TRACE_ACTIVE = Environment.getBoolean(TRACE_ACTIVE_PROP, false);
	
	/**
	 * Labels passed to the trace logs and checkResponse to tell the event kinds apart.
	 */
	public static final String LABEL_LOGIN = "Login";
	public static final String LABEL_MVC = "MVC";
	public static final String LABEL_ANALYZER = "Analyzer";
	public static final String LABEL_ANALYZER_ELEMENT = "Analyzer element";
	public static final String LABEL_RECAPCONV = "ReCap Converter";
	public static final String LABEL_RECAPCONV_ELEMENT = "ReCap Converter element";
	public static final String LABEL_E57PVZ = "E57Pvz";
	public static final String LABEL_E57PVZ_ELEMENT = "E57Pvz element";
	public static final String LABEL_STORAGE = "Storage";
	public static final String LABEL_STORAGE_ELEMENT = "Storage element";
	public static final String LABEL_CLEANER = "Cleaner";
	public static final String LABEL_DOWNLOAD_ALL = "Download All";
	
	/**
	 * Shared by all listeners and threads. Atomic increments give each consumed event a distinct
	 * number, which pairs its start and Done trace lines even when async listeners interleave.
	 */
	private static final AtomicLong EVENT_INDEX = new AtomicLong();
	
	@Autowired
	private AuditingApi auditingApi;
	
	@Autowired
	private ApiCodeDecoder apiCodeDecoder;
	
	@Autowired
	private NetworkMonitor network;
	
	@Autowired
	private SystemInfoService systemInfoService;
	
	@Autowired
	private IdentityService identityService;
	
	@Autowired
	private LocalMessages messages;
	
	@Autowired
	private RestServiceConfig restServiceConfig;
	
	@Autowired
	private ServerModeInfoService modeInfoService;
	
	/**
	 * Set in init and read by the login listener as the client build string; it stays null until
	 * init has run.
	 */
	private String plantviewBuild;
	
	@Async
	@EventListener
	public void consume(AuditLoginEvent event) {
		if (cannotConsumeEvent(event.getAuditLogin().getAccountId())) return;
		
		// System info is attached only outside online mode.
		if (modeInfoService.notOnlineMode()) {
			systemInfoService.addSystemInfo(event.getAuditLogin());
		}
		
		event.getAuditLogin().setClient(plantviewBuild);
		event.getAuditLogin().setProxyHost(restServiceConfig.proxyHost());
		// A null proxy port becomes -1; otherwise the port string is parsed as an int.
		event.getAuditLogin().setProxyPort(Optional.ofNullable(restServiceConfig.proxyPort()).map(Integer::parseInt).orElse(-1));
		event.getAuditLogin().setProxyUsername(restServiceConfig.proxyUsername());
		
		// The counter is taken only after the account check, so skipped events use no number.
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			// Unlike the other listeners, the login trace shows only the account id rather than
			// the whole record.
			logTraceEvent(eventIndex, LABEL_LOGIN, event.getAuditLogin().getAccountId());
			checkResponse(LABEL_LOGIN, auditingApi.auditLogin(event.getAuditLogin()));
		}
		catch (Throwable t) {
			logTraceError(LABEL_LOGIN, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_LOGIN, "Done");
		}
	}
	
	@Async
	@EventListener
	public void consume(AuditMvcEvent event) {
		if (cannotConsumeEvent(event.getAuditMvc().getAccountId())) return;
		
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			logTraceEvent(eventIndex, LABEL_MVC, event.getAuditMvc().toString());
			checkResponse(LABEL_MVC, auditingApi.auditMvc(event.getAuditMvc()));
		}
		catch (Throwable t) {
			logTraceError(LABEL_MVC, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_MVC, "Done");
		}
	}
	
	@EventListener
	public void consume(AuditAnalyzerEvent event) {
		if (cannotConsumeEvent(event.getAuditAnalyzer().getAccountId())) return;
		
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			logTraceEvent(eventIndex, LABEL_ANALYZER, event.getAuditAnalyzer().toString());
			// The static phase helper on the event class supplies the extra argument the API takes
			// for this kind; each job-style listener below follows the same pattern with its own
			// event class.
			checkResponse(LABEL_ANALYZER, auditingApi.auditAnalyzer(event.getAuditAnalyzer(), AuditAnalyzerEvent.phase(event)));
		}
		catch (Throwable t) {
			logTraceError(LABEL_ANALYZER, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_ANALYZER, "Done");
		}
	}
	
	@EventListener
	public void consume(AuditAnalyzerElementEvent event) {
		if (cannotConsumeEvent(event.getAuditAnalyzerElement().getAccountId())) return;
		
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			logTraceEvent(eventIndex, LABEL_ANALYZER_ELEMENT, event.getAuditAnalyzerElement().toString());
			checkResponse(LABEL_ANALYZER_ELEMENT, auditingApi.auditAnalyzerElement(event.getAuditAnalyzerElement(), AuditAnalyzerElementEvent.phase(event)));
		}
		catch (Throwable t) {
			logTraceError(LABEL_ANALYZER_ELEMENT, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_ANALYZER_ELEMENT, "Done");
		}
	}
	
	@EventListener
	public void consume(AuditRecapConverterEvent event) {
		if (cannotConsumeEvent(event.getAuditRecapConverter().getAccountId())) return;
		
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			logTraceEvent(eventIndex, LABEL_RECAPCONV, event.getAuditRecapConverter().toString());
			checkResponse(LABEL_RECAPCONV, auditingApi.auditRecapConverter(event.getAuditRecapConverter(), AuditRecapConverterEvent.phase(event)));
		}
		catch (Throwable t) {
			logTraceError(LABEL_RECAPCONV, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_RECAPCONV, "Done");
		}
	}
	
	@EventListener
	public void consume(AuditRecapConverterElementEvent event) {
		if (cannotConsumeEvent(event.getAuditRecapConverterElement().getAccountId())) return;
		
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			logTraceEvent(eventIndex, LABEL_RECAPCONV_ELEMENT, event.getAuditRecapConverterElement().toString());
			checkResponse(LABEL_RECAPCONV_ELEMENT, auditingApi.auditRecapConverterElement(event.getAuditRecapConverterElement(), AuditRecapConverterElementEvent.phase(event)));
		}
		catch (Throwable t) {
			logTraceError(LABEL_RECAPCONV_ELEMENT, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_RECAPCONV_ELEMENT, "Done");
		}
	}
	
	@EventListener
	public void consume(AuditE57PvzEvent event) {
		if (cannotConsumeEvent(event.getAuditE57Pvz().getAccountId())) return;
		
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			logTraceEvent(eventIndex, LABEL_E57PVZ, event.getAuditE57Pvz().toString());
			checkResponse(LABEL_E57PVZ, auditingApi.auditE57Pvz(event.getAuditE57Pvz(), AuditE57PvzEvent.phase(event)));
		}
		catch (Throwable t) {
			logTraceError(LABEL_E57PVZ, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_E57PVZ, "Done");
		}
	}
	
	@EventListener
	public void consume(AuditE57PvzElementEvent event) {
		if (cannotConsumeEvent(event.getAuditE57PvzElement().getAccountId())) return;
		
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			logTraceEvent(eventIndex, LABEL_E57PVZ_ELEMENT, event.getAuditE57PvzElement().toString());
			checkResponse(LABEL_E57PVZ_ELEMENT, auditingApi.auditE57PvzElement(event.getAuditE57PvzElement(), AuditE57PvzElementEvent.phase(event)));
		}
		catch (Throwable t) {
			logTraceError(LABEL_E57PVZ_ELEMENT, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_E57PVZ_ELEMENT, "Done");
		}
	}
	
	@EventListener
	public void consume(AuditStorageEvent event) {
		if (cannotConsumeEvent(event.getAuditStorage().getAccountId())) return;
		
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			logTraceEvent(eventIndex, LABEL_STORAGE, event.getAuditStorage().toString());
			checkResponse(LABEL_STORAGE, auditingApi.auditStorage(event.getAuditStorage(), AuditStorageEvent.phase(event)));
		}
		catch (Throwable t) {
			logTraceError(LABEL_STORAGE, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_STORAGE, "Done");
		}
	}
	
	@EventListener
	public void consume(AuditStorageElementEvent event) {
		if (cannotConsumeEvent(event.getAuditStorageElement().getAccountId())) return;
		
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			logTraceEvent(eventIndex, LABEL_STORAGE_ELEMENT, event.getAuditStorageElement().toString());
			checkResponse(LABEL_STORAGE_ELEMENT, auditingApi.auditStorageElement(event.getAuditStorageElement(), AuditStorageElementEvent.phase(event)));
		}
		catch (Throwable t) {
			logTraceError(LABEL_STORAGE_ELEMENT, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_STORAGE_ELEMENT, "Done");
		}
	}
	
	@EventListener
	public void consume(AuditCleanerEvent event) {
		if (cannotConsumeEvent(event.getAuditCleaner().getAccountId())) return;
		
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			logTraceEvent(eventIndex, LABEL_CLEANER, event.getAuditCleaner().toString());
			checkResponse(LABEL_CLEANER, auditingApi.auditCleaner(event.getAuditCleaner(), AuditCleanerEvent.phase(event)));
		}
		catch (Throwable t) {
			logTraceError(LABEL_CLEANER, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_CLEANER, "Done");
		}
	}
	
	/**
	 * Same flow as the other job-style listeners: account check, numbered trace, call to
	 * auditDownloadAllProject with the phase, then response check.
	 */
	@EventListener
	public void consume(AuditDownloadAllProjectEvent event) {
		if (cannotConsumeEvent(event.getAuditDownloadAllProject().getAccountId())) return;
		
		final long eventIndex = EVENT_INDEX.incrementAndGet();
		try {
			logTraceEvent(eventIndex, LABEL_DOWNLOAD_ALL, event.getAuditDownloadAllProject().toString());
			checkResponse(LABEL_DOWNLOAD_ALL, auditingApi.auditDownloadAllProject(event.getAuditDownloadAllProject(), AuditDownloadAllProjectEvent.phase(event)));
		}
		catch (Throwable t) {
			logTraceError(LABEL_DOWNLOAD_ALL, event, t);
		}
		finally {
			logTraceEvent(eventIndex, LABEL_DOWNLOAD_ALL, "Done");
		}
	}
	
	/**
	 * Auditing needs both the global switch and IdentityService's per-account setting. The global
	 * check runs first, so when it is off the service is never asked.
	 */
	protected boolean auditActive(String accountId) {
		return AUDIT_ACTIVE && identityService.isAuditingActive(accountId);
	}
	
	protected boolean auditNotActive(String accountId) {
		return !auditActive(accountId);
	}
	
	/**
	 * Rejects an event when it has no account id or auditing is off. Outside demo mode it also
	 * rejects an account the NetworkMonitor reports as offline. An empty status counts as online,
	 * so an account with unknown status still sends. In demo mode network state is ignored.
	 */
	protected boolean canConsumeEvent(String accountId) {
		if (accountId == null) return false;
		if (auditNotActive(accountId)) return false;
		if (modeInfoService.notDemoMode()) {
			Optional<NetworkStatus> status = network.getNetworkStatus(accountId);
			if (status.map(NetworkStatus::isOffline).orElse(false)) return false;
		}
		return true;
	}
	
	protected boolean cannotConsumeEvent(String accountId) {
		return !canConsumeEvent(accountId);
	}
	
	/**
	 * A non-OK response is decoded into a message and logged at trace level only. Nothing is
	 * thrown, so a rejected audit leaves no visible trace unless trace logging is on.
	 */
	protected void checkResponse(String audit, ResponseBase responseBase) {
		if (!ResponeStatus.isOK(responseBase)) {
			String message = apiCodeDecoder.decodeMessage(responseBase);
			logger.trace(auditLabel(audit).concat(" error, ").concat(message));
		}
	}
	
	/**
	 * Writes the same start line without a message.
	 */
	protected void logTraceEvent(long eventIndex, String label) {
		logTraceEvent(eventIndex, label, null);
	}
	
	/**
	 * Example: index 7, label MVC and message Done give "-> MVC (7) Done". A null message drops
	 * the trailing part, giving "-> MVC (7)".
	 */
	protected void logTraceEvent(long eventIndex, String label, String message) {
		if (TRACE_ACTIVE) {
			logger.info("-> " + auditLabel(label) + " (" + eventIndex + ")"
					+ (message != null ? " ".concat(message) : ""));
		}
	}
	
	/**
	 * Logs the label, the event's toString and the stack trace at trace level, independent of
	 * TRACE_ACTIVE.
	 */
	protected void logTraceError(String label, Object event, Throwable error) {
		logger.trace(auditLabel(label) + " -> " + event, error);
	}
	
	/**
	 * Identity mapping; because it is protected, a subclass can reword every label in one place.
	 */
	protected String auditLabel(String label) {
		return label;
	}
	
	/**
	 * Runs once after injection. With build messages 2 and 15 the build string becomes "2.15".
	 */
	@PostConstruct
	public void init() {
		plantviewBuild = messages.getMessage("plantview.build").concat(".").concat(messages.getMessage("plantview.build.number"));
	}
	
}
