/*
 * Lets every row through unchanged while turning the PROJECT row it meets into a Project object,
 * so a caller can learn which project a data set holds once the import has read it. The row is
 * copied before its date and decimal columns are converted, so the converted values never reach
 * the import. getProject stays empty until a PROJECT row has passed through filter; if several
 * pass, the last one wins.
 */
package co.melnoria.projects.data.movement.services;

import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.data.movement.ImportFilter;
import co.melnoria.projects.data.movement.TableLayout;
import co.melnoria.projects.domain.Location;
import co.melnoria.projects.domain.Project;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Keeps every row and records the project row it sees.
 */
public class DumpProjectImportFilter implements ImportFilter {

	/**
	 * Null until filter has seen a PROJECT row; each new instance from newFilter starts empty.
	 */
	private Project project;

	public static DumpProjectImportFilter newFilter() {
		return new DumpProjectImportFilter();
	}

	@Override
	public boolean filter(DataType dataType, Map<String, Object> row) {
		if (dataType == DataType.PROJECT) {
			project = toProject(row);
		}
		return true;
	}

	public Optional<Project> getProject() {
		return Optional.ofNullable(project);
	}

	private static Project toProject(Map<String, Object> row) {
		// Works on a copy because filter returns true and the original row goes on to the import
		// unmodified.
		Map<String, Object> v = new HashMap<>(row);
		for (String date : new String[] { "create_date", "checkin_date" }) {
			// The converted values are cast to Date below, so convert must return a Date or null
			// for these columns.
			v.put(date, TableLayout.convert('T', v.get(date)));
		}
		for (String decimal : new String[] { "location_lat", "location_lng", "location_alt" }) {
			// These results are cast to Double when the location is built.
			v.put(decimal, TableLayout.convert('D', v.get(decimal)));
		}
		Project p = new Project();
		p.setName((String) v.get("name"));
		p.setDescription((String) v.get("description"));
		// Boolean.TRUE.equals turns a null, missing or non-Boolean value into false; the same
		// holds for the three backup and scan flags below.
		p.setDescriptionAutoOpen(Boolean.TRUE.equals(v.get("description_auto_open")));
		p.setFolder((String) v.get("folder"));
		p.setFolderPath((String) v.get("folder_path"));
		p.setOwnerId((String) v.get("owner_id"));
		p.setCreatorId((String) v.get("creator_id"));
		p.setCreateDate((Date) v.get("create_date"));
		p.setCheckinDate((Date) v.get("checkin_date"));
		p.setCheckinAccountId((String) v.get("checkin_account_id"));
		p.setCheckinMessage((String) v.get("checkin_message"));
		p.setOriginId((String) v.get("origin_id"));
		// A location is built only when lat or lng is present; alt alone is dropped, e.g. lat
		// null, lng null, alt 12.0 leaves the project without a location.
		if (v.get("location_lat") != null || v.get("location_lng") != null) {
			Location location = new Location();
			location.setLat((Double) v.get("location_lat"));
			location.setLng((Double) v.get("location_lng"));
			location.setAlt((Double) v.get("location_alt"));
			p.setLocation(location);
		}
		p.setBackupAuto(Boolean.TRUE.equals(v.get("backup_auto")));
		p.setBackupAutoKeepData(Boolean.TRUE.equals(v.get("backup_auto_keep_data")));
		p.setScanLink(Boolean.TRUE.equals(v.get("scan_link")));
		return p;
	}
}
