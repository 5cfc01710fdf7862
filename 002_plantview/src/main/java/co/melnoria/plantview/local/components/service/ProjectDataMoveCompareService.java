/*
 * Compares a project's local bucket elements with its remote storage element list and counts, per
 * MIME group, how many elements would be added, updated, deleted or are already uploaded.
 * projectCompare first loads the remote list into a map keyed by StorageElementId. It then streams
 * local rows through a ResultHandler that fills a local map and counts elements missing remotely,
 * and finally walks the remote list against that local map, so the local listing must finish
 * before the remote pass. MimeGroupCompareHandler lazily creates one counter object per group key
 * and returns them sorted by priority. The download flag swaps which side counts as added and
 * which as deleted.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.web.util.LongAdder;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.MimeGroup;
import co.melnoria.projects.repository.ProjectsRepository;
import co.melnoria.storage.domain.StorageElement;
import co.melnoria.storage.domain.StorageElement.StorageElementId;
import co.melnoria.storage.domain.StorageElementListWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ibatis.session.ResultHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProjectDataMoveCompareService {

	@Autowired
	private StorageProjectService storageProjectService;

	@Autowired
	private ProjectsRepository projectsRepository;

	/**
	 * Counters for one MIME group; the LongAdder fields are package-visible so projectCompare
	 * increments them directly. Ordering uses priority alone, so two groups with equal priority
	 * compare as equal.
	 */
	public class MimeGroupCompare implements Comparable<MimeGroupCompare> {

		private Integer priority;
		private String groupKey;
		private String icon;
		private String description;
		LongAdder added = new LongAdder();
		LongAdder updated = new LongAdder();
		LongAdder deleted = new LongAdder();
		LongAdder uploaded = new LongAdder();

		public Integer getPriority() {
			return priority;
		}

		public String getGroupKey() {
			return groupKey;
		}

		public String getIcon() {
			return icon;
		}

		public String getDescription() {
			return description;
		}

		public long added() {
			return added.get();
		}

		public long updated() {
			return updated.get();
		}

		public long deleted() {
			return deleted.get();
		}
		
		public long uploaded() {
			return uploaded.get();
		}
		
		/**
		 * Counts elements that are added or updated but not yet uploaded; for example 3 added, 2
		 * updated and 4 uploaded gives 1.
		 */
		public long notuploaded() {
			return added.get() + updated.get() - uploaded.get();
		}

		public MimeGroupCompare(Integer priority, String groupKey, String icon, String descripion) {
			super();
			this.priority = priority;
			this.groupKey = groupKey;
			this.icon = icon;
			this.description = descripion;
		}

		@Override
		public int compareTo(MimeGroupCompare o) {
			return priority.compareTo(o.priority);
		}

	}

	public class MimeGroupCompareHandler {

		/**
		 * Keyed by group key, so every element of a group shares one counter object however many
		 * elements map to it.
		 */
		private Map<String, MimeGroupCompare> map = new HashMap<>();

		/**
		 * Returns the existing counter for the group key, or creates and stores one whose icon
		 * comes from MimeTypes.Groups.iconOf and whose description is the group name.
		 */
		protected MimeGroupCompare getMimeGroupSync(MimeGroup mg) {
			MimeGroupCompare mgs = map.get(mg.getKey());
			if (mgs == null) {
				mgs = new MimeGroupCompare(mg.getPriority(), mg.getKey(), MimeTypes.Groups.iconOf(mg.getKey()),
						mg.getName());
				map.put(mg.getKey(), mgs);
			}
			return mgs;
		}

		public MimeGroupCompare getMimeGroupCompare(BucketElement be) {
			MimeGroup mg = MimeTypes.groupOf(be);
			return getMimeGroupSync(mg);
		}

		/**
		 * Remote elements are grouped by their stored MIME type string, while local ones are
		 * grouped from the BucketElement itself.
		 */
		public MimeGroupCompare getMimeGroupCompare(StorageElement fbe) {
			MimeGroup mg = MimeTypes.groupOf(fbe.getBucketElementMimeType());
			return getMimeGroupSync(mg);
		}

		/**
		 * A group is only created when an element is counted, so every returned group has at least
		 * one count; the list is in ascending priority.
		 */
		public List<MimeGroupCompare> getMimeGroupCompareList() {
			return map.values().stream()
					.sorted((MimeGroupCompare mgs1, MimeGroupCompare mgs2) -> Integer.compare(mgs1.priority, mgs2.priority))
					.collect(Collectors.toList());
		}

	}

	public List<MimeGroupCompare> projectCompare(String partitionKey, String projectOwnedId,
			boolean download) {
		StorageElementListWrapper elementListWrapper = storageProjectService.listStorageElement(partitionKey,
				projectOwnedId);

		MimeGroupCompareHandler groupSyncHandler = new MimeGroupCompareHandler();

		// Collectors.toMap throws IllegalStateException if two remote elements share an id.
		Map<StorageElementId, StorageElement> remoteMap = elementListWrapper.getElements().stream()
				.collect(Collectors.toMap(StorageElement::getId, Function.identity()));

		Map<StorageElementId, BucketElement> localMap = new HashMap<>();

		// local elements missing remotely count as deleted on download, added on upload
		ResultHandler<BucketElement> handler = resultContext -> {
			BucketElement be = resultContext.getResultObject();
			// Rebuilds the remote key from the local id parts (project id, bucket hash, element
			// hash) so the HashMap lookups against remoteMap can match local and remote elements.
			StorageElementId fbei = new StorageElementId();
			fbei.setProjectId(be.getId().getProjectId());
			fbei.setBucketHash(be.getId().getBucketHash());
			fbei.setBucketElementHash(be.getId().getHash());
			
			localMap.put(fbei, be);

			if (!remoteMap.containsKey(fbei)) {
				if (download)
					groupSyncHandler.getMimeGroupCompare(be).deleted.increment();
				else
					groupSyncHandler.getMimeGroupCompare(be).added.increment();
			}
		};

		// The local listing is scoped by project id and by the exclusion id read for this project
		// and partition; the handler runs once per row.
		BucketElementId bei = BucketElementId.with(projectOwnedId);
		String exclusionId = projectsRepository.selectLocalExclusionId(projectOwnedId, partitionKey);
		projectsRepository.listBucketElement(partitionKey, bei, exclusionId, handler);

		elementListWrapper.getElements().stream().forEach(fbe -> {
			// localMap is complete here because listBucketElement has already pushed every local
			// row through the handler.
			BucketElement be = localMap.get(fbe.getId());

			MimeGroupCompare mgs = null;
			if (be != null) {
				// A checksum difference counts as updated; equal checksums count nothing and leave
				// mgs null, so such elements add nothing to uploaded either.
				if (!be.getChecksum().equals(fbe.getBucketElementChecksum())) {
					mgs = groupSyncHandler.getMimeGroupCompare(be);
					mgs.updated.increment();
				}
			} else {
				// A remote-only element is grouped by its remote MIME type, since no local element
				// exists.
				mgs = groupSyncHandler.getMimeGroupCompare(fbe);
				if (download)
					mgs.added.increment();
				else
					mgs.deleted.increment();
			}
			
			// A null uploaded flag counts as not uploaded, and only elements counted above as added
			// or updated are tallied.
			if(mgs != null && (be != null || download) && fbe.getUploaded() != null && fbe.getUploaded()) {
				mgs.uploaded.increment();
			}
		});

		return groupSyncHandler.getMimeGroupCompareList();
	}

}
