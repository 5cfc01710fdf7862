/*
 * Answers per-account rights from a project's writer list. writer finds the first entry for an
 * account, check applies one rule to that entry, and every public method is either writer or check
 * with a fixed rule. An account with no entry fails every rule except notAssignedTo and
 * isPublishSaveModeNone.
 */
package co.melnoria.projects.domain;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Rules over the writers of one project: an account has a right only when it is assigned as writer
 * and that writer carries the right.
 */
public class ProjectWriterListAdapter {

	private final List<ProjectWriter> writers;

	public ProjectWriterListAdapter(List<ProjectWriter> writers) {
		// A null list becomes an empty list, so every lookup finds nothing.
		this.writers = writers != null ? writers : Collections.emptyList();
	}

	public List<ProjectWriter> getWriters() {
		return writers;
	}

	public Optional<ProjectWriter> writer(String accountId) {
		// Matches on getAccountId, so an entry with only its account set is found by that
		// account's id. A null accountId matches nothing, and when duplicates exist the first one
		// wins.
		return writers.stream().filter(w -> accountId != null && accountId.equals(w.getAccountId())).findFirst();
	}

	private boolean check(String accountId, Predicate<ProjectWriter> rule) {
		// An absent writer yields false, so a right needs both an entry and its flag.
		return writer(accountId).map(rule::test).orElse(false);
	}

	public boolean isAssignedTo(String accountId) { return writer(accountId).isPresent(); }
	public boolean notAssignedTo(String accountId) { return !isAssignedTo(accountId); }
	public boolean isEditComplete(String accountId) { return check(accountId, ProjectWriter::isEditComplete); }
	public boolean isAnalyze(String accountId) { return check(accountId, ProjectWriter::isAnalyze); }
	public boolean isAnalyzeComplete(String accountId) { return check(accountId, ProjectWriter::isAnalyzeComplete); }
	public boolean isCanExport(String accountId) { return check(accountId, ProjectWriter::isCanExport); }
	public boolean isCanImport(String accountId) { return check(accountId, ProjectWriter::isCanImport); }
	public boolean isAdvancedMerge(String accountId) { return check(accountId, ProjectWriter::isAdvancedMerge); }
	public boolean isPublishActive(String accountId) { return check(accountId, ProjectWriter::isPublishActive); }

	private boolean isPublishSaveMode(String accountId, ProjectWriter.PublishSaveMode mode) {
		// mode is never null at these call sites, so a writer whose mode is null compares unequal
		// and the check returns false.
		return check(accountId, w -> mode.equals(w.getPublishSaveMode()));
	}

	public boolean isPublishSaveModeReplace(String accountId) { return isPublishSaveMode(accountId, ProjectWriter.PublishSaveMode.REPLACE); }
	public boolean isPublishSaveModeUpdate(String accountId) { return isPublishSaveMode(accountId, ProjectWriter.PublishSaveMode.UPDATE); }
	public boolean isPublishSaveModeBoth(String accountId) { return isPublishSaveMode(accountId, ProjectWriter.PublishSaveMode.BOTH); }
	/** true also for an account that is not a writer: it has no way to publish */
	public boolean isPublishSaveModeNone(String accountId) {
		// A writer whose mode is null counts the same as one set to NONE.
		return writer(accountId).map(w -> w.getPublishSaveMode() == null || ProjectWriter.PublishSaveMode.NONE.equals(w.getPublishSaveMode())).orElse(true);
	}
}
