package co.melnoria.plantview.local.components.recapconverter.engine;

import co.melnoria.tasks.TaskCountResult;

/**
 * Result of a RECAPCONV task, with the number of scenes per outcome.
 */
public class RecapConverterResponse extends TaskCountResult {
}
