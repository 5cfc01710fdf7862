/*
 * Scans a project's plugin cache folder two levels deep and sorts its contents against the bucket
 * elements that the element service lists for the project. Each first-level directory is treated
 * as a bucket, and each subdirectory in it ending in .thumbs or .tiles is treated as one element's
 * cache; everything else is recorded as unknown. Caches with no listed element are gathered for
 * cleaning, while matched caches are counted so that existsCache can tell whether an element has
 * every cache it expects.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.components.string.FormatUtils;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.online.exceptions.BotProcessorException;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BucketElement;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BotCacheAnalyzer {
	
	private Logger logger = LoggerFactory.getLogger(BotCacheAnalyzer.class);
	
	/**
	 * Result of one scan, filled only by importProjectCachePath and its helpers. The getters
	 * return the live collections rather than copies.
	 */
	public static class CacheContext {
		
		/**
		 * Cache directories whose element id is not in availableElements, grouped by that id.
		 */
		private Map<BucketElementId, List<Path>> cacheToClean = new HashMap<>();
		
		/**
		 * For each listed element, the number of .thumbs or .tiles directories seen.
		 */
		private Map<BucketElementId, Integer> cacheChecked = new HashMap<>();
		
		/**
		 * Entries that fit neither layout: plain files at either level, and subdirectories with
		 * any other suffix.
		 */
		private List<Path> unknowns = new ArrayList<>();
		
		private Map<BucketElementId, BucketElement> availableElements = new HashMap<>();
		
		private Set<BucketElementId> elementsFound = new HashSet<>();

		public Map<BucketElementId, List<Path>> getCacheToClean() {
			return cacheToClean;
		}

		public Map<BucketElementId, Integer> getCacheChecked() {
			return cacheChecked;
		}

		public List<Path> getUnknowns() {
			return unknowns;
		}

		public Map<BucketElementId, BucketElement> getAvailableElements() {
			return availableElements;
		}

		public Set<BucketElementId> getElementsFound() {
			return elementsFound;
		}
		
		private void addCacheToClean(BucketElementId beid, Path path) {
			List<Path> paths = cacheToClean.get(beid);
			if (paths == null) {
				paths = new ArrayList<>();
				cacheToClean.put(beid, paths);
			}
			paths.add(path);
		}
	
		private void addCacheToCheck(BucketElementId beid) {
			Integer count = cacheChecked.get(beid);
			if (count == null) {
				count = 1;
			} else {
				count = count + 1;
			}
			cacheChecked.put(beid, count);
		}
		
		/**
		 * Counts the caches the element expects, one for a non-null thumbnail and one for non-null
		 * tiles, and compares that with the directories seen. An element with both but only a
		 * .thumbs directory gives 1 against 2 and returns false. An element with neither is never
		 * in cacheChecked, so it also returns false.
		 */
		public boolean existsCache(BucketElement element) {
			int cacheCount = Optional.ofNullable(element.getThumbnail()).map(s -> 1).orElse(0) +
								Optional.ofNullable(element.getTiles()).map(s -> 1).orElse(0);
			return cacheChecked.containsKey(element.getId()) && 
					cacheChecked.get(element.getId()) == cacheCount;
		}
		
		public boolean notExistsCache(BucketElement element) {
			return !existsCache(element);
		}
		
	}
	
	public CacheContext importProjectCachePath(BotWorkerContext botContext, ProjectMerged project) {
		CacheContext cacheContext = new CacheContext();
		// Built outside the try, so errors here are not wrapped. Collectors.toMap throws
		// IllegalStateException if two listed elements share an id.
		cacheContext.availableElements = botContext.getElementService()
				.listBucketElement(botContext.getAccountId(), project.getId()).stream()
				.collect(Collectors.toMap(be -> be.getId(), Function.identity()));
		// Every failure is wrapped in a message naming the project's local full path, including
		// failures the bucket helper has already wrapped.
		try (DirectoryStream<Path> bucketPaths = Files.newDirectoryStream(botContext.pluginFolderPath(project))) {
			for (Path bucketPath : bucketPaths) {
				if (Files.isDirectory(bucketPath)) {
					importProjectCacheBucketPath(cacheContext, botContext, project, bucketPath);
				} else {
					logger.info(botContext.getLogMessage(project, "UNIDENTIFIED folder cache ".concat(bucketPath.toString())));
					cacheContext.unknowns.add(bucketPath);
				}	
			}
		} catch (Throwable e) {
			throw new BotProcessorException("Project cache path '".concat(project.localFullPath().toString()).concat("'"), e);
		}
		return cacheContext;
	}
	
	private void importProjectCacheBucketPath(CacheContext cleanContext, BotWorkerContext botContext, ProjectMerged project, Path bucketPath) {
		Path elementPath = null;
		try (DirectoryStream<Path> bucketElementPaths = Files.newDirectoryStream(bucketPath)) {
			logger.debug(botContext.getLogMessage(project, "Start folder ".concat(bucketPath.toString())));
			for (Path bucketElementPath : bucketElementPaths) {
				// Remembers the entry being processed so the error message can name it.
				elementPath = bucketElementPath;
				importProjectCacheBucketElementPath(cleanContext, botContext, project, bucketElementPath);
			}
		} catch (Throwable e) {
			throw new BotProcessorException("Project cache bucket path '".concat(bucketPath.toString()).concat("'")
					.concat(elementPath == null ? "" : ", cache path '".concat(elementPath.toString())), e);
		} finally {
			// Runs after success or failure, matching the start message.
			logger.debug(botContext.getLogMessage(project, "End folder ".concat(bucketPath.toString())));
		}
	}
	
	private void importProjectCacheBucketElementPath(CacheContext cacheContext, BotWorkerContext context, ProjectMerged project, Path cachePath) {
		if (Files.isDirectory(cachePath)) {
			// The bucket id comes from the parent directory's name, and the element id from this
			// directory's name minus its suffix; for example, abc.tiles gives abc.
			String bucketHash = cachePath.getParent().getFileName().toString();
			String cache = cachePath.getFileName().toString();
			String bucketElementHash = null;
			if (cache.endsWith(".thumbs")) {
				bucketElementHash = FormatUtils.removeSuffix(cache, ".thumbs");
			} else if (cache.endsWith(".tiles")) {
				bucketElementHash = FormatUtils.removeSuffix(cache, ".tiles");
			} else {
				logger.info(context.getLogMessage(project, "UNIDENTIFIED cache ".concat(cachePath.toString())));
				cacheContext.unknowns.add(cachePath);
			}
			if (bucketElementHash != null) {
				BucketElementId beid = BucketElementId.with(project.getId(), bucketHash, bucketElementHash);
				// Elements that are not listed are only recorded for cleaning and are never
				// counted.
				if (!cacheContext.availableElements.containsKey(beid)) {
					cacheContext.addCacheToClean(beid, cachePath);
				} else {
					if (!cacheContext.elementsFound.contains(beid)) {
						cacheContext.elementsFound.add(beid);
					}
					cacheContext.addCacheToCheck(beid);
				}
			}
		} else {
			logger.info(context.getLogMessage(project, "UNIDENTIFIED cache file ".concat(cachePath.toString())));
			cacheContext.unknowns.add(cachePath);
		}
	}

}
