/*
 * Per-run state for an E57PVZ task, built on the shared PVZ conversion context. Its compression
 * parameters carry nothing beyond the inherited overwrite option. It also supplies the order in
 * which scan snapshots are listed.
 */
package co.melnoria.plantview.local.components.e57pvz.engine;

import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElement;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.PvzConversionContext;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElementSnapshot;

import java.nio.file.Path;
import java.util.Comparator;

/**
 * State of one running E57PVZ task: what it works on and the scans being compressed.
 */
public class E57PvzContext extends PvzConversionContext<E57PvzTaskElement, E57PvzContext.CompressionParams> {

	/**
	 * What the user asks for: overwrite = compress again the scans whose .pvz already exists.
	 */
	public static class CompressionParams extends PvzConversionContext.OverwriteParams {
	}

	/**
	 * A null params is replaced by defaults, so the context always has parameters.
	 */
	public E57PvzContext(Task task, CompressionParams params, ProjectOwned project, Path projectPath, String partitionKey) {
		super(task, params == null ? new CompressionParams() : params, project, projectPath, partitionKey);
	}

	/**
	 * Scan name, then .e57 element name, then scan index.
	 */
	public static Comparator<TaskElementSnapshot<E57PvzTaskElement>> snapshotByScanName() {
		// NAME, taken from the base context, compares the names. The scan index breaks ties last;
		// for example, two scans named "A" in "site.e57" sort by index 0, then 1.
		return Comparator.comparing((TaskElementSnapshot<E57PvzTaskElement> s) -> s.getElement().getScanName(), NAME)
				.thenComparing(s -> s.getElement().getBucketElementName(), NAME)
				.thenComparingInt(s -> s.getElement().getId().getScanIndex());
	}
}
