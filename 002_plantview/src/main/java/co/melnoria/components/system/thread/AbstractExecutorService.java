/*
 * Gives subclasses a fixed-size thread pool tied to the Spring bean life cycle. afterPropertiesSet
 * configures and starts the pool from the prefix and size fields, and destroy stops it. The fields
 * must be set before afterPropertiesSet runs, because later changes do not reach the started pool.
 */
package co.melnoria.components.system.thread;

import org.slf4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Base of services that fan work out to their own thread pool. Subclasses set {@link #poolPrefix}
 * and {@link #corePoolSize} in their constructor and pass {@link #executor} to
 * CompletableFuture.supplyAsync; the pool starts with the bean and stops with the context.
 */
public abstract class AbstractExecutorService implements InitializingBean, DisposableBean {

	protected String poolPrefix = "executor-";
	protected int corePoolSize = 4;
	protected ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();

	protected abstract Logger getLogger();

	@Override
	public void afterPropertiesSet() throws Exception {
		executor.setThreadNamePrefix(poolPrefix);
		executor.setCorePoolSize(corePoolSize);
		// Max equals core, so the pool never grows past corePoolSize and extra tasks wait in the
		// executor's queue.
		executor.setMaxPoolSize(corePoolSize);
		executor.setWaitForTasksToCompleteOnShutdown(false);
		executor.initialize();
		getLogger().info("Executor '{}' started with {} threads", poolPrefix, corePoolSize);
	}

	@Override
	public void destroy() throws Exception {
		// Running tasks are not awaited, because the pool was told not to wait for them on
		// shutdown.
		executor.shutdown();
	}
}
