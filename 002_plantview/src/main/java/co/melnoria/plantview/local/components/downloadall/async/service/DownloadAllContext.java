/*
 * A one-based cursor over the projects of a download-all run, plus the services that processors
 * use to persist and audit the current project. After construction or rewind() currentIndex is 0
 * and no current element exists. Each next() advances it and exposes element currentIndex - 1, so
 * callers must call next() before any current-element method. setServices must be called before
 * startCurrentElement, endCurrentElement or updateCurrentElement. Start and end audit events share
 * one AuditDownloadAllProject, built on start and completed on end.
 */
package co.melnoria.plantview.local.components.downloadall.async.service;

import co.melnoria.components.auditing.domain.AuditDownloadAllProject;
import co.melnoria.plantview.local.components.downloadall.domain.DownloadAllTaskProject;
import co.melnoria.plantview.local.components.downloadall.events.AuditDownloadAllProjectEndEvent;
import co.melnoria.plantview.local.components.downloadall.events.AuditDownloadAllProjectStartEvent;
import co.melnoria.plantview.local.components.downloadall.service.DownloadAllTaskProjectService;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.springframework.context.ApplicationEventPublisher;

public class DownloadAllContext {

  protected List<DownloadAllTaskProject> projectsToDownload;
  protected DownloadAllTaskProjectService taskProjectService;
  protected String partitionKey;
  /**
   * Counts the elements consumed so far, from 0 up to the list size.
   */
  protected int currentIndex = 0;
  protected ApplicationEventPublisher publisher;
  AuditDownloadAllProject auditProject;

  public int currentIndex() {
    return currentIndex;
  }

  public void rewind() {
    currentIndex = 0;
  }

  public boolean hasNext() {
    // With 3 projects, this is true at indexes 0, 1 and 2 and false at 3.
    return (currentIndex + 1) <= projectsToDownload.size();
  }

  public DownloadAllTaskProject next() {
    // Refuses to advance past the end, so currentIndex never exceeds the list size.
    if (currentIndex >= projectsToDownload.size()) {
      throw new NoSuchElementException();
    }
    currentIndex++;
    return currentProjectToDownload();
  }

  public DownloadAllTaskProject currentProjectToDownload() {
    // Index 0 (before the first next()) and any index beyond the list both throw, rather than
    // reading a neighbouring element.
    if ((currentIndex < 1) || (currentIndex > projectsToDownload.size())) {
      throw new NoSuchElementException();
    }
    return projectsToDownload.get(currentIndex - 1);
  }

  public List<DownloadAllTaskProject> getProjectsToDownload() {
    return projectsToDownload;
  }

  public void setServices(DownloadAllTaskProjectService taskProjectService, ApplicationEventPublisher publisher) {
    this.taskProjectService = taskProjectService;
    this.publisher = publisher;
  }

  public DownloadAllContext(String partitionKey, List<DownloadAllTaskProject> projectsToDownload) {
    this.projectsToDownload = projectsToDownload;
    this.partitionKey = partitionKey;
  }

  public String partitionKey() {
    return partitionKey;
  }

  public String prettyPrintCurrentElement() {
    return prettyPrint(currentProjectToDownload());
  }

  /**
   * Builds "projectId|projectName|projectFolder", the prefix used in the processors' log lines.
   */
  public String prettyPrint(DownloadAllTaskProject element) {
    StringBuilder builder = new StringBuilder();
    builder.append(element.getId().getProjectId());
    builder.append("|");
    builder.append(element.getProjectName());
    builder.append("|");
    builder.append(element.getProjectFolder());
    return builder.toString();
  }

  public void updateCurrentElement() {
    taskProjectService.updateTaskProject(currentProjectToDownload());
  }

  public void startCurrentElement() {
    // Persists the project's start before publishing, so the audit copies the state and init date
    // already set by StartProjectProcessor.
    taskProjectService.startTaskProject(currentProjectToDownload());
    publishAuditDownloadAllStart();
  }

  public void endCurrentElement() {
    taskProjectService.endTaskProject(currentProjectToDownload());
    publishAuditDownloadAllEnd();
  }

  public boolean hasProjectsInError() {
    // Scans the whole list, not only the projects processed so far.
    return projectsToDownload.stream().anyMatch(fe -> fe.getState().equals(DownloadAllTaskProject.State.FAILED));
  }

  public long countProjectsInError() {
    // MaxErrorReachedPostProcessor compares this count with its limit after every project.
    return projectsToDownload.stream().filter(fe -> fe.getState().equals(DownloadAllTaskProject.State.FAILED)).count();
  }

  public void publishAuditDownloadAllStart() {
    DownloadAllTaskProject current = currentProjectToDownload();
    // A new audit object per started project replaces the previous one, so the end event completes
    // the latest start.
    auditProject = new AuditDownloadAllProject();
    auditProject.setAccountId(partitionKey);
    auditProject.setProjectId(current.getId().getProjectId());
    auditProject.setTaskId(current.getId().getTaskId());
    auditProject.setState(current.getState().name());
    auditProject.setOnlyAssign(current.isOnlyAssign());
    auditProject.setStartTime(current.getInitDate());
    auditProject.setProjectFolder(current.getProjectFolder());
    auditProject.setProjectName(current.getProjectName());
    publisher.publishEvent(AuditDownloadAllProjectStartEvent.buildEvent(this, auditProject));
  }

  public void publishAuditDownloadAllEnd() {
    DownloadAllTaskProject current = currentProjectToDownload();
    // If no start event has been built yet, no end event is published.
    if (Objects.nonNull(auditProject)) {
      auditProject.setState(current.getState().name());
      auditProject.setEndTime(current.getEndDate());
      auditProject.setError(current.getMessage());
      publisher.publishEvent(AuditDownloadAllProjectEndEvent.buildEvent(this, auditProject));
    }
  }

}
