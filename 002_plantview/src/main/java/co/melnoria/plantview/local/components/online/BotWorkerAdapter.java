/*
 * Holds the ordered processor and post processor lists that BotWorker runs. Each list is created
 * lazily on first access. Helpers append, insert at an index, insert before, or replace the first
 * entry whose class is a given type or a subtype of it. The setters replace a list outright, and
 * later additions go into the list passed in.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.plantview.local.components.online.processor.PostProcessor;
import co.melnoria.plantview.local.components.online.processor.Processor;

import java.util.ArrayList;
import java.util.List;

public abstract class BotWorkerAdapter {

	protected List<PostProcessor> postProcessors;

	protected List<Processor> processors;

	/**
	 * Never returns null: a missing list, including one set to null, is replaced by a new empty
	 * list.
	 */
	public List<Processor> getProcessors() {
		if (processors == null)
			this.processors = new ArrayList<>();
		return processors;
	}

	public void setProcessors(List<Processor> processors) {
		this.processors = processors;
	}

	public List<PostProcessor> getPostProcessors() {
		if (postProcessors == null)
			this.postProcessors = new ArrayList<>();
		return postProcessors;
	}

	public void setPostProcessors(List<PostProcessor> postProcessors) {
		this.postProcessors = postProcessors;
	}

	public void addProcessor(Processor processor) {
		getProcessors().add(processor);
	}

	public void addProcessor(int index, Processor processor) {
		getProcessors().add(index, processor);
	}

	/**
	 * Inserts before the first match only, and adds nothing if no entry matches. For [A,B,C] with
	 * which=B the list becomes [A,new,B,C]; the break stops the loop before it revisits the
	 * shifted entries.
	 */
	public void addProcessorBefore(Processor processor, Class<? extends Processor> which) {
		int j = getProcessors().size();
		for (int i = 0; i < j; i++) {
			Processor current = getProcessors().get(i);
			if (which.isAssignableFrom(current.getClass())) {
				getProcessors().add(i, processor);
				break;
			}
		}
	}

	/**
	 * Replaces only the first entry that is which or a subtype; with no match the list is
	 * unchanged.
	 */
	public void setProcessor(Processor processor, Class<? extends Processor> which) {
		int j = getProcessors().size();
		for (int i = 0; i < j; i++) {
			Processor current = getProcessors().get(i);
			if (which.isAssignableFrom(current.getClass())) {
				getProcessors().set(i, processor);
				break;
			}
		}
	}

	public void addPostProcessor(PostProcessor processor) {
		getPostProcessors().add(processor);
	}

	public void addPostProcessor(int index, PostProcessor processor) {
		getPostProcessors().add(index, processor);
	}

	/**
	 * Same rule as addProcessorBefore: insert ahead of the first match only, nothing added when
	 * none matches.
	 */
	public void addPostProcessorBefore(PostProcessor processor, Class<? extends PostProcessor> which) {
		int j = getPostProcessors().size();
		for (int i = 0; i < j; i++) {
			PostProcessor current = getPostProcessors().get(i);
			if (which.isAssignableFrom(current.getClass())) {
				getPostProcessors().add(i, processor);
				break;
			}
		}
	}

	/**
	 * Replaces only the first matching post processor; with no match the list is unchanged.
	 */
	public void setPostProcessor(PostProcessor processor, Class<? extends PostProcessor> which) {
		int j = getPostProcessors().size();
		for (int i = 0; i < j; i++) {
			PostProcessor current = getPostProcessors().get(i);
			if (which.isAssignableFrom(current.getClass())) {
				getPostProcessors().set(i, processor);
				break;
			}
		}
	}

}
