/*
 * Tests EngineAdapter with an Engine whose step adds a processor that logs its name, and whose
 * finish adds a post-processor that logs its name and copies any error onto the response with code
 * 12. The tests pin down the order: runnable processors run in the order added and non-runnable
 * ones are skipped. The first failure stops the remaining processors, and every post-processor
 * still runs and receives that failure.
 */
package co.melnoria.components.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EngineAdapterTest {

	/**
	 * processors and postProcessors are lists inherited from EngineAdapter. step and finish return
	 * this, so a test can chain them.
	 */
	static class Engine extends EngineAdapter<List<String>, ResponseBase> {
		Engine step(String name, boolean runnable, RuntimeException failure) {
			processors.add(new Processor<List<String>>() {
				@Override
				public boolean isRunnable(List<String> log) {
					return runnable;
				}

				@Override
				public void process(List<String> log) {
					log.add(name);
					// Logging comes before throwing, so the log shows that the failing processor
					// did start.
					if (failure != null) throw failure;
				}
			});
			return this;
		}

		Engine finish(String name) {
			postProcessors.add((log, response, error) -> {
				log.add(name);
				// The test later reads code 12 to confirm that this post-processor received the
				// error.
				if (error != null) {
					response.setCode(12);
					response.setError(error);
				}
			});
			return this;
		}
	}

	@Test
	public void runsRunnableProcessorsInOrderThenPostProcessors() {
		List<String> log = new ArrayList<>();
		ResponseBase response = new ResponseBase();
		ResponseBase returned = new Engine().step("a", true, null).step("skipped", false, null).step("b", true, null)
				.finish("p1").finish("p2").work(log, response);
		// "skipped" is absent because its processor reports not runnable. work returns the same
		// response object it was given.
		assertEquals(List.of("a", "b", "p1", "p2"), log);
		assertSame(response, returned);
		assertTrue(response.noError());
		assertNull(response.getError());
	}

	@Test
	public void failureStopsProcessorsAndReachesEveryPostProcessor() {
		List<String> log = new ArrayList<>();
		ResponseBase response = new ResponseBase();
		IllegalStateException failure = new IllegalStateException("boom");
		new Engine().step("a", true, failure).step("b", true, null).finish("p1").finish("p2").work(log, response);
		// b never runs after a throws, yet both p1 and p2 run.
		assertEquals(List.of("a", "p1", "p2"), log);
		assertSame(failure, response.getError());
		assertEquals(12, response.getCode());
		assertTrue(response.hasError());
	}
}
