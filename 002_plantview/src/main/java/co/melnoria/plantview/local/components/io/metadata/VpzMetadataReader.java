/*
 * Parses the metadata JSON with one shared Jackson mapper and reads fields leniently. A missing,
 * wrong-typed or out-of-range value gives an empty Optional, while text that is not valid JSON
 * throws IOException.
 */
package co.melnoria.plantview.local.components.io.metadata;

import java.io.IOException;
import java.util.Optional;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Values of the metadata JSON of a .vpz scan: {"columns": 8000, "elevationRange": [-60.0, 90.0]} (degrees; the range is answered in radians).
 */
public final class VpzMetadataReader {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private VpzMetadataReader() {}

	public static Optional<Integer> readColumns(String metaJson) throws IOException {
		JsonNode columns = parse(metaJson).path("columns");
		// path gives a missing node rather than null, so an absent key is simply not convertible.
		// A count of 0 or below is rejected.
		return columns.canConvertToInt() && columns.asInt() > 0 ? Optional.of(columns.asInt()) : Optional.empty();
	}

	public static Optional<float[]> readElevationRange(String metaJson) throws IOException {
		JsonNode range = parse(metaJson).path("elevationRange");
		// Exactly two numeric entries are required; anything else gives empty.
		if (!range.isArray() || range.size() != 2 || !range.get(0).isNumber() || !range.get(1).isNumber()) {
			return Optional.empty();
		}
		// Example: [-60.0, 90.0] becomes about [-1.0472, 1.5708] radians, narrowed to float.
		return Optional.of(new float[] { (float) Math.toRadians(range.get(0).asDouble()), (float) Math.toRadians(range.get(1).asDouble()) });
	}

	private static JsonNode parse(String metaJson) throws IOException {
		// Null or blank text becomes an empty object, so both readers answer empty instead of
		// failing.
		if (metaJson == null || metaJson.trim().isEmpty()) {
			return MAPPER.createObjectNode();
		}
		return MAPPER.readTree(metaJson);
	}
}
