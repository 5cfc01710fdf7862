/*
 * A Jackson bean that serializes itself through its getters and setters. write gzips its JSON
 * form, and read reverses this and rejects buffers that are empty, too new or missing fields. Rows
 * are stored under the DataType constant's name, so rows and put are the typed access, while
 * getData exposes the raw map that Jackson binds.
 */
package co.melnoria.projects.data.movement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A project's metadata as moved between the local database, the central server and package
 * files: gzip-compressed JSON {"version":1,"projectId":..,"data":{"TYPE":[{column:value}]}}.
 * Types the reader does not know are ignored.
 */
public class DataSet {

	public static final int VERSION = 1;

	/**
	 * One mapper is shared by all instances. Extra top-level JSON properties are ignored. Entries
	 * under data whose names match no DataType are still read into the map, but rows never asks
	 * for them.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * Starts at the current version for new sets; reading overwrites it with the value in the
	 * file.
	 */
	private int version = VERSION;
	private String projectId;
	/**
	 * Insertion order is kept, so the JSON lists the types in the order put was called.
	 */
	private Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public Map<String, List<Map<String, Object>>> getData() {
		return data;
	}

	public void setData(Map<String, List<Map<String, Object>>> data) {
		this.data = data;
	}

	/**
	 * A type absent from the set gives an empty, unmodifiable list, never null.
	 */
	public List<Map<String, Object>> rows(DataType type) {
		List<Map<String, Object>> rows = data.get(type.name());
		return rows == null ? Collections.emptyList() : rows;
	}

	/**
	 * Stores a copy of the list, so later changes to the caller's list are not seen. A second put
	 * for the same type replaces the first.
	 */
	public void put(DataType type, List<Map<String, Object>> rows) {
		data.put(type.name(), new ArrayList<>(rows));
	}

	/**
	 * The gzip stream is closed before toByteArray so its trailer is flushed; reading the bytes
	 * inside the try block would give a truncated stream.
	 */
	public byte[] write() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			MAPPER.writeValue(gz, this);
		}
		return bos.toByteArray();
	}

	public static DataSet read(byte[] buffer) throws IOException {
		if (buffer == null || buffer.length == 0) {
			throw new IOException("Empty data set");
		}
		try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(buffer))) {
			DataSet set = MAPPER.readValue(gz, DataSet.class);
			// Only a newer version is refused. For example, version 2 fails while 0 or 1 pass.
			if (set.version > VERSION) {
				throw new IOException("Unsupported data set version " + set.version);
			}
			// An explicit null for data is rejected along with a missing project id, so callers
			// can rely on both being set.
			if (set.projectId == null || set.data == null) {
				throw new IOException("Data set without project id");
			}
			return set;
		}
	}
}
