/*
 * Selects which bucket elements of a project must be fetched from online storage and starts one
 * download task for them. download stops early when storage is not loaded, or when downloading is
 * not allowed and not forced. resolveElementsToDownload then checks each available element in turn
 * against the remote storage records, the local storage records, the data file on disk and the
 * cache state. The chosen ids go into a StorageRequest together with a
 * DiskSpaceUsageSkipProcessor. That processor is consulted for each element and skips the element
 * once the configured disk limit is exceeded. download logs the returned task id and does not look
 * at the task's result.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.components.engines.Processor;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.session.Comparators;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.components.session.Predicates;
import co.melnoria.plantview.local.components.storage.engine.StorageRequest;
import co.melnoria.plantview.local.components.storage.engine.element.StorageTaskElementContext;
import co.melnoria.plantview.local.components.storage.exceptions.StorageElementSkipException;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.storage.domain.StorageElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BotProjectDataDownloader {

	private Logger logger = LoggerFactory.getLogger(BotProjectDataDownloader.class);

	/**
	 * Skips storage elements once the disk space usage threshold is exceeded.
	 */
	static class DiskSpaceUsageSkipProcessor implements Processor<StorageTaskElementContext> {

		private final BotWorkerContext botContext;

		public DiskSpaceUsageSkipProcessor(BotWorkerContext botContext) {
			this.botContext = botContext;
		}

		@Override
		public boolean isRunnable(StorageTaskElementContext context) {
			// The space check in process only runs when a maximum disk space is configured as
			// active.
			return botContext.isMaxSpaceActive();
		}

		@Override
		public void process(StorageTaskElementContext context) {
			// The skip exception names the current element, and its message holds used and maximum
			// bytes, for example "threshold exceeded, 5200 > 5000".
			if(botContext.isSpaceExhausted()) {
				throw new StorageElementSkipException(context.getElement(), "Disk space usage threshold exceeded, "
					.concat(String.valueOf(botContext.selectLocalStorageUsedSpace()))
					.concat(" > ").concat(String.valueOf(botContext.getMaxSpaceInBytes())));
			}
		}
	}

	/**
	 * Download project content.
	 */
	protected void download(BotWorkerContext context, ProjectMerged project, boolean forceDownload) {
		// Without loaded storage nothing is downloaded, even when forceDownload is true. The log
		// shows the cloud-owned record's flags, or reports that the remote project is missing.
		if(!project.hasStorageLoaded()) {
			logger.info(context.getLogMessage(project, "data cannot be downloaded"));
			ProjectOwned cloud = project.cloudOwned();
			if(Objects.nonNull(cloud)) {
				logger.info(context.getLogMessage(project, "                  storage active={}, storage loaded={}, owned={}, shared={}, shared data={}"),
					cloud.isStorageActive(), cloud.isStorageLoaded(), project.isOwnedByCurrentAccount(cloud), project.isSharedToCurrentAccount(cloud),
					project.isSharedDownloadAvailable(cloud));
			} else {
				logger.info(context.getLogMessage(project, "                  unexpected state: remote project is missing"));
			}
			return;
		} else if(!project.canStorageDownload() && !forceDownload) {
			// Reached only when downloading is not allowed and not forced; forceDownload overrides
			// canStorageDownload and nothing else.
			logger.info(context.getLogMessage(project, "download skipped: exist both={}, exists local path={}, available actions={}"),
				project.isBoth(), project.existsLocalFullPath(), project.getActions().toString());
			return;
		}
		List<BaseBucketElement.BucketElementId> elementsToDownload = resolveElementsToDownload(context, project);
		if(!elementsToDownload.isEmpty()) {
			// A new processor is built for each call and bound to this worker context, so it reads
			// the current space usage when each element is processed.
			DiskSpaceUsageSkipProcessor diskSpaceSkipProcessor = new DiskSpaceUsageSkipProcessor(context);
			StorageRequest storageRequest = StorageRequest.builder().online().smart(context.isSmartDownload())
				.add(diskSpaceSkipProcessor)
				.addBeids(elementsToDownload).numberOfThreads(context.getConfig().getDownloadThreads()).build();
			// The returned task id is only logged.
			String taskId = context.getDownloadService().runDownload(context.getAccountId(), project.getId(), storageRequest);
			logger.info(context.getLogMessage(project, "download started, elements count={}, task id={}"), elementsToDownload.size(), taskId);
		} else {
			logger.info(context.getLogMessage(project, "nothing to download"));
		}
	}

	/**
	 * Resolve project element to download.
	 */
	private List<BaseBucketElement.BucketElementId> resolveElementsToDownload(BotWorkerContext context, ProjectMerged project) {
		// When the file check is on, the storage filename set is cached too. An element whose name
		// is missing from that set is then dropped at the end of the loop.
		boolean downloadStorageFileCheck = context.getConfig().isDownloadStorageFileCheck();
		LocalProjectCache localProjectCache =
			context.getStorageProjectService().cacheStorageProjectElements(context.getAccountId(), project.getId(), downloadStorageFileCheck);
		logger.info(context.getLogMessage(project, "remote storage elements{} cached"), downloadStorageFileCheck ? " and files" : "");
		Map<BaseBucketElement.BucketElementId, StorageElement> storageElementMap =
			localProjectCache.getStorageElementMapFromStorage(context.getAccountId(), project.getId(), Predicates.alwaysTrue());
		Set<String> storageFilenameSet =
			localProjectCache.getStorageFilenameSet(context.getAccountId(), project.getId());
		List<StorageElement> localStorageElements = context.getStorageService().listLocalStorageElement(context.getAccountId(), project.getId());
		// Local records are keyed by an id rebuilt from project id, bucket hash and element hash.
		// Collectors.toMap throws IllegalStateException if two local records produce the same key.
		Map<BaseBucketElement.BucketElementId, StorageElement> localStorageElementMap = localStorageElements.stream()
			.collect(Collectors.toMap(se ->
				BaseBucketElement.BucketElementId.with(se.getId().getProjectId(), se.getId().getBucketHash(), se.getId().getBucketElementHash())
			, Function.identity()));
		BotCacheAnalyzer.CacheContext cacheContext = context.analyzeProjectCache(project);
		// Elements are checked in the order of baseBucketElementComparator, which is also the
		// order of the returned ids.
		List<BucketElement> elements = cacheContext.getAvailableElements().values().stream().sorted(Comparators.baseBucketElementComparator).collect(Collectors.toList());
		List<BaseBucketElement.BucketElementId> elementsToDownload = new ArrayList<>();
		for(BucketElement element: elements) {
			// Non-online types are rejected before any storage lookup.
			if(MimeTypes.notOnlineType(element)) {
				logger.debug(context.getLogMessage(project, element.getId(), "type skipped: {}, cache={}"), MimeTypes.of(element).name(), MimeTypes.hasCacheProperty(element));
				continue; // not an online type
			}
			StorageElement storageElement = storageElementMap.get(element.getId());
			// An element without a remote storage record, or whose uploaded flag does not parse as
			// true, is never downloaded.
			if(storageElement == null) {
				logger.debug(context.getLogMessage(project, element.getId(), "not yet published"));
				continue;
			}
			if(!PropertyUtil.parseBoolean(storageElement.getUploaded())) {
				logger.debug(context.getLogMessage(project, element.getId(), "not yet uploaded"));
				continue;
			}
			StorageElement localStorageElement = localStorageElementMap.get(element.getId());
			// A local record counts only if it is marked downloaded. Without one the element goes
			// on to the final check as "not yet downloaded".
			if(localStorageElement != null && localStorageElement.isDownloaded()) {
				// Equal upload dates mean the local copy matches the remote one. Any other result
				// logs a mismatch and leads to download.
				if(storageElement.getUploadDate().compareTo(localStorageElement.getUploadDate()) == 0) {
					boolean dataMissing = false;
					// Only online-serving types are checked for their data file on disk. A missing
					// file forces a download, whatever the cache state.
					if(MimeTypes.of(element).isOnlineServingData()) {
						Path elementPath = context.getIOService().elementPath(project.projectPath().getPath(), project.getProject(), element);
						if(Files.notExists(elementPath)) {
							logger.info(context.getLogMessage(project, element.getId(), "data missing"));
							dataMissing = true;
						}
					}
					if(!dataMissing) {
						// An element with neither thumbnail nor tiles has no cache to generate, so
						// a matching local copy is enough to skip it.
						if(element.getThumbnail() == null && element.getTiles() == null) {
							logger.debug(context.getLogMessage(project, element.getId(), alreadyDownloadedMessage(localStorageElement)));
							continue; // already downloaded and no cache to generate
						}
						// A cache that was checked and exists means skip. A cache that was checked
						// but is absent logs "corrupted", and an unchecked cache logs "not found";
						// both lead to download.
						if(cacheContext.getCacheChecked().containsKey(element.getId())) {
							if(cacheContext.existsCache(element)) {
								logger.debug(context.getLogMessage(project, element.getId(), alreadyDownloadedMessage(localStorageElement)));
								continue; // already downloaded and cache exists
							} else {
								logger.info(context.getLogMessage(project, element.getId(), "cache corrupted"));
							}
						} else {
							logger.info(context.getLogMessage(project, element.getId(), "cache not found"));
						}
					}
				} else {
					logger.info(context.getLogMessage(project, element.getId(), uploadDateMismatchMessage(storageElement, localStorageElement)));
				}
			} else {
				logger.info(context.getLogMessage(project, element.getId(), "not yet downloaded"));
			}
			// Last gate for every element that reaches this point. For example, an uploaded
			// element that is not downloaded locally is still skipped when its name is missing
			// from the storage server's file list.
			if(downloadStorageFileCheck) {
				if(!storageFilenameSet.contains(storageElement.getName())) {
					logger.info(context.getLogMessage(project, element.getId(), "file not found on storage server "));
					continue;
				}
			}
			// all other situations - prefer download
			elementsToDownload.add(element.getId());
		}
		return elementsToDownload;
	}

	/**
	 * Builds the mismatch message with the remote and the local upload dates, both in
	 * BotWorkerContext's ISO format.
	 */
	private String uploadDateMismatchMessage(StorageElement storageElement, StorageElement localStorageElement) {
		return "upload date mismmatch, storage upload date "
			+ BotWorkerContext.FORMAT_DATE_TIME_ISO.format(storageElement.getUploadDate())
			+ ", local upload date "
			+ BotWorkerContext.FORMAT_DATE_TIME_ISO.format(localStorageElement.getUploadDate());
	}

	/**
	 * Builds the skip message from the local record's download date and upload date.
	 */
	private String alreadyDownloadedMessage(StorageElement localStorageElement) {
		return "already downloaded at "
			+ BotWorkerContext.FORMAT_DATE_TIME_ISO.format(localStorageElement.getDownloadDate())
			+ ", upload time "
			+ BotWorkerContext.FORMAT_DATE_TIME_ISO.format(localStorageElement.getUploadDate());
	}
}
