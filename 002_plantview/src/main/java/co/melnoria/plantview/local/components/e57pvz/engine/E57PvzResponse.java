package co.melnoria.plantview.local.components.e57pvz.engine;

import co.melnoria.tasks.TaskCountResult;

/**
 * Result of an E57PVZ task, with the number of scans per outcome.
 */
public class E57PvzResponse extends TaskCountResult {
}
