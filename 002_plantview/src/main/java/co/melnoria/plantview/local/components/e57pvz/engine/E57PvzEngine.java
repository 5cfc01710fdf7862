/*
 * Supplies the E57-specific steps of the shared PVZ conversion engine. These steps decide which
 * bucket elements are sources, list their scans, and build one task element per scan. They also
 * convert a scan, store rows, and create audit records and events. The base engine drives the run
 * through these overrides. Scans are read and compressed by ExternalE57PvzHandler, and rows are
 * written by E57PvzTaskElementService.
 */
package co.melnoria.plantview.local.components.e57pvz.engine;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditE57Pvz;
import co.melnoria.components.auditing.domain.AuditE57PvzElement;
import co.melnoria.components.auditing.domain.AuditTask;
import co.melnoria.components.auditing.domain.AuditTaskElement;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElement;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElementId;
import co.melnoria.plantview.local.components.e57pvz.events.AuditE57PvzElementEvent;
import co.melnoria.plantview.local.components.e57pvz.events.AuditE57PvzEvent;
import co.melnoria.plantview.local.components.e57pvz.io.ExternalE57PvzHandler;
import co.melnoria.plantview.local.components.e57pvz.service.E57PvzTaskElementService;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.tasks.PvzConversionEngine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;

/**
 * Runs an E57PVZ task: every scan of every .e57 element of the project becomes a task element and is
 * compressed by the outside compressor into a .pvz file beside the .e57 (name.pvz for a single-scan
 * file, name_index.pvz otherwise), ordered by .e57 name and scan index; an .e57 whose scans can't be
 * read gives a single element (index 0) already in error.
 */
public class E57PvzEngine extends PvzConversionEngine<E57PvzContext, E57PvzTaskElement, E57PvzResponse> {

	@Autowired
	private E57PvzTaskElementService taskElementService;
	@Autowired
	private ExternalE57PvzHandler handler;

	public E57PvzEngine() {
		super("e57pvz", "scan", "e57pvz-", "Already compressed: ");
	}

	@Override
	protected boolean isSource(BucketElement be) {
		// Matches by extension only, ignoring case. "SITE.E57" counts; a null extension does not.
		return "e57".equalsIgnoreCase(be.getExt());
	}

	@Override
	protected List<String> listParts(Path e57) throws IOException {
		return handler.listScans(e57);
	}

	@Override
	protected E57PvzTaskElement newElement(E57PvzContext context, BucketElement be, List<String> scans, int i) {
		E57PvzTaskElement element = new E57PvzTaskElement();
		element.setId(E57PvzTaskElementId.with(context.getTask().getId(), context.getTask().getProjectId(), be.getId().getBucketHash(), be.getId().getHash(), i));
		element.setPartitionKey(context.getPartitionKey());
		element.setScanName(scans.isEmpty() ? null : scans.get(i));
		// A single-scan file keeps the element name, while several scans get their index. For
		// element "site", one scan gives "site.pvz" and two give "site_0.pvz" and "site_1.pvz". An
		// empty scan list also gives "site.pvz".
		element.setPvzName(be.getName() + (scans.size() > 1 ? "_" + i : "") + ".pvz");
		return element;
	}

	@Override
	protected String pvzName(E57PvzTaskElement element) {
		return element.getPvzName();
	}

	@Override
	protected Path convert(Path e57, E57PvzTaskElement element, Path work) throws IOException, InterruptedException {
		// Passes the scan index and the planned file name to the compressor. The compressor writes
		// into work and returns the resulting file.
		return handler.compress(e57, element.getId().getScanIndex(), work, element.getPvzName());
	}

	@Override
	protected void insertTaskElements(List<E57PvzTaskElement> elements) {
		taskElementService.insertTaskElements(elements);
	}

	@Override
	protected void updateTaskElement(E57PvzTaskElement element) {
		taskElementService.updateTaskElement(element);
	}

	@Override
	protected E57PvzResponse newResponse() {
		return new E57PvzResponse();
	}

	@Override
	protected AuditTask newAudit() {
		return new AuditE57Pvz();
	}

	@Override
	protected AuditTaskElement newAudit(E57PvzTaskElement element) {
		// Scan-level audits carry the index and the name, so each scan's record can be told apart.
		AuditE57PvzElement audit = new AuditE57PvzElement();
		audit.setScanIndex(element.getId().getScanIndex());
		audit.setScanName(element.getScanName());
		return audit;
	}

	@Override
	protected ApplicationEvent auditEvent(AuditTask audit, Audit.Phases phase) {
		// Scan audits become element events, and any other audit becomes a task event. That other
		// audit must therefore be the AuditE57Pvz that newAudit() creates, or the cast fails.
		return audit instanceof AuditE57PvzElement ? new AuditE57PvzElementEvent(this, (AuditE57PvzElement) audit, phase)
				: new AuditE57PvzEvent(this, (AuditE57Pvz) audit, phase);
	}
}
