/*
 * Expands each hotspot into one or more CSV rows, depending on includeCoordinates and
 * includeLocations. Locations are fetched when either flag is set. Non-spatial element hotspots
 * become static coordinate entries keyed by their element hotspot id, and spatial coordinate sets
 * come from listHotspotCoords. With coordinates, one row is written per full coordinate set, with
 * empty sets handled separately. With only locations, a single row carries every link. With
 * neither flag, only the common columns are written. Every row starts from a copy of the same
 * common prefix.
 */
package co.melnoria.plantview.local.components.hotspots.csv.export;

import co.melnoria.components.csv.CSVExportContext;
import co.melnoria.components.csv.CSVExportWriter;
import co.melnoria.components.structure.map.Maps;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectElementService.HotspotLocations;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.BaseProjectElementSpatialHotspot;
import co.melnoria.projects.domain.Coords;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectHotspotCoords;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BySelectionExportHandler extends BaseExportHandler {

	private ProjectElementService elementService;

	/**
	 * A lower weight sorts earlier: VPZ (-1) comes first and CPANO (5) comes last among the listed
	 * types. Unlisted types default to 10, so they follow all of these.
	 */
	private final Map<MimeTypes, Integer> mimeTypeWeigth = Maps.<MimeTypes, Integer>builder()
			.key(MimeTypes.VPZ).value(-1)
			.key(MimeTypes.PVZ).value(0)
			.key(MimeTypes.TRUVIEW).value(1)
			.key(MimeTypes.RECAP).value(2)
			.key(MimeTypes.SCALYPSO).value(3)
			.key(MimeTypes.EPANO).value(4)
			.key(MimeTypes.CPANO).value(5)
			.build();

	/**
	 * Example: a PVZ element against a RECAP element gives 0 - 2 = -2, so PVZ comes first. Within
	 * the same type, elements whose children flag parses as true come after those without it.
	 * Stream.sorted is stable, so full ties keep their incoming order. elementsMap must hold the
	 * element uuid of every location being compared.
	 */
	Comparator<BaseProjectElementHotspot> sortBaseProjectElementHotspotByMimeTypeWeight(Map<String, ProjectElementNode> elementsMap) {
		return (a, b) -> {
			ProjectElementNode ae = elementsMap.get(a.getId().getElementUuid());
			ProjectElementNode be = elementsMap.get(b.getId().getElementUuid());
			MimeTypes am = MimeTypes.of(ae.getBucketElement());
			MimeTypes bm = MimeTypes.of(be.getBucketElement());

			if (!am.equals(bm)) {
				return mimeTypeWeigth.getOrDefault(am, 10) - mimeTypeWeigth.getOrDefault(bm, 10);
			}

			boolean ac = PropertyUtil.parseBoolean(ae.getChildren());
			boolean bc = PropertyUtil.parseBoolean(be.getChildren());

			if (ac != bc) {
				return ac ? 1 : -1;
			}

			return 0;
		};
	}

	public BySelectionExportHandler(CSVExportContext<HotspotExportCSVConfig> context, CSVExportWriter writer, Map<String, String> hotspotTagMap, ProjectElementService elementService) {
		super(context, writer, hotspotTagMap);
		this.elementService = elementService;
	}

	@Override
	public void export() {
		var commonRow = addCommonData(CSVRowBuilder.empty());

		List<ProjectHotspotCoords> coordinates = new ArrayList<>();
		ProjectElementService.HotspotLocations locations = null;

		// When neither flag is set, locations stays null. It is only dereferenced on the paths
		// below that require one of the flags.
		if (context.getConfig().isIncludeLocations() || context.getConfig().isIncludeCoordinates()) {
			locations = elementService.findHotspotLocations(context.getConfig().getProjectMerged(), hotspotId);

			// Each static element hotspot becomes a coordinate entry whose coordsId is its own
			// element hotspot id. getElementHotspots(coordsId) later matches its locations back
			// through that id.
			locations.getElementHotspots()
					.stream()
					.filter(eh -> !(eh instanceof BaseProjectElementSpatialHotspot))
					.map(eh -> new ProjectHotspotStaticCoords(context.getConfig().getProjectId(), hotspotId, eh.getId().getElementHotspotId(), eh.getCoords()))
					.forEach(coordinates::add);
		}

		if (context.getConfig().isIncludeCoordinates()) {
			// Spatial sets are added after the static ones, so static rows come first in the
			// output.
			elementService.listHotspotCoords(context.getConfig().getProjectMerged(), hotspotId).stream()
					.forEach(coordinates::add);

			writeCoordinatesAndLocations(commonRow, coordinates, locations);
		} else {
			if (context.getConfig().isIncludeLocations()) {
				writeLocations(commonRow, locations);
			} else {
				writeRow(commonRow);
			}
		}
	}

	/**
	 * Entries for which neither isFull nor isEmpty holds end up in neither list and produce no
	 * row.
	 */
	private void writeCoordinatesAndLocations(CSVRowBuilder commonRow, List<ProjectHotspotCoords> coordinates, HotspotLocations locations) {
		Map<String, ProjectElementNode> elementsMap = locations.getElementMap();
		List<ProjectHotspotCoords> fullCoordinates = coordinates.stream()
				.filter(hc -> hc.getCoords().isFull())
				.collect(Collectors.toList());

		List<ProjectHotspotCoords> emptyCoordinates = coordinates.stream()
				.filter(hc -> hc.getCoords().isEmpty())
				.collect(Collectors.toList());

		// With no usable coordinates, a single row is written with blank coordinate cells. The
		// empty list leaves coordsIds empty, so no location matches and the location cell is blank
		// too.
		if (fullCoordinates.isEmpty() && emptyCoordinates.isEmpty()) {
			writeEmptyCoordsAndLocations(commonRow, Collections.emptyList(), locations, elementsMap);
		} else {
			writeFullCoordsAndLocations(commonRow, fullCoordinates, locations, elementsMap);

			// With only empty sets, one blank-coordinates row is written, and it holds links only
			// when locations are included.
			if (fullCoordinates.isEmpty()) {
				if (context.getConfig().isIncludeLocations()) {
					writeEmptyCoordsAndLocations(commonRow, emptyCoordinates, locations, elementsMap);
				} else {
					writeEmptyCoords(commonRow);
				}
			} else {
				// When both kinds exist and locations are excluded, the empty sets produce no row
				// at all.
				if (context.getConfig().isIncludeLocations() && !emptyCoordinates.isEmpty()) {
					writeEmptyCoordsAndLocations(commonRow, emptyCoordinates, locations, elementsMap);
				}
			}
		}
	}

	/**
	 * Each full coordinate set gets its own row built from a clone of the prefix; without the
	 * clone, cells would pile up from one row to the next. Static sets list all of their matching
	 * locations in mime-type weight order. Spatial sets are cast and sorted by distance from their
	 * own scan, which requires that every location under a spatial coordsId is spatial.
	 */
	private void writeFullCoordsAndLocations(CSVRowBuilder commonRow, List<ProjectHotspotCoords> coordinates, HotspotLocations locations, Map<String, ProjectElementNode> elementsMap) {
		for (ProjectHotspotCoords hotspotCoords : coordinates) {
			CSVRowBuilder coordsRow = addCoords(hotspotCoords, commonRow.clone());

			if (context.getConfig().isIncludeLocations()) {
				List<BaseProjectElementHotspot> filteredLocations = null;

				if (hotspotCoords instanceof ProjectHotspotStaticCoords) {
					filteredLocations = locations.getElementHotspots(hotspotCoords.getCoordsId())
							.sorted(sortBaseProjectElementHotspotByMimeTypeWeight(elementsMap))
							.collect(Collectors.toList());
				} else {
					filteredLocations = locations.getElementHotspots(hotspotCoords.getCoordsId())
							.map(eh -> (BaseProjectElementSpatialHotspot) eh)
							.sorted(BaseProjectElementSpatialHotspot.sortBaseProjectElementHotspotByDistanceFromOwnScan)
							.collect(Collectors.toList());

					if (context.getConfig().isOnlyNearestLocation() && !filteredLocations.isEmpty()) {
						// Keeps only the first entry after the distance sort, so the row gets a
						// single link.
						filteredLocations = filteredLocations.subList(0, 1);
					}
				}

				if (filteredLocations.isEmpty()) {
					// A single blank cell still marks the location column. Otherwise the row gets
					// one cell per link, so row widths vary with the number of links.
					coordsRow.append();
				} else {
					filteredLocations
							.stream()
							.forEach(eh -> coordsRow.append(resolveURL(elementsMap.get(eh.getId().getElementUuid()), eh)));
				}
			}

			writeRow(coordsRow);
		}
	}

	private void writeEmptyCoords(CSVRowBuilder commonRow) {
		CSVRowBuilder emptyCoordsRow = addEmptyCoords(commonRow.clone());
		writeRow(emptyCoordsRow);
	}

	/**
	 * Writes a single row. Its links are the element hotspots whose element hotspot id equals the
	 * coordsId of any given empty set, sorted by mime-type weight.
	 */
	private void writeEmptyCoordsAndLocations(CSVRowBuilder commonRow, List<ProjectHotspotCoords> coordinates, HotspotLocations locations, Map<String, ProjectElementNode> elementsMap) {
		CSVRowBuilder emptyCoordsRow = addEmptyCoords(commonRow.clone());

		if (context.getConfig().isIncludeLocations()) {
			Set<String> coordsIds = coordinates.stream()
					.map(hc -> hc.getCoordsId())
					.collect(Collectors.toSet());

			List<BaseProjectElementHotspot> filteredLocations = locations.getElementHotspots().stream()
					.filter(eh -> coordsIds.contains(eh.getId().getElementHotspotId()))
					.sorted(sortBaseProjectElementHotspotByMimeTypeWeight(elementsMap))
					.collect(Collectors.toList());

			if (filteredLocations.isEmpty()) {
				emptyCoordsRow.append();
			} else {
				filteredLocations
						.stream()
						.forEach(eh -> emptyCoordsRow.append(resolveURL(elementsMap.get(eh.getId().getElementUuid()), eh)));
			}
		}

		writeRow(emptyCoordsRow);
	}

	/**
	 * Used when coordinates are excluded: every location goes into one row. The prefix is used
	 * directly because only this one row is built from it.
	 */
	private void writeLocations(CSVRowBuilder commonRow, HotspotLocations locations) {
		Map<String, ProjectElementNode> elementsMap = locations.getElementMap();

		List<BaseProjectElementSpatialHotspot> dynamicLocations = locations.getElementHotspots()
				.stream()
				.filter(eh -> eh instanceof BaseProjectElementSpatialHotspot)
				.map(eh -> (BaseProjectElementSpatialHotspot) eh)
				.collect(Collectors.toList());

		// Unlike the per-set trim in writeFullCoordsAndLocations, this keeps the nearest spatial
		// location for each element hotspot id. For example, distances 3.5 and 1.2 under the same
		// id keep only the 1.2 entry. Static locations are never trimmed.
		if (context.getConfig().isOnlyNearestLocation()) {
			dynamicLocations = new ArrayList<>(dynamicLocations.stream()
					.collect(Collectors.toMap(
							eh -> eh.getId().getElementHotspotId(),
							Function.identity(),
							BinaryOperator.minBy(Comparator.comparingDouble(eh -> eh.getDistanceFromOwnScan())))).values());
		}

		List<BaseProjectElementHotspot> staticLocations = locations.getElementHotspots()
				.stream()
				.filter(eh -> !(eh instanceof BaseProjectElementSpatialHotspot))
				.collect(Collectors.toList());

		if (dynamicLocations.isEmpty() && staticLocations.isEmpty()) {
			commonRow.append();
		} else {
			// Spatial entries are placed ahead of static ones, so on weight and children ties the
			// stable sort keeps them in front.
			Stream.concat(dynamicLocations.stream(), staticLocations.stream())
					.sorted(sortBaseProjectElementHotspotByMimeTypeWeight(elementsMap))
					.forEach(eh -> commonRow.append(resolveURL(elementsMap.get(eh.getId().getElementUuid()), eh)));
		}

		writeRow(commonRow);
	}

	/**
	 * Writes four cells: a marker (blank for static coordinates, DYNAMIC for spatial ones)
	 * followed by X, Y and Z. addEmptyCoords writes the same four columns with blank values.
	 */
	private CSVRowBuilder addCoords(ProjectHotspotCoords hotspotCoords, CSVRowBuilder row) {
		Coords coords = hotspotCoords.getCoords();

		if (hotspotCoords instanceof ProjectHotspotStaticCoords) {
			row.append();
		} else {
			row.append("DYNAMIC");
		}

		return row
				.append(coords.getX())
				.append(coords.getY())
				.append(coords.getZ());
	}

	private CSVRowBuilder addEmptyCoords(CSVRowBuilder row) {
		return row
				.append()
				.append()
				.append()
				.append();
	}
}
