/*
 * Publishes an analyzer start event on the application context and looks for it in
 * central/audit.jsonl under ROOT, which shows whether the notifier forwarded it. Each case tags
 * its event with a fresh random project id, so lines from earlier cases or runs never match. A
 * line appears only when auditing is on for the stored account and the network monitor holds no
 * paused status for it.
 */
package co.melnoria.plantview.web.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditAnalyzer;
import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.local.components.analyzer.events.AuditAnalyzerEvent;
import co.melnoria.plantview.local.components.auditing.service.AuditEventNotifier;
import co.melnoria.plantview.web.WebAppTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;

/** Audit events reach the central server stand-in's /auditing endpoints, gated as the code says. */
public class AuditingTest extends WebAppTestSupport {

	/**
	 * Keeps only the lines containing the marker. A missing file gives an empty list, so the
	 * negative cases also pass before any audit has been written.
	 */
	private List<String> auditLines(String marker) throws Exception {
		Path file = ROOT.resolve("central").resolve("audit.jsonl");
		return Files.exists(file) ? Files.readAllLines(file).stream().filter(l -> l.contains(marker)).collect(Collectors.toList())
				: java.util.Collections.emptyList();
	}

	private void publishAnalyzerStart(String projectId) {
		AuditAnalyzer audit = new AuditAnalyzer();
		audit.setAccountId(StubAccount.ID);
		audit.setProjectId(projectId);
		wac.publishEvent(new AuditAnalyzerEvent(this, audit, Audit.Phases.start));
	}

	@Test
	public void analyzerAuditIsSentOnlyWhenAuditingIsOnAndTheAccountIsNotOffline() throws Exception {
		assertTrue(AuditEventNotifier.AUDIT_ACTIVE);
		StubAccount.store(wac, true);
		StubAccount.forgetNetworkStatus(wac);
		String sent = "h6-" + UUID.randomUUID();
		publishAnalyzerStart(sent);
		List<String> lines = auditLines(sent);
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).contains("\"accountId\":\"acc-1\"") && lines.get(0).contains("\"type\":\"analyzer\"")
				&& lines.get(0).contains("\"phase\":\"start\""));

		StubAccount.store(wac, false);
		String auditingOff = "h6-" + UUID.randomUUID();
		publishAnalyzerStart(auditingOff);
		assertTrue(auditLines(auditingOff).isEmpty());

		StubAccount.store(wac, true);
		// Pausing the account in the monitor is the offline case. The status is forgotten at the
		// end so later tests see the account online, but only if every assertion before that
		// passed.
		wac.getBean(NetworkMonitor.class).pause(StubAccount.ID, "test");
		String offline = "h6-" + UUID.randomUUID();
		publishAnalyzerStart(offline);
		assertTrue(auditLines(offline).isEmpty());
		StubAccount.forgetNetworkStatus(wac);
	}
}
