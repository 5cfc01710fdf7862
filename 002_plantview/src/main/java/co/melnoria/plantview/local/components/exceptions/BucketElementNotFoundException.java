/*
 * Thrown when an element in a bucket of a merged project cannot be found. It keeps the merged
 * project and the element id, so whoever handles it can render the errorBucketElementNotFound page
 * with both at hand and read the bucket hash and element hash.
 */
package co.melnoria.plantview.local.components.exceptions;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.projects.domain.BaseBucketElement;

public class BucketElementNotFoundException extends ProjectException
        implements ExceptionWithErrorPage, ExceptionWithProjectMerged {

    private ProjectMerged projectMerged;
    private BaseBucketElement.BucketElementId id;

    @Override
    public ProjectMerged getProjectMerged() {
        return projectMerged;
    }

    public String getBucketHash() {
        return id.getBucketHash();
    }

    public String getHash() {
        return id.getHash();
    }

    public BaseBucketElement.BucketElementId getBucketElementId() {
        return id;
    }

    /**
     * Builds the id from the merged project's id and the two hashes, so projectMerged must not be
     * null.
     */
    public BucketElementNotFoundException(ProjectMerged projectMerged, String bucketHash, String hash) {
        this(projectMerged, BaseBucketElement.BucketElementId.with(projectMerged.getId(), bucketHash, hash));
    }

    public BucketElementNotFoundException(ProjectMerged projectMerged, BaseBucketElement.BucketElementId id) {
        // The message reads projectId/bucketHash/hash, for example p1/b2/h3.
        super(projectMerged.getId().concat("/").concat(id.getBucketHash()).concat("/").concat(id.getHash()));
        this.projectMerged = projectMerged;
        this.id = id;
    }

    @Override
    public String getErrorPage() {
        return "errorBucketElementNotFound";
    }
}
