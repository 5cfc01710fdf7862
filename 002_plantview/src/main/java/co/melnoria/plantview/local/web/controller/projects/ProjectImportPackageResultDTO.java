/*
 * Flattens a ProjectPackageImportResult into the shape returned by the import endpoint: its code,
 * one message, and, for duplicate-hotspot failures, the list of duplicates, which
 * getDuplicatesString formats through DuplicateHotspotImportException.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.exchange.ProjectPackageImportResult;
import co.melnoria.projects.data.movement.exception.DuplicateHotspotImportException;
import co.melnoria.projects.domain.Project;

import java.util.List;

public class ProjectImportPackageResultDTO {

	private int code;
	private String message;
	private Project project;

	private List<String> duplicates;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getDuplicates() {
		return duplicates;
	}

	public Project getProject() {
		return project;
	}

	public String getDuplicatesString() {
		return DuplicateHotspotImportException.duplicates(duplicates);
	}

	public ProjectImportPackageResultDTO(ProjectPackageImportResult importResult) {
		super();
		this.code = importResult.getCode();
		// When the result holds an error, the message is resolved from that error's cause chain by
		// ThrowableUtils, and the result's own message is ignored.
		this.message = importResult.getError() != null ? ThrowableUtils.resolveCauseMessage(importResult.getError())
				: importResult.getMessage();
		// Duplicates stay null when there is no error or the error is of any other type.
		if (importResult.getError() instanceof DuplicateHotspotImportException) {
			this.duplicates = DuplicateHotspotImportException.class.cast(importResult.getError()).getDuplicates();
		}
	}

	public static ProjectImportPackageResultDTO from(ProjectPackageImportResult importResult) {
		return new ProjectImportPackageResultDTO(importResult);
	}

}
