package co.melnoria.plantview.local.components.storage.engine;

import co.melnoria.tasks.TaskCountResult;

/**
 * Result of a storage task, with the number of elements per outcome.
 */
public class StorageResponse extends TaskCountResult {
}
