/*
 * Plans and launches a bulk project download for an account. cacheDownladAllAnalysis asks the
 * company API for folder roots, splits the cached downloadable projects into ones found on disk
 * and ones discarded, and stores the result in LocalProjectCache. runDownloadAllTask later reads
 * that stored analysis, persists a task and one row per project, and hands both to the async
 * download service. The analysis must be cached before the task runs; otherwise the task starts
 * with no projects.
 */
package co.melnoria.plantview.local.components.downloadall.service;

import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.components.template.SystemEnvExpansion;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.ApiCodeSeries;
import co.melnoria.plantview.api.client.companies.CompanyApi;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.downloadall.async.service.AsyncDownloadAllService;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;
import co.melnoria.plantview.local.components.exceptions.ProjectIOGenericException;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.session.LocalTaskCache;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.tasks.TaskResult;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DownloadAllProjectService {
	
	/**
	 * Result of one analysis. It keeps the projects to download, the discarded ones, and, for each
	 * downloadable project id, the parent folder where its project folder was found.
	 */
	public static class DownloadAllAnalysis {
		
		private Map<String, Path> availablePaths = new HashMap<>();

		private List<ProjectMerged> downloadables = new ArrayList<>();

		private List<ProjectMerged> discards = new ArrayList<>();

		/**
		 * Stores the parent of the found folder, keeping any root. For example, /data/projects/p1
		 * has three names and root /, so subpath(0, 2) is data/projects, and resolving that on the
		 * root gives /data/projects. A single name under a root, such as /p1, and any other case,
		 * such as relative p1 or a bare root, are stored unchanged.
		 */
		public void addDownloadable(ProjectMerged merged, Path fullPath) {
			downloadables.add(merged);
			
			// Finally projects folder root
			Path subPath = null;
			if (fullPath.getNameCount() == 1 && Objects.nonNull(fullPath.getRoot())) {
				// Full root
				subPath = fullPath;
			} else if (fullPath.getNameCount() > 1) {
				// Subpath
				subPath = fullPath.subpath(0, fullPath.getNameCount() - 1);
				// full drive subpath
				if (Objects.nonNull(fullPath.getRoot())) {
					subPath = fullPath.getRoot().resolve(subPath);
				}
			} else {
				// Relative path
				subPath = fullPath;
			}

			availablePaths.put(merged.getId(), subPath);
		}

		public List<ProjectMerged> getDownloadables() {
			return downloadables;
		}
		
		public void addDiscard(ProjectMerged merged) {
			discards.add(merged);
		}
		
		public List<ProjectMerged> getDiscards() {
			return discards;
		}
		
		/**
		 * Throws NullPointerException for an id that addDownloadable never stored.
		 */
		public String getPathToString(String projectId) {
			return availablePaths.get(projectId).toAbsolutePath().toString();
		}
		
	}

	private static final Logger logger = LoggerFactory.getLogger(DownloadAllProjectService.class);

	@Autowired
	private LocalMessages messages;
	
	@Autowired
	private LocalProjectCache localProjectCache;
	
	@Autowired
	private ApiCodeDecoder apiCodeDecoder;
	
	@Autowired
	private CompanyApi companyApi;
	
	@Autowired
	private TaskService taskService;

	@Autowired
	private LocalTaskCache localTaskCache;

	@Autowired
	private DownloadAllTaskProjectService downloadAllTaskProjectService;

	@Autowired
	private AsyncDownloadAllService downloadAllService;

	/**
	 * The previous analysis is cleared first, so a failing API call leaves nothing cached. When
	 * there are no downloadables, an empty analysis is stored and returned without calling the
	 * company API.
	 */
	public DownloadAllAnalysis cacheDownladAllAnalysis(String accountId, String companyId) {
		
		localProjectCache.clearDownladAllAnalysis(accountId);
		
		DownloadAllAnalysis downloadAllAnalysis = new DownloadAllAnalysis();
		
		List<ProjectMerged> downloadables = localProjectCache.getDownloadables(accountId);
		
		if (!downloadables.isEmpty()) {
		
			Map<String, List<String>> multiplePaths = Collections.emptyMap();
	
			List<String> myPaths = Collections.emptyList();
	
			List<String> companyIds = localProjectCache.getDownloadableCompanyIds(accountId, companyId);
			ResponseWrapper<CompanyApi.CompanyPathMultipleWrapper> companyPathResponse = companyApi.getCompanyPathMultiple(accountId, companyIds);
			
			// decodeException always throws, so the lines below only run for an OK response.
			if (!ResponeStatus.isOK(companyPathResponse)) {
				decodeException(companyPathResponse);
			}
			
			CompanyApi.CompanyPathMultipleWrapper companyPathMultiple = companyPathResponse.getResponse();
			multiplePaths = companyPathMultiple.getMultiplePaths();
			myPaths = multiplePaths.getOrDefault(companyId, Collections.emptyList());
			
			for (ProjectMerged merged : downloadables) {
				// The account's own company paths are tried first. The owner's paths are a
				// fallback only when another company owns the project; for an own project the
				// fallback list is empty.
				Path path =  findPath(merged, myPaths, merged.project().getOwnerId().equals(companyId) ? Collections.emptyList() : multiplePaths.getOrDefault(merged.project().getOwnerId(), Collections.emptyList()));
				if (path != null) {
					downloadAllAnalysis.addDownloadable(merged, path);
				} else {
					downloadAllAnalysis.addDiscard(merged);
				}
			}				
		}
		
		localProjectCache.putDownloadAllAnalysis(accountId, downloadAllAnalysis);
		
		return downloadAllAnalysis;
	}
	
	/**
	 * The task id exists as soon as build runs, so project rows can reference it. The rows are
	 * built before the task is inserted, which means the task row is written before its projects.
	 * The Future is cached under the task so its progress can be followed after this method
	 * returns.
	 */
	public String runDownloadAllTask(String partitionKey) {
		
		Task task = Task.builder()
				.partitionKey(partitionKey)
			.name("PRJDOWNLOADALL")
			.startNow()
			.build();
		
		List<DownloadAllTaskProject> projectsToDownload = projectsToDownload(partitionKey, task.getId());
		
		taskService.insertTask(task);
		downloadAllTaskProjectService.insertTaskProjects(projectsToDownload);
		
		Future<TaskResult> retrieveFuture = downloadAllService.downloadAll(task, projectsToDownload);
		localTaskCache.putTask(task, retrieveFuture);
		
		return task.getId();
	}
	
	private List<DownloadAllTaskProject> projectsToDownload(String partitionKey, String taskId) {
		
		DownloadAllAnalysis downloadAllAnalysis = localProjectCache.getDownladAllAnalysis(partitionKey);
		
		if (downloadAllAnalysis == null) {
			return Collections.emptyList();
		}
		
		return downloadAllAnalysis.getDownloadables().stream()
			.map(m -> {
				DownloadAllTaskProject p = new DownloadAllTaskProject();
				p.getId().setTaskId(taskId);				
				p.getId().setProjectId(m.getId());
				p.setProjectName(m.project().getName());
				p.setProjectFolder(downloadAllAnalysis.getPathToString(m.getId()));
				// The flag is true when the merged project already has a projectPath.
				p.setOnlyAssign(m.projectPath() != null);
				return p;
			})
			.collect(Collectors.toList());
	}

	/**
	 * Returns the first match from myPaths, otherwise the first from alernatePaths, otherwise
	 * null. A null alternate list is skipped.
	 */
	protected Path findPath(ProjectMerged merged, List<String> myPaths, List<String> alernatePaths) {
		Path path = resolvePath(merged, myPaths);
		if (path == null && alernatePaths != null) {
			path = resolvePath(merged, alernatePaths); 
		}
		return path;
	}

	/**
	 * Each configured root is expanded for environment variables and then joined with the
	 * project's folder path. The first result that is an existing directory wins.
	 */
	protected Path resolvePath(ProjectMerged merged, List<String> paths) {
		return paths.stream()
				.map(p -> Paths.get(SystemEnvExpansion.expand(p)).resolve(merged.project().getFolderPath()))
				.filter(p -> Files.isDirectory(p)).findFirst().orElse(null);
	}

	/**
	 * Credential errors use the decoded API message when one exists. Every other failure, and a
	 * credential error without a decoded message, falls back to the generic localized message.
	 */
	private void decodeException(ResponseWrapper<CompanyApi.CompanyPathMultipleWrapper> companyPathResponse) {
		
		if (ApiCodeSeries.isCredentialsError(companyPathResponse.getCode())) {
			logger.error("cacheDownladAllAnalysis");
			logger.error(companyPathResponse.getCode() + ": " + companyPathResponse.getMessage());
			String message = apiCodeDecoder.decodeMessage(companyPathResponse);
			throw new ProjectIOGenericException(message == null ? messages.projectIOGenericException() : message);
		}
		
		logger.error("status=" + companyPathResponse.getStatus() + ", code=" + companyPathResponse.getCode() + ", message=" + companyPathResponse.getMessage());
		throw new ProjectIOGenericException(messages.projectIOGenericException());
	}

}
