/*
 * Spring application event that announces a project to synchronise within a partition, carrying
 * either just the project id or the full Project as well.
 */
package co.melnoria.plantview.local.components.events;

import co.melnoria.projects.domain.Project;

import org.springframework.context.ApplicationEvent;

public class ProjectSyncEvent extends ApplicationEvent {
    private static final long serialVersionUID = 8370038749363928313L;

    private String partitionKey;
    private String projectId;
    private Project project;

    public String getPartitionKey() {
        return partitionKey;
    }

    public String getProjectId() {
        return projectId;
    }

    public Project getProject() {
        return project;
    }

    /**
     * Tells listeners whether the full Project came with the event; it is false when the String-id
     * constructor was used.
     */
    public boolean hasProject() {
        return project != null;
    }

    /**
     * Takes the id from the project, so project must not be null, and then keeps the object so
     * hasProject returns true.
     */
    public ProjectSyncEvent(Object source, String partitionKey, Project project) {
        this(source, partitionKey, project.getId());
        this.project = project;
    }

    public ProjectSyncEvent(Object source, String partitionKey, String projectId) {
        super(source);
        this.partitionKey = partitionKey;
        this.projectId = projectId;
    }
}
