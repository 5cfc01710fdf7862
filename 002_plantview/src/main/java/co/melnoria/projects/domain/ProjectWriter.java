/*
 * Holds one account's rights on one project as flags plus a publish save mode.
 * ProjectWriterListAdapter looks writers up through getAccountId and reads these flags, so an
 * account has a right only when its writer entry sets it.
 */
package co.melnoria.projects.domain;

import java.io.Serializable;

public class ProjectWriter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ProjectWriterListAdapter tests REPLACE, UPDATE and BOTH each by equality, so a writer set to
	 * BOTH does not make the REPLACE or UPDATE checks true.
	 */
	public enum PublishSaveMode {
		NONE, REPLACE, UPDATE, BOTH
	}

	protected String projectId;
	protected String accountId;
	protected ProjectAccount account;
	protected boolean editComplete;
	protected boolean analyze;
	protected boolean analyzeComplete;
	protected boolean canExport;
	protected boolean canImport;
	protected boolean advancedMerge;
	protected boolean publishActive;
	/**
	 * Starts as NONE. setPublishSaveMode(null) is allowed, and the adapter treats null the same as
	 * NONE.
	 */
	protected PublishSaveMode publishSaveMode = PublishSaveMode.NONE;

	public String getProjectId() { return projectId; }
	public void setProjectId(String projectId) { this.projectId = projectId; }
	/**
	 * Prefers the stored accountId and falls back to the account's id only when accountId is null
	 * and an account is set. For example, accountId "a1" with an account whose id is "b2" gives
	 * "a1"; null with that account gives "b2"; and both null gives null.
	 */
	public String getAccountId() { return accountId != null || account == null ? accountId : account.getId(); }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public ProjectAccount getAccount() { return account; }
	public void setAccount(ProjectAccount account) { this.account = account; }
	public boolean isEditComplete() { return editComplete; }
	public void setEditComplete(boolean editComplete) { this.editComplete = editComplete; }
	public boolean isAnalyze() { return analyze; }
	public void setAnalyze(boolean analyze) { this.analyze = analyze; }
	public boolean isAnalyzeComplete() { return analyzeComplete; }
	public void setAnalyzeComplete(boolean analyzeComplete) { this.analyzeComplete = analyzeComplete; }
	public boolean isCanExport() { return canExport; }
	public void setCanExport(boolean canExport) { this.canExport = canExport; }
	public boolean isCanImport() { return canImport; }
	public void setCanImport(boolean canImport) { this.canImport = canImport; }
	public boolean isAdvancedMerge() { return advancedMerge; }
	public void setAdvancedMerge(boolean advancedMerge) { this.advancedMerge = advancedMerge; }
	public boolean isPublishActive() { return publishActive; }
	public void setPublishActive(boolean publishActive) { this.publishActive = publishActive; }
	public PublishSaveMode getPublishSaveMode() { return publishSaveMode; }
	public void setPublishSaveMode(PublishSaveMode publishSaveMode) { this.publishSaveMode = publishSaveMode; }
}
