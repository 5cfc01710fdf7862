/*
 * Supplies the RECAP-specific steps to PvzConversionEngine, which drives the task. isSource picks
 * RECAP bucket elements, listParts asks DecapExecHandler for their scene ids, newElement builds
 * one element per scene, and convert runs the export for each. Elements are stored and updated
 * through RecapConverterTaskElementService. The audits built here are published as one of two
 * event types, depending on whether they describe the whole task or one scene.
 */
package co.melnoria.plantview.local.components.recapconverter.engine;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditRecapConverter;
import co.melnoria.components.auditing.domain.AuditRecapConverterElement;
import co.melnoria.components.auditing.domain.AuditTask;
import co.melnoria.components.auditing.domain.AuditTaskElement;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElement;
import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElementId;
import co.melnoria.plantview.local.components.recapconverter.events.AuditRecapConverterElementEvent;
import co.melnoria.plantview.local.components.recapconverter.events.AuditRecapConverterEvent;
import co.melnoria.plantview.local.components.recapconverter.io.decap.DecapExecHandler;
import co.melnoria.plantview.local.components.recapconverter.service.RecapConverterTaskElementService;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.tasks.PvzConversionEngine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;

/**
 * Runs a RECAPCONV task: every scene of every RECAP element of the project becomes a task element
 * and is converted by the outside converter into a .pvz file beside the project file
 * (name_sceneId.pvz); a RECAP element whose scenes can't be listed gives a single element (empty
 * scene id) already in error.
 */
public class RecapConverterEngine extends PvzConversionEngine<RecapConverterContext, RecapConverterTaskElement, RecapConverterResponse> {

	@Autowired
	private RecapConverterTaskElementService taskElementService;
	@Autowired
	private DecapExecHandler handler;

	public RecapConverterEngine() {
		super("recapconverter", "scene", "decap-", "Already converted: ");
	}

	@Override
	protected boolean isSource(BucketElement be) {
		return MimeTypes.RECAP.is(be.getMimeType());
	}

	@Override
	protected List<String> listParts(Path rcp) throws IOException, InterruptedException {
		return handler.listScenes(rcp);
	}

	@Override
	protected RecapConverterTaskElement newElement(RecapConverterContext context, BucketElement be, List<String> scenes, int i) {
		// When scenes is empty, i is not read and the scene id is "", so the key and the file name
		// can still be built.
		String sceneId = scenes.isEmpty() ? "" : scenes.get(i);
		RecapConverterTaskElement element = new RecapConverterTaskElement();
		element.setId(RecapConverterTaskElementId.with(context.getTask().getId(), context.getTask().getProjectId(), be.getId().getBucketHash(), be.getId().getHash(), sceneId));
		element.setPartitionKey(context.getPartitionKey());
		// Characters other than letters, digits, dot, underscore and hyphen become '_'. For
		// example, element "site.rcp" with scene "Scan 01/B" gives "site.rcp_Scan_01_B.pvz", and
		// an empty scene gives "site.rcp_.pvz".
		element.setPvzName(be.getName() + "_" + sceneId.replaceAll("[^A-Za-z0-9._-]", "_") + ".pvz");
		return element;
	}

	@Override
	protected String pvzName(RecapConverterTaskElement element) {
		return element.getPvzName();
	}

	@Override
	protected Path convert(Path rcp, RecapConverterTaskElement element, Path work) throws IOException, InterruptedException {
		// The converter receives the original scene id, not the sanitised one, and writes to the
		// stored pvzName inside the work folder.
		return handler.convert(rcp, element.getId().getSceneId(), work, element.getPvzName());
	}

	@Override
	protected void insertTaskElements(List<RecapConverterTaskElement> elements) {
		taskElementService.insertTaskElements(elements);
	}

	@Override
	protected void updateTaskElement(RecapConverterTaskElement element) {
		taskElementService.updateTaskElement(element);
	}

	@Override
	protected RecapConverterResponse newResponse() {
		return new RecapConverterResponse();
	}

	@Override
	protected AuditTask newAudit() {
		return new AuditRecapConverter();
	}

	@Override
	protected AuditTaskElement newAudit(RecapConverterTaskElement element) {
		AuditRecapConverterElement audit = new AuditRecapConverterElement();
		// The per-scene audit carries the scene id, so records for the scenes of one element can
		// be told apart.
		audit.setSceneId(element.getId().getSceneId());
		return audit;
	}

	@Override
	protected ApplicationEvent auditEvent(AuditTask audit, Audit.Phases phase) {
		// Element audits are tested first. Any other audit is cast to AuditRecapConverter, which
		// throws ClassCastException if it is some other type.
		return audit instanceof AuditRecapConverterElement ? new AuditRecapConverterElementEvent(this, (AuditRecapConverterElement) audit, phase)
				: new AuditRecapConverterEvent(this, (AuditRecapConverter) audit, phase);
	}
}
