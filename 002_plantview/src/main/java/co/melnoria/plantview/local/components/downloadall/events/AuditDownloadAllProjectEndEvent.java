/*
 * Describes the end phase of a download-all audit. buildEvent is a static shortcut for the
 * constructor, and AuditDownloadAllProjectEvent.phase maps instances of this class to
 * Audit.Phases.end.
 */
package co.melnoria.plantview.local.components.downloadall.events;

import co.melnoria.components.auditing.domain.AuditDownloadAllProject;

public class AuditDownloadAllProjectEndEvent extends AuditDownloadAllProjectEvent {
	
	public AuditDownloadAllProjectEndEvent(Object source, AuditDownloadAllProject audit) {
    	super(source, audit);
    }

	public static final AuditDownloadAllProjectEndEvent buildEvent(Object source, AuditDownloadAllProject audit) {
		return new AuditDownloadAllProjectEndEvent(source, audit);
	}

}
