/*
 * Wraps the ProjectsRepository calls an analysis needs in Spring transactions. Every method takes
 * the partition key that scopes the data. The snapshot is read once in a read-only transaction,
 * and the other methods insert, rewrite or remove single buckets and elements. Removal runs
 * several repository deletes in one transaction, so a failure part way rolls back the tree nodes,
 * tags and exclusions already deleted.
 */
package co.melnoria.plantview.local.components.analyzer.service;

import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.BaseProjectElement;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.repository.ProjectsRepository;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The project metadata an analysis reads and writes: buckets and bucket elements, and the project
 * elements (tree nodes), tags and exclusions of the elements it removes.
 */
@Service
public class AnalyzerProjectService {

	@Autowired
	private ProjectsRepository projectsRepository;

	@Transactional(readOnly = true)
	public MetadataSnapshot buildEngineProjectSnapshot(String partitionKey, String projectId) {
		List<Bucket> buckets = projectsRepository.listBucketsAvailable(partitionKey, projectId, null);
		List<BucketElement> elements = projectsRepository.listBucketElement(partitionKey, BucketElementId.with(projectId), null);
		return new MetadataSnapshot(buckets, elements);
	}

	@Transactional
	public void insertBucketIfMissing(String partitionKey, Bucket bucket) {
		// The check and the insert run in the same transaction, with false passed to existsBucket
		// unchanged. A bucket that already exists is left as it is and is not updated with the
		// given values.
		if (!projectsRepository.existsBucket(partitionKey, bucket.getId(), false)) {
			projectsRepository.insertBucket(partitionKey, bucket);
		}
	}

	@Transactional
	public void insertBucketElement(String partitionKey, BucketElement element) {
		projectsRepository.insertBucketElement(partitionKey, element);
	}

	/**
	 * Rewrites the element's row; its tags, exclusions and tree nodes are kept (they refer to its id).
	 */
	@Transactional
	public void updateBucketElement(String partitionKey, BucketElement element) {
		// The delete runs before the insert, both in one transaction, so a failed insert restores
		// the old row. This delete touches only the element row, unlike deleteBucketElement below.
		projectsRepository.deleteBucketElement(partitionKey, element.getId());
		projectsRepository.insertBucketElement(partitionKey, element);
	}

	@Transactional
	public void updateScanSymlink(String partitionKey, BucketElement scan) {
		// Makes a single repository update in its own transaction. The whole scan element is
		// passed in.
		projectsRepository.updateBucketElementTruviewMarkup(partitionKey, scan);
	}

	/**
	 * Removes the element with its tree nodes, tags and exclusions.
	 */
	@Transactional
	public void deleteBucketElement(String partitionKey, BucketElementId id) {
		// Tree nodes are looked up by the element id and collected as their uuids, because the
		// bulk delete takes uuids scoped to the element's project.
		List<String> uuids = projectsRepository.listProjectElementNodeByBucketElementId(partitionKey, id).stream()
				.map(BaseProjectElement::getId).map(BaseProjectElement.ProjectElementId::getUuid).collect(Collectors.toList());
		// When no tree node points at the element, the bulk delete is skipped, so the repository
		// never receives an empty uuid list.
		if (!uuids.isEmpty()) {
			projectsRepository.bulkDeleteProjectElement(partitionKey, id.getProjectId(), uuids);
		}
		// Tags and exclusions are removed with the bulk deletes and a one-item list. The element
		// row goes last, after everything that refers to its id.
		List<BucketElementId> ids = Collections.singletonList(id);
		projectsRepository.bulkDeleteBucketElementTagAll(partitionKey, id.getProjectId(), ids);
		projectsRepository.bulkDeleteBucketElementExclusionAll(partitionKey, id.getProjectId(), ids);
		projectsRepository.deleteBucketElement(partitionKey, id);
	}

	@Transactional(readOnly = true)
	public boolean isBucketEmpty(String partitionKey, Bucket.BucketId id) {
		// The null third argument is passed through to the repository unchanged.
		return projectsRepository.isBucketEmpty(partitionKey, id, null);
	}

	@Transactional(readOnly = true)
	public Bucket selectBucket(String partitionKey, Bucket.BucketId id) {
		return projectsRepository.selectBucket(partitionKey, id);
	}
}
