/*
 * A Runnable with a name, which schedulers use to identify the task in their log lines.
 */
package co.melnoria.components.system.thread;

/**
 * A named unit of scheduled work.
 */
public interface TaskRunnable extends Runnable {

	String getName();
}
