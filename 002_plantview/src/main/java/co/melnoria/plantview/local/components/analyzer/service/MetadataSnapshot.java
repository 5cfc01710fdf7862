/*
 * Indexes a project's buckets by hash and its bucket elements by id, keeping input order. The
 * buckets are indexed before the elements because each element without a bucket is linked to the
 * indexed bucket with the same hash, or to a placeholder folder bucket when none matches. The maps
 * are returned directly, so callers share them and can change them.
 */
package co.melnoria.plantview.local.components.analyzer.service;

import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The buckets and bucket elements stored for a project when an analysis starts, by bucket hash and
 * by element id; each element carries its bucket.
 */
public class MetadataSnapshot {

	private final Map<String, Bucket> buckets = new LinkedHashMap<>();
	private final Map<BucketElementId, BucketElement> elements = new LinkedHashMap<>();

	public static MetadataSnapshot empty() {
		return new MetadataSnapshot(Collections.emptyList(), Collections.emptyList());
	}

	public MetadataSnapshot(List<Bucket> buckets, List<BucketElement> elements) {
		// A later bucket with the same hash replaces an earlier one, and the same holds for
		// elements with equal ids.
		buckets.forEach(b -> this.buckets.put(b.getId().getHash(), b));
		for (BucketElement element : elements) {
			// An element that already has a bucket keeps it. Otherwise the element is changed in
			// place, so the caller's element objects gain the link too.
			if (element.getBucket() == null) {
				// The placeholder folder is built on every call, even when a matching bucket is
				// found.
				element.setBucket(this.buckets.getOrDefault(element.getId().getBucketHash(),
						Bucket.dummyFolder(element.getId().getProjectId(), element.getId().getBucketHash())));
			}
			this.elements.put(element.getId(), element);
		}
	}

	public Map<String, Bucket> getBuckets() {
		return buckets;
	}

	public Map<BucketElementId, BucketElement> getElements() {
		return elements;
	}

	public BucketElement getElement(BucketElementId id) {
		return elements.get(id);
	}
}
