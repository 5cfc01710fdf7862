/*
 * Gives the local plantview components read access to locally stored storage elements and their
 * disk usage, by delegating each query to LocalStorageRepository. Project-scoped listings ask
 * LocalProjectCache for the project's exclusion id and hand it to the repository along with the
 * other filters. Raw per-project usage rows are turned into a project-id-to-bytes map. The
 * downloaded-element set is built from repository rows plus two fixed folder and map ids that
 * count as downloaded for every project.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.jdbc.ibatis.ResultObjectMapUtils;
import co.melnoria.plantview.local.components.repository.LocalStorageRepository;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.storage.domain.StorageElement;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalStorageService {

	@Autowired
	private LocalStorageRepository localStorageRepository;

	@Autowired
	private LocalProjectCache localProjectCache;

	public List<StorageElement> listLocalStorageElement(String partitionKey,
			String projectId) {
		// Passes null for the downloaded flag, so how the listing is filtered is left to the
		// repository's handling of a null filter.
		return listLocalStorageElement(partitionKey, projectId, null);
	}

	public List<StorageElement> listLocalStorageElement(String partitionKey,
			String projectId, Boolean downloaded) {
		// The exclusion id is fetched from the cache on each call, so a change in the cache shows
		// up on the next listing.
		return localStorageRepository.listStorageElement(partitionKey,
				projectId, downloaded,
				localProjectCache.getProjectExclusionId(partitionKey, projectId));
	}

	public List<StorageElement> listLocalStorageElementDownloaded(
			String partitionKey, String projectId) {
		return listLocalStorageElement(partitionKey, projectId, true);
	}

	public List<StorageElement> listLocalStorageElementWithoutDiskUsageByCompanyId(
			String partitionKey, String companyId) {
		return localStorageRepository
				.listStorageElementWithoutDiskUsageByCompanyId(partitionKey,
						companyId);
	}

	public boolean isStorageElementDownloaded(String partitionKey,
			String projectId, String bucketHash,
			String bucketElementHash) {
		return localStorageRepository.isStorageElementDownloaded(partitionKey,
				projectId, bucketHash, bucketElementHash);
	}

	public void updateLocalStorageElementDiskUsage(String partitionKey,
			StorageElement se) {
		localStorageRepository.updateLocalStorageElementDiskUsage(
				partitionKey, se);
	}

	public long selectLocalStorageDiskUsageByCompanyId(String partitionKey,
			String companyId) {
		return localStorageRepository
				.selectLocalStorageDiskUsageByCompanyId(partitionKey,
						companyId);
	}

	public Map<String, Long> listLocalStorageProjectDiskUsageByCompanyId(
			String partitionKey, String companyId) {
		// Each row becomes an entry from its PROJECT_ID and SPACE_USED columns, for example
		// PROJECT_ID "p1" and SPACE_USED 2048 give "p1" mapped to 2048. Collectors.toMap throws
		// IllegalStateException if two rows share a project id.
		return localStorageRepository
				.listLocalStorageProjectDiskUsageByCompanyId(partitionKey,
						companyId)
				.stream()
				.map(r -> new AbstractMap.SimpleEntry<>(ResultObjectMapUtils
						.getString(r, "PROJECT_ID"), ResultObjectMapUtils
						.getLong(r, "SPACE_USED")))
				.collect(Collectors.toMap(Map.Entry::getKey,
						Map.Entry::getValue));
	}

	public Set<BucketElementId> localBucketElementDownloadedSet(
			String partitionKey, String projectId, boolean handleExclusion) {
		// If handleExclusion is false, null goes to the repository instead of the cached exclusion
		// id.
		String exclusionId = null;
		if (handleExclusion) {
			exclusionId = localProjectCache.getProjectExclusionId(
					partitionKey, projectId);
		}
		// Passing true restricts the query to downloaded elements, and each one is reduced to its
		// project, bucket and element hashes.
		var downloadedSet = localStorageRepository
				.listStorageElement(partitionKey, projectId, true,
						exclusionId).stream()
				.map(se -> BucketElementId.with(se.getId().getProjectId(),
						se.getId().getBucketHash(),
						se.getId().getBucketElementHash()))
				.collect(Collectors.toSet());
		// The dummy ids are added after the query, so the set holds them even when the repository
		// returns no rows.
		downloadedSet.addAll(listDummyBucketElementDownloadSet(projectId));
		return downloadedSet;
	}

	// Dummy folder and map entries that are always treated as downloaded
	public static List<BucketElementId> listDummyBucketElementDownloadSet(
			String projectId) {
		// The bucket hash and element hash of each dummy id are the same fixed marker string.
		var folderId = BucketElementId.with(projectId, "#*folder",
				"#*folder");
		var mapId = BucketElementId.with(projectId, "#*map", "#*map");
		return Arrays.asList(folderId, mapId);
	}

}
