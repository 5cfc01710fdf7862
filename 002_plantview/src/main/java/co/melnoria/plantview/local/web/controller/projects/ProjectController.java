/*
 * Serves the owned-project list and the actions a user takes on one project: check-in (upload),
 * download or local delete, turning online edit on or off, cleaner analysis, and a download-all
 * task. Each action first loads a ProjectMerged from the project service cache by partition key
 * and project id and checks a permission flag on it. It then calls one service and turns the
 * outcome, or any exception, into a flash alert_message before redirecting, by default to
 * /projects/list_owned. Download runs through a RetryTemplate that is built in afterPropertiesSet,
 * so Spring must have called that method, after field injection, before any download request.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.online.DiskSpaceInfo;
import co.melnoria.components.string.FormatUtils;
import co.melnoria.plantview.api.client.network.NetworkAccessException;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.downloadall.service.DownloadAllProjectService;
import co.melnoria.plantview.local.components.exceptions.ProjectException;
import co.melnoria.plantview.local.components.io.service.exceptions.IOServiceException;
import co.melnoria.plantview.local.components.online.BotCompanyConfiguration;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.online.BotDiskSpaceService;
import co.melnoria.plantview.local.components.service.ProjectCleanerService;
import co.melnoria.plantview.local.components.service.ProjectDataMoveService;
import co.melnoria.plantview.local.components.service.ProjectImportService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag.AlertMessage;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag.AlertMessageFactory;
import co.melnoria.projects.data.movement.ImportType;
import co.melnoria.projects.domain.Project;
import co.melnoria.tasks.TaskResult;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.time.temporal.ChronoUnit;
import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.listener.RetryListenerSupport;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

import static co.melnoria.plantview.local.util.Utils.decodeProjectExceptionMessage;
import static java.util.stream.Collectors.toMap;

@WebController
@RequestMapping("projects")
public class ProjectController implements InitializingBean {

	private final static Logger logger = LoggerFactory.getLogger(ProjectController.class);

	@Autowired
	private ProjectService projectService;
	@Autowired
	private ProjectImportService projectImportService;
	@Autowired
	private ProjectDataMoveService dataMoveService;
	@Autowired
	private DownloadAllProjectService downloadAllProjectService;
	@Autowired
	private ProjectCleanerService cleanerService;
	@Autowired
	private ServerModeInfoService modeInfoService;
	@Autowired
	private TaskService taskService;
	@Autowired
	private LocalMessages messages;
	@Autowired
	private BotConfigurationContextFactory botConfigurationFactory;
	@Autowired
	private BotDiskSpaceService botDiskSpaceService;
	@Autowired
	private EnvironmentConfiguration environmentConfiguration;

	/**
	 * Built once in afterPropertiesSet and shared by all requests. Only download uses it, to
	 * repeat the data move when the database reports a deadlock or a lock it could not get.
	 */
	private RetryTemplate deadlockRetryTemplate;

	/**
	 * Demo limited mode redirects before any service call. The response goes into the model even
	 * when it reports an error, so the page can show whatever merged list came back next to a
	 * danger alert.
	 */
	@RequestMapping(value = "list_owned", method = RequestMethod.GET)
	public String listOwned(Map<String, Object> model, @AuthenticationPrincipal UserPrincipal userPrincipal) {
		if (modeInfoService.isDemoLimitedMode()) {
			return "redirect:/errors/errorProjectListUnavailable";
		}
		ProjectService.ProjectMergedResponse response = projectService.listProjectOwned(userPrincipal.identity(), null);
		model.put("projectsMerged", response);
		if (response.hasError()) {
			// The key becomes alert_message_list_error, which is kept apart from the plain
			// alert_message flash key that the redirecting actions set.
			model.put("alert_message".concat("_list_error"),
				  AlertTag.AlertMessageFactory.danger(messages.projectNetworkUnstableError()));
		}

		if (modeInfoService.isOnlineMode()) {
			BotCompanyConfiguration botCompany = botConfigurationFactory.getBotCompanyConfiguration(userPrincipal.getCompanyId());
			model.put("botCompany", botCompany);

			// Adds a 30000 ms margin to the bot's interval to its next schedule before formatting.
			// For example, an interval of 120000 ms is shown as 150000 ms.
			long millisToNexxtSchedule = botConfigurationFactory.intervalToNextSchedule(ChronoUnit.MILLIS) + 30000L;
			model.put("botScheduleEstimation", FormatUtils.formatBotNextSchedule(millisToNexxtSchedule));

			if (botCompany != null) {
				// Precondition: a bot account id must be present whenever a bot company exists in
				// online mode, because Optional.get() throws NoSuchElementException on an empty
				// Optional.
				DiskSpaceInfo diskSpaceInfo = botDiskSpaceService
					  .getDiskSpaceInfo(botConfigurationFactory.getBotAccountId().get(), botCompany);
				// When the company has a maximum space active, its configured limit replaces the
				// quota from the disk space service before the page sees it.
				if (botCompany.isMaxSpaceActive()) {
					diskSpaceInfo.setQuota(botCompany.getMaxSpace());
				}
				model.put("diskSpaceInfo", diskSpaceInfo);
			}
		}
		// Only for mock identities: the flag is true when the account has zero project imports, so
		// the view can show its empty state.
		if (userPrincipal.isMockIdentity()) {
			model.put("offlineUserEmptyProjects", projectImportService.countProjectImport(userPrincipal.getAccountId()) == 0);
		}
		// In online mode only projects in online edit mode are checked for unpublished changes; in
		// other modes every raw project is checked. The returned set of strings goes to the view
		// as is.
		List<ProjectMerged> modifiedProjects = Collections.emptyList();
		if (modeInfoService.isOnlineMode()) {
			modifiedProjects = response.getRawProjects().stream().filter(ProjectMerged::isOnlineEditMode).collect(Collectors.toList());
		} else {
			modifiedProjects = response.getRawProjects();
		}
		Set<String> unpublishedChanges = projectService.hasUnpublishedChanges(userPrincipal.getAccountId(), modifiedProjects);
		model.put("unpublishedChanges", unpublishedChanges);
		return "project_owned";
	}

	/**
	 * Publishing requires canPublish on the cached merged project; otherwise the user goes to the
	 * access-denied page and nothing is uploaded. After upload succeeds, redirectSwitch can change
	 * the message and the target, but only if the project also allows storage upload.
	 */
	@PostMapping("checkin")
	public String checkin(@PartitionKey String partitionKey,
				  @RequestParam String projectId,
				  @RequestParam(required = false) String redirectSwitch,
				  @RequestParam ImportType importType,
				  @RequestParam String message,
				  RedirectAttributes redirectAttributes) {
		ProjectMerged project = projectService.projectMergedFromCache(partitionKey, projectId);
		if (!project.canPublish()) {
			return "redirect:/errors/errorAccessDenied";
		}
		String redirectTo = "/projects/list_owned";
		try {
			dataMoveService.upload(project, partitionKey, importType, message);
			AlertMessage errMessage = AlertMessageFactory.success(messages.projectCheckedIn(project.getName()));

			// "upload" sends the user to /storage/upload/{projectId} with a link back to the list.
			// "list" stays on the list with a link to the upload page. Null or any other value
			// keeps the plain checked-in message.
			if (redirectSwitch != null && project.canStorageUpload()) {
				switch (redirectSwitch) {
					case "upload":
						errMessage = AlertMessageFactory.success(messages.projectCheckedInInUpload(
							  project.getName(), projectOwnedListURL()));
						redirectTo = projectUploadURL(projectId);
						break;
					case "list":
						errMessage = AlertMessageFactory.success(messages.projectCheckedInUpload(
							  project.getName(), projectUploadURL(projectId)));
						break;
					default:
						break;
				}
			}
			redirectAttributes.addFlashAttribute("alert_message", errMessage);
		} catch (ProjectException x) {
			// The shared helper turns the ProjectException into the flash alert for this project.
			decodeProjectExceptionMessage(messages, project, redirectAttributes, x);
		} catch (NetworkAccessException x) {
			// The exception's own message is shown when it has one; a null message falls back to
			// the generic network text.
			redirectAttributes.addFlashAttribute("alert_message",
				  AlertMessageFactory.danger(x.getMessage() == null ? messages.projectNetworkGenericException() : x.getMessage()));
		} catch (ResourceAccessException x) {
			redirectAttributes.addFlashAttribute("alert_message", AlertMessageFactory.danger(messages.projectNetworkGenericException()));
		} catch (Throwable t) {
			logger.error("checkin", t);
			redirectAttributes.addFlashAttribute("alert_message", AlertMessageFactory.danger(messages.projectIOGenericException()));
		}
		// Every outcome ends in a redirect, so alerts travel as flash attributes that survive
		// exactly one redirect to the target page.
		return "redirect:" + redirectTo;
	}

	/**
	 * Allowed if the project permits any one of download, download path, synchronize or
	 * synchronize-delete. With deleteLocally set, the local copy is removed instead of fetched.
	 * Otherwise the data move runs inside the deadlock retry template.
	 */
	@PostMapping("download")
	public String download(@PartitionKey String partitionKey,
					   @ModelAttribute DownloadRequestDTO request,
					   RedirectAttributes redirectAttributes) {
		ProjectMerged project = projectService.projectMergedFromCache(partitionKey, request.getProjectId());
		if ((!project.canDownload() && !project.canDownloadPath()) && !project.canSynchronize() && !project.canSynchronizeDelete()) {
			return "redirect:/errors/errorAccessDenied";
		}
		String redirectTo = "/projects/list_owned";
		try {
			if (request.isDeleteLocally()) {
				// deleteProject returns null when there was no local project, which leads to the
				// not-found message. The path is removed only when deletePath is set and a project
				// was actually deleted, using the local path of the cached merged project.
				Project obsolete = projectService.deleteProject(partitionKey, request.getProjectId());
				if (obsolete != null) {
					if (request.isDeletePath()) {
						projectService.deleteProjectPath(obsolete, project.localPath());
					}
					redirectAttributes.addFlashAttribute("alert_message",
						  AlertMessageFactory.success(messages.projectDeleted(obsolete.getName())));
				} else {
					redirectAttributes.addFlashAttribute("alert_message",
						  AlertMessageFactory.success(messages.projectLocalNotFound()));
				}
			} else {

				//runtime exception on lock, see ProjectController#SimpleLoggingRetryListener
				deadlockRetryTemplate.execute(ctx -> {
					// The lambda returns null only because execute needs a value. With default
					// settings a lock failure is tried up to 3 times in total, 1000 ms apart. The
					// last failure propagates to the catch blocks below.
					dataMoveService.download(partitionKey, request.getProjectId(), request.getProjectPath(), request.getOriginId(), request.getImportType());
					return null;
				});

				// isRefresh only chooses between the refreshed and the downloaded wording of the
				// success alert.
				AlertMessage message = AlertMessageFactory.success(request.isRefresh()
					  ? messages.projectRefreshed(project.getName())
					  : messages.projectDownloaded(project.getName()));

				// Outside online mode, redirectDownload first reloads the local project into the
				// merged object, so canStorageDownload is judged against the local state just
				// written. Only then does it redirect to /storage/download/{projectId}.
				if (modeInfoService.notOnlineMode()) {
					if (request.isRedirectDownload()) {
						project.local(projectService.selectLocalProjectOwned(partitionKey, request.getProjectId()));
						if (project.canStorageDownload()) {
							message = AlertMessageFactory.success(messages.projectRefreshedInDownload(project.getName(), projectOwnedListURL()));
							redirectTo = projectDownloadURL(request.getProjectId());
						}
					} else if (request.isRedirectList()) {
						// The list variant keeps the default target and only adds a link to the
						// storage download page.
						message = AlertMessageFactory.success(messages.projectRefreshedDownload(project.getName(), projectDownloadURL(request.getProjectId())));
					}
				}
				redirectAttributes.addFlashAttribute("alert_message", message);
			}
		} catch (ProjectException x) {
			decodeProjectExceptionMessage(messages, project, redirectAttributes, x);
		} catch (NetworkAccessException x) {
			redirectAttributes.addFlashAttribute("alert_message",
				  AlertMessageFactory.danger(x.getMessage() == null ? messages.projectNetworkGenericException() : x.getMessage()));
		} catch (ResourceAccessException x) {
			redirectAttributes.addFlashAttribute("alert_message", AlertMessageFactory.danger(messages.projectNetworkGenericException()));
		} catch (IOServiceException x) {
			// Shows the root cause message. When an origin id was given, a move-error line naming
			// the project is put in front of it, separated by a <br/>.
			redirectAttributes.addFlashAttribute("alert_message",
				  AlertMessageFactory.danger((request.getOriginId() != null ? messages.projectDownloadMoveError(project.getName()) + "<br/>" : "")
								 + "Error: " + ThrowableUtils.resolveCauseMessage(x)));
		} catch (Throwable t) {
			logger.error("download", t);
			redirectAttributes.addFlashAttribute("alert_message", AlertMessageFactory.danger(messages.projectIOGenericException()));
		}
		return "redirect:" + redirectTo;
	}

	/**
	 * Two gates apply: the merged project must allow online edit activation, and a bot account id
	 * must be configured. Activation runs under that bot account and is logged with the partition
	 * key.
	 */
	@PostMapping("online_edit_activate")
	public String onlineEditActivate(@PartitionKey String partitionKey,
						 @RequestParam String projectId,
						 RedirectAttributes redirectAttributes) {
		ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
		if (!merged.canActivateOnlineEditMode()) {
			return "redirect:/errors/errorAccessDenied";
		}
		Optional<String> botAccountId = botConfigurationFactory.getBotAccountId();
		if (!botAccountId.isPresent()) {
			return "redirect:/errors/errorAccessDenied";
		}
		String redirectTo = "/projects/list_owned";
		try {
			dataMoveService.onlineEditActivate(botAccountId.get(), partitionKey, projectId);
			AlertMessage errMessage = AlertMessageFactory.success(messages.projectOnlineEditActivated(merged.getName()));
			redirectAttributes.addFlashAttribute("alert_message", errMessage);
			logger.info("Online edit activated on [{}/{}] by {}", projectId, merged.getName(), partitionKey);
		} catch (ProjectException x) {
			decodeProjectExceptionMessage(messages, merged, redirectAttributes, x);
		} catch (Throwable t) {
			logger.error("online_edit_activate", t);
			redirectAttributes.addFlashAttribute("alert_message", AlertMessageFactory.danger(messages.projectIOGenericException()));
		}
		return "redirect:" + redirectTo;
	}

	@PostMapping("online_edit_deactivate")
	public String onlineEditDeActivate(@PartitionKey String partitionKey,
						   @RequestParam String projectId,
						   RedirectAttributes redirectAttributes) {
		ProjectMerged project = projectService.projectMergedFromCache(partitionKey, projectId);

		Optional<String> botAccountId = botConfigurationFactory.getBotAccountId();
		if (!botAccountId.isPresent()) {
			return "redirect:/errors/errorAccessDenied";
		}
		String redirectTo = "/projects/list_owned";
		try {
			dataMoveService.onlineEditDeactivate(botAccountId.get(), partitionKey, projectId);
			AlertMessage errMessage = AlertMessageFactory.success(messages.projectOnlineEditDeActivated(project.getName()));
			redirectAttributes.addFlashAttribute("alert_message", errMessage);
			logger.info("Online edit deactivated on [{}/{}] by {}", projectId, project.getName(), partitionKey);
		} catch (ProjectException x) {
			decodeProjectExceptionMessage(messages, project, redirectAttributes, x);
		} catch (Throwable t) {
			logger.error("online_edit_deactivate", t);
			redirectAttributes.addFlashAttribute("alert_message", AlertMessageFactory.danger(messages.projectIOGenericException()));
		}
		return "redirect:" + redirectTo;
	}

	/**
	 * A project that cannot use cleaner services returns the user to the list with a warning.
	 * Otherwise the cleaner service runs and caches a project analysis before the cleaner page
	 * renders.
	 */
	@RequestMapping("cleaner/{projectId}")
	public String cleaner(Map<String, Object> model,
					@PathVariable String projectId,
					RedirectAttributes redirectAttributes,
					@PartitionKey String partitionKey) {
		ProjectMerged projectMerged = projectService.projectMergedFromCache(partitionKey, projectId);
		if (!projectMerged.canUseCleanerServices()) {
			redirectAttributes.addFlashAttribute("alert_message", AlertMessageFactory.warning(messages.projectCleanerLocked(projectMerged.getName())));
			return "redirect:/projects/list_owned";
		}

		TaskResult result = cleanerService.cacheProjectAnalysis(partitionKey, projectId);
		// isInError has two cases. hasError means a cause was captured, and it is logged with its
		// stack trace. Otherwise only the result message is logged, and the user sees the other
		// analysis-error text.
		if (result.isInError()) {
			if (result.hasError()) {
				logger.error("cleaner analyze projectId=" + projectId, result.getCause());
				redirectAttributes.addFlashAttribute("alert_message", AlertMessageFactory.danger(messages.taskAnalysisErrorUnknownReason()));
				return "redirect:/projects/list_owned";
			} else {
				logger.error("cleaner analyze projectId=" + projectId + ", error={}", result.getMessage());
				redirectAttributes.addFlashAttribute("alert_message", AlertMessageFactory.danger(messages.taskAnalysisError()));
				return "redirect:/projects/list_owned";
			}
		}
		model.put("merged", projectMerged);
		model.put("project", projectMerged.local());
		return "project_cleaner_manager";
	}

	/**
	 * Keeps download-all from running twice at once: if any active task of type PRJDOWNLOADALL
	 * exists for this partition, a warning is shown and no new task starts. No success alert is
	 * set, and the list page is always the target.
	 */
	@RequestMapping("downloadall")
	public String downloadAll(Map<String, Object> model, RedirectAttributes redirectAttributes, @PartitionKey String partitionKey) {
		try {
			List<Task> activeDownloadAll = taskService.listActiveTask(partitionKey, "PRJDOWNLOADALL");
			if (!activeDownloadAll.isEmpty()) {
				redirectAttributes.addFlashAttribute("alert_message",
					  AlertMessageFactory.warning(messages.taskDonwloadAllAlreadyActive()));
			} else {
				downloadAllProjectService.runDownloadAllTask(partitionKey);
			}
		} catch (IOServiceException x) {
			redirectAttributes.addFlashAttribute("alert_message", AlertMessageFactory.danger(ThrowableUtils.resolveCauseMessage(x)));
		} catch (Throwable t) {
			logger.error("downloadall", t);
			redirectAttributes.addFlashAttribute("alert_message", AlertMessageFactory.danger(messages.projectIOGenericException()));
		}
		return "redirect:/projects/list_owned";
	}

	/**
	 * The three URL helpers build links from the current request's context path, so they need a
	 * request bound to the thread. For example, with context /app, projectUploadURL("p1") gives
	 * /app/storage/upload/p1; build().encode() percent-encodes each segment.
	 */
	private String projectOwnedListURL() {
		return ServletUriComponentsBuilder.fromCurrentContextPath().pathSegment("projects", "list_owned")
			  .build().encode().toString();
	}

	private String projectUploadURL(String projectId) {
		return ServletUriComponentsBuilder.fromCurrentContextPath().pathSegment("storage", "upload", projectId)
			  .build().encode().toString();
	}

	private String projectDownloadURL(String projectId) {
		return ServletUriComponentsBuilder.fromCurrentContextPath().pathSegment("storage", "download", projectId)
			  .build().encode().toString();
	}


	//simple implementation for trace
	private class SimpleLoggingRetryListener extends RetryListenerSupport {
		/**
		 * Text put in front of every warning this listener logs.
		 */
		private String header;

		private SimpleLoggingRetryListener(String header) {
			this.header = header;
		}

		/**
		 * Called by the template after each failed attempt. It only logs; whether to retry stays
		 * with the retry policy.
		 */
		@Override
		public <T, E extends Throwable> void onError(RetryContext context, RetryCallback<T, E> callback,
									   Throwable throwable) {
			logger.warn(header + " - attempt {} exception {}", context.getRetryCount() + 1, ThrowableUtils.prettyPrintShort(throwable));
		}
	}

	/**
	 * setup deadlock retry template for ProjectController#download
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// The back-off is fixed: every retry waits the configured period, 1000 ms by default,
		// whatever the attempt number.
		deadlockRetryTemplate = new RetryTemplate();
		FixedBackOffPolicy fixedBackOffPolicy = new FixedBackOffPolicy();
		fixedBackOffPolicy.setBackOffPeriod(environmentConfiguration.getLong("viinplan.deadlock.backoff.period", 1_000L));
		deadlockRetryTemplate.setBackOffPolicy(fixedBackOffPolicy);
		// maxAttempts counts the first call, so the default 3 means at most two retries. Only the
		// two lock exceptions map to true, and any other exception fails on the first attempt. The
		// final true makes the classifier look through causes, so a wrapped lock exception is
		// retried as well.
		SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy(
			  environmentConfiguration.getInteger("viinplan.deadlock.max_attempts", 3),
			  Stream.of(
				    new SimpleEntry<>(DeadlockLoserDataAccessException.class, true),
				    new SimpleEntry<>(CannotAcquireLockException.class, true))
					.collect(toMap(SimpleEntry::getKey, SimpleEntry::getValue)),
			  true);
		deadlockRetryTemplate.setRetryPolicy(retryPolicy);

		// The header names the download call in each warning line.
		RetryListenerSupport restryListener = new SimpleLoggingRetryListener("DataMoveService.download");
		deadlockRetryTemplate.registerListener(restryListener);
	}
}
