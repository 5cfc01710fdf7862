/*
 * Handles system web events in the online profile by reloading system parameters. Events are keyed
 * by type name on the shared executor, so all PARAMETERS_CHANGE events run one after another. The
 * payload's changed values are only logged, and the whole map is then fetched again through
 * SystemConfigService.
 */
package co.melnoria.plantview.local.components.webhooks;

import co.melnoria.components.webhooks.events.domain.SystemWebEvent;
import co.melnoria.plantview.local.components.system.service.SystemConfigService;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile({ "online" })
@Service
public class SystemWebEventsListener {

	private static final Logger logger = LoggerFactory.getLogger(SystemWebEventsListener.class);

	@Autowired
	private SystemConfigService configService;

	@Autowired
	private KeySequentialExecutor executor;

	public void listen(SystemWebEvent event) {
		executor.submit(event.getType().name(), new SystemWebEventsConsumerProxy(event));
	}

	class SystemWebEventsConsumerProxy implements Runnable {

		SystemWebEvent event;

		SystemWebEventsConsumerProxy(SystemWebEvent event) {
			this.event = event;
		}

		@Override
		public void run() {
			switch (event.getType()) {
			case PARAMETERS_CHANGE:
				consume(event, parametersChangedConsumer);
				break;
			default:
				logger.info("Unsupported event {}", resolveFixedLog(event));
				break;
			}
		}

	}

	// The fetch shares SystemConfigService's lock with the scheduled refresh, so this may wait up
	// to one second or be skipped.
	private Consumer<SystemWebEvent> parametersChangedConsumer = swe -> {
		String fixedLogPart = resolveFixedLog(swe);
		List<String> parameters = resolveChangedParameters(swe);

		try {
			logger.info("{} - Synchronizing system settings", fixedLogPart);
			parameters.stream().forEach(p -> logger.info("{} - {}", fixedLogPart, p));
			configService.updateParameters();
			logger.info("{} - System settings synchronized sucessfully", fixedLogPart);
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
			logger.warn("{} - Thread interrupted while acquiring the execution lock",
					fixedLogPart);
		}
	};

	// Runs the consumer directly on the executor thread, with no lock or network check as in the
	// project listener.
	protected void consume(SystemWebEvent swe, Consumer<SystemWebEvent> consumer) {
		consumer.accept(swe);
	}

	// The prefix is just the hex timestamp and the type name; the switch adds nothing for any
	// type.
	protected String resolveFixedLog(SystemWebEvent event) {
		StringBuilder builder = new StringBuilder(event.timestampToHex());
		builder.append(" ").append(event.getType().name());

		switch (event.getType()) {
		default:
			break;
		}

		return builder.toString();
	}

	// Lists every payload entry except logAccountId as key=value, in the payload map's iteration
	// order; e.g. termsUrl mapped to a gives termsUrl=a.
	protected List<String> resolveChangedParameters(SystemWebEvent event) {
		return event.getPayload().entrySet().stream()
				.filter(e -> !e.getKey().equals("logAccountId"))
				.map(e -> e.getKey().concat("=").concat(e.getValue().toString()))
				.collect(Collectors.toList());
	}

}
