/*
 * Implemented by exceptions that expose the merged project they were raised for.
 */
package co.melnoria.plantview.local.components.exceptions;

import co.melnoria.plantview.local.components.ProjectMerged;

public interface ExceptionWithProjectMerged {

    ProjectMerged getProjectMerged();
}
