package co.melnoria.projects.data.movement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The project tables a data set carries. Each type names its table, the column holding the
 * project id, its change-log ("trigger") table, its key columns and its data columns with their
 * value kinds. Column specs are "name:K" with K = S string, I int, L long, D double, B boolean,
 * T timestamp. Only these names ever reach SQL as identifiers.
 */
public enum DataType {
	PROJECT("projects", "id", null, "",
			"name:S,description:S,description_auto_open:B,folder:S,folder_path:S,owner_id:S,creator_id:S,"
					+ "create_date:T,checkin_date:T,checkin_account_id:S,checkin_message:S,origin_id:S,"
					+ "location_lat:D,location_lng:D,location_alt:D,backup_auto:B,backup_auto_keep_data:B,scan_link:B"),
	PROJECT_TAG("projects_tags", "tag_id:S", "name:S"),
	BUCKET("buckets", "hash:S", "folder:S,type:S"),
	BUCKET_ELEMENT("buckets_elements", "bucket_hash:S,hash:S",
			"name:S,ext:S,mime_type:S,size:L,checksum:S,thumbnail:B,thumbnail_checksum:S,tiles:B,tiles_checksum:S,"
					+ "dimension_width:I,dimension_height:I,exif:S,cubic:S,truview:S,custom:S,pages:I,merge:B,"
					+ "target_bucket_hash:S,target_hash:S,parent_uuid:S,element_key:S,element_value:S,message:S"),
	BUCKET_ELEMENT_TAG("buckets_elements_tags", "bucket_hash:S,bucket_element_hash:S,tag_id:S", ""),
	BUCKET_ELEMENT_EXCLUSION("buckets_elements_exclusions", "bucket_hash:S,bucket_element_hash:S,exclusion_id:S", ""),
	PROJECT_ELEMENT("projects_elements", "uuid:S",
			"parent_uuid:S,name:S,type:S,bucket_hash:S,bucket_element_hash:S,location_lat:D,location_lng:D,"
					+ "coords_x:D,coords_y:D,coords_z:D,axis_degree:I,axis_point1_x:D,axis_point1_y:D,axis_point1_lat:D,"
					+ "axis_point1_lng:D,axis_point2_x:D,axis_point2_y:D,axis_point2_lat:D,axis_point2_lng:D,"
					+ "marker_arrow:B,marker_degree:I,marker_degree_orig:I,north_offset_degree:D,"
					+ "north_offset_degree_orig:D,merge:B"),
	PROJECT_ELEMENT_3D_SHOWN("projects_elements_3d_shown", "uuid:S", "shown:B"),
	PROJECT_ELEMENT_3D_POSITION("projects_elements_3d_position", "uuid:S", "x:D,y:D,z:D,yaw:D,pitch:D,roll:D"),
	PROJECT_ELEMENT_3D_LINKED_POSITION("projects_elements_3d_linked_position", "uuid:S,linked_uuid:S", "x:D,y:D,z:D"),
	PROJECT_HOTSPOT("projects_hotspots", "hotspot_id:S",
			"title:S,notes:S,creation_date:T,creation_type:S,update_date:T,update_type:S"),
	PROJECT_HOTSPOT_COORDS("projects_hotspots_coords", "hotspot_id:S,coords_id:S", "x:D,y:D,z:D"),
	PROJECT_HOTSPOT_TAG("projects_hotspots_tags", "hotspot_id:S,tag_id:S", ""),
	PROJECT_HOTSPOT_LINK("projects_hotspots_links", "hotspot_id:S,bucket_hash:S,bucket_element_hash:S", ""),
	PROJECT_HOTSPOT_EXCLUSION("projects_hotspots_exclusions", "hotspot_id:S,exclusion_id:S", ""),
	PROJECT_ELEMENT_HOTSPOT("projects_elements_hotspots", "element_uuid:S,element_hotspot_id:S",
			"hotspot_id:S,position_yaw:D,position_pitch:D,coords_x:D,coords_y:D,coords_z:D,notes:S,"
					+ "creation_date:T,creation_type:S,update_date:T,update_type:S");

	/** A column name with a value, as passed to the repository. */
	public static class ColumnValue {
		private final String name;
		private final Object value;

		public ColumnValue(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}
	}

	private final String table;
	private final String projectColumn;
	private final String triggerTable;
	private final Map<String, Character> keys;
	private final Map<String, Character> columns;

	DataType(String table, String keys, String columns) {
		this(table, "project_id", "trg_" + table, keys, columns);
	}

	DataType(String table, String projectColumn, String triggerTable, String keys, String columns) {
		this.table = table;
		this.projectColumn = projectColumn;
		this.triggerTable = triggerTable;
		this.keys = parse(keys);
		this.columns = parse(columns);
	}

	private static Map<String, Character> parse(String spec) {
		Map<String, Character> map = new LinkedHashMap<>();
		for (String c : spec.split(",")) {
			if (!c.isEmpty()) {
				String[] p = c.split(":");
				map.put(p[0], p[1].charAt(0));
			}
		}
		return Collections.unmodifiableMap(map);
	}

	public String getTable() {
		return table;
	}

	public String getProjectColumn() {
		return projectColumn;
	}

	/** The change-log table; null for PROJECT, which has none. */
	public String getTriggerTable() {
		return triggerTable;
	}

	public List<String> getKeyColumns() {
		return new ArrayList<>(keys.keySet());
	}

	public List<String> getDataColumns() {
		return new ArrayList<>(columns.keySet());
	}

	public List<String> getAllColumns() {
		List<String> all = getKeyColumns();
		all.addAll(columns.keySet());
		return all;
	}

	public boolean hasTrigger() {
		return triggerTable != null;
	}

	public static List<DataType> all() {
		return Arrays.asList(values());
	}

	/** Row values as stored in a data set: dates as epoch milliseconds, large objects as text. */
	public Map<String, Object> toDataSet(Map<String, Object> dbRow) {
		Map<String, Object> lookup = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		lookup.putAll(dbRow);
		Map<String, Object> row = new LinkedHashMap<>();
		for (String c : getAllColumns()) {
			Object v = lookup.get(c);
			if (v instanceof Date) {
				v = ((Date) v).getTime();
			} else if (v instanceof java.sql.Clob) {
				java.sql.Clob clob = (java.sql.Clob) v;
				try {
					v = clob.getSubString(1, (int) clob.length());
				} catch (java.sql.SQLException e) {
					throw new IllegalStateException(e);
				}
			}
			if (v != null) {
				row.put(c, v);
			}
		}
		return row;
	}

	public List<ColumnValue> keyValues(Map<String, Object> row) {
		return values(keys, row);
	}

	public List<ColumnValue> dataValues(Map<String, Object> row) {
		return values(columns, row);
	}

	private static List<ColumnValue> values(Map<String, Character> spec, Map<String, Object> row) {
		List<ColumnValue> list = new ArrayList<>(spec.size());
		spec.forEach((c, k) -> list.add(new ColumnValue(c, convert(k, row.get(c)))));
		return list;
	}

	private static Object convert(char kind, Object v) {
		if (v == null) {
			return null;
		}
		switch (kind) {
		case 'I':
			return ((Number) v).intValue();
		case 'L':
			return ((Number) v).longValue();
		case 'D':
			return ((Number) v).doubleValue();
		case 'B':
			return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
		case 'T':
			return v instanceof Date ? v : new Date(((Number) v).longValue());
		default:
			return v.toString();
		}
	}
}
