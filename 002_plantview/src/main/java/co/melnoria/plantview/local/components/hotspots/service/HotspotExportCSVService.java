/*
 * Writes a project's hotspots to CSV by streaming database rows into a writer. export first builds
 * a map from hotspot id to its tag text. It then picks one of two row handlers from the config:
 * rows for one element uuid, or rows for a selection of hotspot ids. The repository's
 * ResultHandler form passes rows to the chosen handler one at a time, together with the writer and
 * the tag map, so this class never collects the result set into a list.
 */
package co.melnoria.plantview.local.components.hotspots.service;

import co.melnoria.components.csv.CSVExportAdapter;
import co.melnoria.components.csv.CSVExportContext;
import co.melnoria.components.csv.CSVExportWriter;
import co.melnoria.plantview.local.components.hotspots.csv.export.ByElementUuidExpotHandler;
import co.melnoria.plantview.local.components.hotspots.csv.export.BySelectionExportHandler;
import co.melnoria.plantview.local.components.hotspots.csv.export.HotspotExportCSVConfig;
import co.melnoria.plantview.local.components.hotspots.repository.HotspotExchangeRepository;
import co.melnoria.plantview.local.components.service.ProjectElementService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HotspotExportCSVService extends CSVExportAdapter<HotspotExportCSVConfig> {

	protected static final Logger logger = LoggerFactory.getLogger(HotspotExportCSVService.class);

	@Autowired
	private HotspotExchangeRepository exportRepository;

	@Autowired
	private ProjectElementService elementService;

	@Override
	@Transactional(readOnly = true)
	protected void export(CSVExportContext<HotspotExportCSVConfig> context, CSVExportWriter writer) {
		// The tag map has to be complete before any row reaches a handler, which is why it is
		// resolved first. It is empty when tags are not requested.
		Map<String, String> hotspotTagMap = resolveHotspotTagMap(context);

		if (context.getConfig().isByElementUuid()) {
			exportByElementUuid(context, writer, hotspotTagMap);
		} else {
			exportBySelection(context, writer, hotspotTagMap);
		}

	}

	private void exportBySelection(CSVExportContext<HotspotExportCSVConfig> context,
								   CSVExportWriter writer,
								   Map<String, String> hotspotTagMap) {

		// Of the two handlers, only the selection handler also receives the element service.
		exportRepository.exportHotspots(context.getConfig().getPartitionKey(),
									context.getConfig().getProjectId(),
									context.getConfig().getHotspotIds(),
									context.getConfig().getExclusionId(),
									new BySelectionExportHandler(context, writer, hotspotTagMap, elementService));
	}

	private void exportByElementUuid(CSVExportContext<HotspotExportCSVConfig> context,
								   CSVExportWriter writer,
								   Map<String, String> hotspotTagMap) {

		exportRepository.exportHotspotsByElementUuid(context.getConfig().getPartitionKey(),
									context.getConfig().getProjectId(),
									context.getConfig().getElementUuid(),
									context.getConfig().getExclusionId(),
				new ByElementUuidExpotHandler(context, writer, hotspotTagMap));
	}

	/**
	 * Gathers tags per hotspot id in StringBuilders and converts them to plain strings at the end.
	 * For rows (h1, A), (h1, B), (h2, C), the map becomes h1 -> [A] [B] and h2 -> [C]. Within one
	 * hotspot, tags follow the order in which the rows arrive.
	 */
	private Map<String, String> resolveHotspotTagMap(CSVExportContext<HotspotExportCSVConfig> context) {
		Map<String, StringBuilder> hotspotTagMap = new HashMap<>();

		if (context.getConfig().isIncludeTags()) {
			exportRepository.exportHotspotTags(context.getConfig().getPartitionKey(),
												context.getConfig().getProjectId(),
												context.getConfig().getExclusionId(), resultContext -> {
				LinkedHashMap<String, Object> tag = resultContext.getResultObject();
				// String.valueOf turns a missing id into the key null instead of throwing.
				String hotspotId = String.valueOf(tag.get("HOTSPOT_ID"));
				StringBuilder hotspotTags = hotspotTagMap.get(hotspotId);
				if (hotspotTags == null) {
					hotspotTags = new StringBuilder();
				} else {
					// A space separates a new tag from the tags already stored for this hotspot;
					// the first tag gets no leading space.
					hotspotTags.append(" ");
				}
				hotspotTags.append("[");
				hotspotTags.append(tag.get("NAME"));
				hotspotTags.append("]");
				hotspotTagMap.put(hotspotId, hotspotTags);
			});

		}

		// Copies into a new map whose values are the built strings. Keys cannot collide, because
		// they come from a key set.
		return hotspotTagMap.keySet().stream().collect(Collectors.toMap(Function.identity(), k -> hotspotTagMap.get(k).toString()));
	}



}
