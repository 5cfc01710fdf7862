/*
 * Built once through Builder before a storage task starts, then read by the engine. The builder
 * writes straight into a single request instance, so build returns the same object each time and
 * later builder calls still change it. Task elements are set separately with setTaskElements.
 */
package co.melnoria.plantview.local.components.storage.engine;

import co.melnoria.components.engines.Processor;
import co.melnoria.plantview.local.components.storage.domain.StorageTaskElement;
import co.melnoria.plantview.local.components.storage.engine.element.StorageTaskElementContext;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a storage task moves: the wanted bucket element ids, the smart flag (skip elements already
 * up to date on the other side), the number of parallel transfers and extra per-element steps run
 * before each transfer. The task elements are attached before the run.
 */
public class StorageRequest {

	/**
	 * Insertion-ordered set: a duplicate id is kept once, and ids keep the order in which they
	 * were added.
	 */
	private final Set<BucketElementId> beids = new LinkedHashSet<>();
	/**
	 * Run in list order for every element before its transfer, each one only if its isRunnable
	 * returns true.
	 */
	private final List<Processor<StorageTaskElementContext>> processors = new ArrayList<>();
	private boolean smart;
	private boolean online;
	/**
	 * Size of the engine's worker pool; never below 1.
	 */
	private int numberOfThreads = 1;
	/**
	 * The engine inserts these into storage and then iterates them, so they must be set before the
	 * run.
	 */
	private List<StorageTaskElement> taskElements = new ArrayList<>();

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final StorageRequest request = new StorageRequest();

		public Builder online() {
			request.online = true;
			return this;
		}

		public Builder smart(boolean smart) {
			request.smart = smart;
			return this;
		}

		public Builder add(Processor<StorageTaskElementContext> processor) {
			request.processors.add(processor);
			return this;
		}

		public Builder addBeids(Collection<BucketElementId> beids) {
			request.addBeids(beids);
			return this;
		}

		public Builder numberOfThreads(int numberOfThreads) {
			// Zero or negative values become 1; for example, numberOfThreads(0) gives one thread.
			request.numberOfThreads = Math.max(1, numberOfThreads);
			return this;
		}

		public StorageRequest build() {
			return request;
		}
	}

	public void addBeids(Collection<BucketElementId> ids) {
		// A null collection is ignored.
		if (ids != null) {
			beids.addAll(ids);
		}
	}

	public boolean doesntContain(BucketElementId id) {
		return !beids.contains(id);
	}

	public boolean isEmpty() {
		return beids.isEmpty();
	}

	public boolean isSmart() {
		return smart;
	}

	/**
	 * Started by the online worker (bot), not by a user.
	 */
	public boolean isOnline() {
		return online;
	}

	public int getNumberOfThreads() {
		return numberOfThreads;
	}

	public List<Processor<StorageTaskElementContext>> getProcessors() {
		return processors;
	}

	public List<StorageTaskElement> getTaskElements() {
		return taskElements;
	}

	public void setTaskElements(List<StorageTaskElement> taskElements) {
		this.taskElements = taskElements;
	}
}
