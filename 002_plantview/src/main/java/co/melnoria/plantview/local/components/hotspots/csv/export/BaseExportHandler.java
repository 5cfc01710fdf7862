/*
 * Turns each hotspot row streamed by a MyBatis query into CSV output. handleResult stores the row
 * map and its HOTSPOT_ID in shared fields, then calls the subclass's export(). export() builds
 * rows with the helpers here, which read those fields, so the helpers only give correct values
 * while that call is running. The common columns are the title, optional notes (converted from
 * HTML to plain text when configured) and optional tags. The URL helpers build links on the
 * current servlet context path, and every link carries nodeId as its first query parameter.
 */
package co.melnoria.plantview.local.components.hotspots.csv.export;

import co.melnoria.components.csv.CSVExportContext;
import co.melnoria.components.csv.CSVExportWriter;
import co.melnoria.components.jdbc.ibatis.ResultObjectMapUtils;
import co.melnoria.components.web.util.PropertyUtil;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.projects.domain.BaseProjectElementHotspot;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectElementNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public abstract  class BaseExportHandler implements ResultHandler<LinkedHashMap<String, Object>> {

	protected CSVExportContext<HotspotExportCSVConfig> context;

	protected CSVExportWriter writer;

	/**
	 * Maps a hotspot id to the text of its tags cell, prepared before the query runs; ids with no
	 * entry give null.
	 */
	protected Map<String, String> hotspotTagMap;

	// context
	protected LinkedHashMap<String, Object> hotspot;

	/**
	 * Cached from the row so that addTags and subclasses can look the hotspot up without reading
	 * the map again.
	 */
	protected String hotspotId;

	public BaseExportHandler(CSVExportContext<HotspotExportCSVConfig> context, CSVExportWriter writer, Map<String, String> hotspotTagMap) {
		this.context = context;
		this.writer = writer;
		this.hotspotTagMap = hotspotTagMap;
	}

	@Override
	public void handleResult(ResultContext<? extends LinkedHashMap<String, Object>> resultContext) {
		// These fields are overwritten on every callback, so export() must finish its work with
		// the current row before the next row arrives.
		hotspot = resultContext.getResultObject();
		hotspotId = ResultObjectMapUtils.getString(hotspot, "HOTSPOT_ID");

		export();
	}

	protected CSVRowBuilder addCommonData(CSVRowBuilder row) {
		addTitleAndNotes(row);
		addTags(row);

		return row;
	}

	/**
	 * The title is always the first column. The notes column exists only when includeNotes is set,
	 * so the column count depends on the config.
	 */
	protected CSVRowBuilder addTitleAndNotes(CSVRowBuilder row) {
		row.append(ResultObjectMapUtils.getString(hotspot, "TITLE"));

		if (context.getConfig().isIncludeNotes()) {
			String notes = Optional.ofNullable(ResultObjectMapUtils.getString(hotspot, "NOTES"))
					.map(n -> n.toString())
					.orElse(null);

			if (notes != null && context.getConfig().isNotesText()) {
				notes = HtmlToPlainText.format(notes);
			}

			// The cell is appended even when notes are null, so the tags and coordinate columns
			// that follow stay in the same positions.
			row.append(notes);
		}

		return row;
	}

	protected CSVRowBuilder addTags(CSVRowBuilder row) {
		if (context.getConfig().isIncludeTags()) {
			// A hotspot with no tags entry still gets a null cell, which keeps the columns
			// aligned.
			row.append(hotspotTagMap.get(hotspotId));
		}

		return row;
	}

	protected abstract void export();

	protected void writeRow(CSVRowBuilder row) {
		writer.writeNext(row.toArray());
	}

	/**
	 * Chooses one of three link shapes. The 3D check runs first, so a 3D element goes to panorama
	 * even when it has children. For project P this gives a path such as
	 * panorama/P/{bucketHash}/{hash} with nodeId, parentId and elementHotspotId as query
	 * parameters. Otherwise, an element whose children flag parses as true gets a player link that
	 * selects the hotspot, and any other element gets the zoomify shape. The nodeId is the
	 * location's own element uuid.
	 */
	protected String resolveURL(ProjectElementNode element, BaseProjectElementHotspot location) {
		ServletUriComponentsBuilder urlBuilder = urlBuilder(location.getId().getElementUuid());
		BucketElement bucketElement = element.getBucketElement();

		if (MimeTypes.of(bucketElement).is3D()) {
			urlBuilder.pathSegment("panorama", context.getConfig().getProjectId())
					.pathSegment(bucketElement.getId().getBucketHash(), bucketElement.getId().getHash())
					.queryParam("parentId", element.getParentUuid())
					.queryParam("elementHotspotId", location.getId().getElementHotspotId());
		} else if (PropertyUtil.parseBoolean(element.getChildren())) {
			urlBuilder.pathSegment("player", context.getConfig().getProjectId())
					.queryParam("selectedElementHotspotId", location.getId().getElementHotspotId());
		} else {
			urlBuilder.pathSegment("zoomify", context.getConfig().getProjectId())
					.pathSegment(bucketElement.getId().getBucketHash(), bucketElement.getId().getHash())
					.queryParam("parentId", element.getParentUuid())
					.queryParam("elementHotspotId", location.getId().getElementHotspotId());
		}

		// encode() percent-encodes each path segment and query value before the link is turned
		// into a string.
		return urlBuilder.build().encode().toString();
	}

	protected String playerURL(String nodeId, String elementHotspotId) {
		ServletUriComponentsBuilder urlBuilder = urlBuilder(nodeId);
		urlBuilder.pathSegment("player", context.getConfig().getProjectId())
				.queryParam("selectedElementHotspotId", elementHotspotId);

		return urlBuilder.build().encode().toString();
	}

	/**
	 * fromCurrentContextPath reads the request bound to the current thread, so these helpers must
	 * run during servlet request handling.
	 */
	protected ServletUriComponentsBuilder urlBuilder(String nodeId) {
		ServletUriComponentsBuilder urlBuilder = ServletUriComponentsBuilder.fromCurrentContextPath();
		urlBuilder.queryParam("nodeId", nodeId);
		return urlBuilder;
	}
}
