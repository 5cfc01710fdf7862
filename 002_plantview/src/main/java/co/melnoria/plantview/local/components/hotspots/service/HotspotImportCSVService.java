/*
 * Previews, imports and places hotspots read from CSV. buildHotspotPreview uses the place-hotspot
 * handler when the reader config is extended, otherwise the import handler, and returns its
 * analysis. importHotspot and placeHotspot both hand the staging-table merge of the reduced
 * hotspots to HotspotImportHandler.execute. Each passes a consumer that makes its own extra writes
 * inside that same new transaction, and a finisher that builds the result from the created and
 * updated counts. Both turn any Throwable raised by that call into a ko result instead of
 * throwing.
 */
package co.melnoria.plantview.local.components.hotspots.service;

import co.melnoria.components.jdbc.factory.UUIDFactory;
import co.melnoria.components.jdbc.statement.BulkStatement;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.csv.import_.ImportHotspotContext;
import co.melnoria.plantview.local.components.hotspots.csv.import_.ImportHotspotResult;
import co.melnoria.plantview.local.components.hotspots.csv.import_.PlaceHotspotContext;
import co.melnoria.plantview.local.components.hotspots.csv.import_.PlaceHotspotResult;
import co.melnoria.plantview.local.components.hotspots.csv.preview.HotspotPreviewResult;
import co.melnoria.plantview.local.components.hotspots.csv.preview.ImportHotspotPreviewHandler;
import co.melnoria.plantview.local.components.hotspots.csv.preview.PlaceHotspotPreviewHandler;
import co.melnoria.plantview.local.components.hotspots.csv.reader.HotspotCSVReaderConfig;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;
import co.melnoria.plantview.local.components.hotspots.repository.HotspotExchangeRepository;
import co.melnoria.plantview.local.components.leaflet.LatLng;
import co.melnoria.plantview.local.components.service.LayerLocatorService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.Position;
import co.melnoria.projects.domain.ProjectHotspotCoords;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HotspotImportCSVService {

	@Autowired
	private HotspotImportHandler importHandler;

	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private HotspotExchangeRepository importRepository;

	@Transactional
	public HotspotPreviewResult buildHotspotPreview(ProjectMerged merged,
													InputStream inputStream,
													HotspotCSVReaderConfig config) {
		if (config.isExtended()) {
			return new PlaceHotspotPreviewHandler(merged, inputStream, config, elementService).analyze();
		} else {
			return new ImportHotspotPreviewHandler(merged, inputStream, config, elementService).analyze();
		}
	}

	/**
	 * Attaches imported hotspots to one element, turning each coordinate into a latitude and
	 * longitude through the element's layer locator. When no locator exists, or the locator
	 * reports itself not valid, it returns a ko result about the missing coordinate system before
	 * anything is written.
	 */
	public PlaceHotspotResult placeHotspot(PlaceHotspotContext context) {
		Optional<LayerLocatorService> layerLocatorOpt = elementService.selectLayerLocatorService(context.getProjectMerged(), context.getElementUuid());

		if (!layerLocatorOpt.isPresent() ||layerLocatorOpt.get().notValid()) {
			return PlaceHotspotResult.ko(new RuntimeException("Coordinate system is missing"));
		}

		LayerLocatorService layerLocator = layerLocatorOpt.get();

		List<ImportedHotspot> hotspots = context.getHotspots();

		// Each placed hotspot gets a fresh element hotspot id from UUIDFactory. This conversion
		// runs before the try block, so an exception thrown while converting reaches the caller
		// instead of becoming a ko result.
		List<BaseProjectElementHotspot> elementHotspots = hotspots.stream().map(h -> {
			BaseProjectElementHotspot eh = new BaseProjectElementHotspot();
			eh.getId().setProjectId(context.getProjectId());
			eh.getId().setElementUuid(context.getElementUuid());
			eh.getId().setElementHotspotId(UUIDFactory.significantBits());
			eh.setHotspotId(h.getHotspotId());
			eh.setCoords(h.getCoords());
			LatLng latLng = layerLocator.latLngFrom(h.getCoords()).get();
			eh.setPosition(Position.ofLatLng(latLng.getLat(), latLng.getLng()));
			return eh;
		}).collect(Collectors.toList());

		Set<String> hotspotIdsToPlace = context.getHotspotIds();

		PlaceHotspotResult result = null;

		try {
			result = importHandler.execute(context, ignored -> {

				// When replacing, the existing element hotspots for the requested ids are looked
				// up and deleted before the insert. distinct makes each hotspot id appear once in
				// the delete list.
				if (context.isReplaceSpatialCoords()) {

					List<String> hotspotIdsToReplace = elementService.listBaseElementHotspotByElementUuidAndHotspotIds(
							context.getProjectMerged(), context.getElementUuid(),
							new ArrayList<>(hotspotIdsToPlace)).stream()
							.map(eh -> eh.getHotspotId())
							.distinct()
							.collect(Collectors.toList());

					elementService.deleteElementHotspotByElementUuidAndHotspotIds(context.getProjectMerged(),
							context.getElementUuid(), hotspotIdsToReplace);

				}

				// Inserted chunk by chunk. The finisher reports elementHotspots.size() as the
				// placed count, for example 12 for 12 hotspots, whatever the created and updated
				// counts are.
				BulkStatement.execute(elementHotspots, chunk -> importRepository.bulkInsertProjectElementHotspot(context.getPartitionKey(), chunk));

			}, (c, u) -> PlaceHotspotResult.ok(c, u, elementHotspots.size()));


		} catch (Throwable error) {
			result = PlaceHotspotResult.ko(error);
		}

		return result;
	}

	/**
	 * Merges the imported hotspots into the project. When spatial coordinates are requested, it
	 * also stores one coordinate entry per hotspot in the full list, each under a new tsid.
	 */
	public ImportHotspotResult importHotspot(ImportHotspotContext context) {

		List<ImportedHotspot> hotspots = context.getHotspots();
		// Coordinates come from every entry of the full list, while the merge and the replace
		// deletion use the reduced list.
		List<ImportedHotspot> hotspotsToMerge = context.getReducedHotspots();

		List<ProjectHotspotCoords> coordsToInsert = new ArrayList<>();

		// Coordinates are built before the transaction, so the finisher can report their count;
		// the count is zero when spatial coordinates are off.
		if (context.isWithSpatialCoords()) {
			hotspots.stream().map(h -> new ProjectHotspotCoords(context.getProjectId(),
					h.getHotspotId(), UUIDFactory.tsid(), h.getCoords()))
					.forEach(coordsToInsert::add);
		}

		ImportHotspotResult result = null;

		try {
			result = importHandler.execute(context, ignored -> {
				if (context.isWithSpatialCoords()) {

					// Old coordinates are deleted only for ids in the reduced list. The delete
					// comes before the insert, so the new rows survive it.
					if (context.isReplaceSpatialCoords()) {
						List<String> hids = hotspotsToMerge.stream().map(h -> h.getHotspotId())
								.collect(Collectors.toList());
						elementService.bulkDeleteHotspotCoords(context.getPartitionKey(), context.getProjectId(),
								hids);
					}

					elementService.bulkInsertHotspotCoords(context.getPartitionKey(), coordsToInsert);
				}
			}, (c, u) -> ImportHotspotResult.ok(c, u, coordsToInsert.size()));
		} catch (Throwable error) {
			result = ImportHotspotResult.ko(error);
		}

		return result;
	}

}
