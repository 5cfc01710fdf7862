/*
 * Writes exactly one row per hotspot: the common columns, the raw COORDS_X/Y/Z values of the row,
 * and a player link. The link targets the element uuid from the config and selects the row's
 * ELEMENT_HOTSPOT_ID.
 */
package co.melnoria.plantview.local.components.hotspots.csv.export;

import co.melnoria.components.csv.CSVExportContext;
import co.melnoria.components.csv.CSVExportWriter;
import co.melnoria.components.jdbc.ibatis.ResultObjectMapUtils;

import java.util.Map;

public class ByElementUuidExpotHandler extends BaseExportHandler {

	/**
	 * Replaced on each export call; addCoords and addLocation append to it in column order.
	 */
	protected CSVRowBuilder row;

	public ByElementUuidExpotHandler(CSVExportContext<HotspotExportCSVConfig> context, CSVExportWriter writer, Map<String, String> hotspotTagMap) {
		super(context, writer, hotspotTagMap);
	}

	@Override
	public void export() {
		row = addCommonData(CSVRowBuilder.empty());
		addCoords();
		addLocation();

		writeRow(row);
	}

	private void addCoords() {
		row.append(ResultObjectMapUtils.getDouble(hotspot, "COORDS_X"));
		row.append(ResultObjectMapUtils.getDouble(hotspot, "COORDS_Y"));
		row.append(ResultObjectMapUtils.getDouble(hotspot, "COORDS_Z"));
	}

	private void addLocation() {
		row.append(playerURL(context.getConfig().getElementUuid(), ResultObjectMapUtils.getString(hotspot, "ELEMENT_HOTSPOT_ID")));
	}
}
