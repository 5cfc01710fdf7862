/*
 * Checks the point-cloud endpoint against a small synthetic scan whose grid points encode their
 * own row and column. pvz() builds the scan file, importProject stores it as element s1 with a
 * project node pointing at it, and read() drives each request through Spring's async start and
 * dispatch before parsing the JSON body. The test reads the header, then looks points up by cell,
 * by yaw/pitch, by bucket path and by node uuid, and finally asks for a cell past the grid.
 */
package co.melnoria.plantview.web.viewers;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import co.melnoria.projects.data.movement.DataType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Point-cloud measurements on a scan: header, point at a grid cell or at yaw/pitch. */
public class PointCloudTest extends ViewerTestSupport {

	/**
	 * Grid width in columns and height in rows; the test asserts the header reports W, and the
	 * out-of-grid request uses x = W.
	 */
	static final int W = 8, H = 4;

	/** A .pvz grid as PStreamer documents it: cell (r, c) holds point (10 r + c, r, c). */
	private static byte[] pvz() {
		// An empty JSON object as metadata, so the metadata block is two bytes long.
		byte[] meta = "{}".getBytes(StandardCharsets.UTF_8);
		// Capacity is 24 header bytes (magic, width, height, two floats and the metadata length,
		// four bytes each), then the metadata, then three 4-byte floats per cell.
		ByteBuffer b = ByteBuffer.allocate(24 + meta.length + W * H * 12).order(ByteOrder.LITTLE_ENDIAN);
		b.put("PVZ1".getBytes(StandardCharsets.US_ASCII)).putInt(W).putInt(H).putFloat(-90f).putFloat(90f)
				.putInt(meta.length).put(meta);
		for (int r = 0; r < H; r++) {
			for (int c = 0; c < W; c++) {
				// The x float is 10 r + c, so reading it back identifies the cell: 31 means row 3,
				// column 1.
				b.putFloat(10 * r + c).putFloat(r).putFloat(c);
			}
		}
		return b.array();
	}

	/**
	 * The controller answers asynchronously, so the first perform only checks that async
	 * processing began and the second dispatches the result, expecting HTTP 200 and returning the
	 * parsed body.
	 */
	private JsonNode read(MockHttpSession session, String url) throws Exception {
		MvcResult started = mvc.perform(get(url).session(session)).andExpect(request().asyncStarted()).andReturn();
		return new ObjectMapper().readTree(mvc.perform(asyncDispatch(started)).andExpect(status().isOk()).andReturn()
				.getResponse().getContentAsString());
	}

	@Test
	public void aScanAnswersItsHeaderAndThePointsAtCellsAndAngles() throws Exception {
		MockHttpSession session = anonymousSession();
		TestProject p = new TestProject().element("scans", "s1", "scan1", "pvz", "plantview/pvz", pvz())
				.node("scan-node", null, "scan1", "scans", "s1");
		// The stored dimensions (16 x 8) differ from the grid (8 x 4); the width assertion below
		// expects 8, so the header must come from the file and not from these columns.
		p.data.rows(DataType.BUCKET_ELEMENT).get(0).put("dimension_width", 16);
		p.data.rows(DataType.BUCKET_ELEMENT).get(0).put("dimension_height", 8);
		importProject(session, p);
		String base = "/ajax/pointcloud/" + p.id + "/scans/s1";

		JsonNode header = read(session, base);
		assertEquals(0, header.path("code").asInt());
		assertEquals(W, header.path("response").path("width").asInt());
		// x is the column and y the row: x=1, y=3 gives 10 * 3 + 1 = 31.
		assertEquals(31f, read(session, base + "?x=1&y=3").path("response").path("cartesianX").floatValue(), 0f);
		// 23 is row 2, column 3. With 8 columns of 45° from yaw 0, yaw 150 falls in column 3; with
		// 4 rows of 45° counted down from elevation 90, pitch -10 falls in row 2.
		assertEquals(23f, read(session, base + "?yaw=150&pitch=-10").path("response").path("cartesianX").floatValue(), 0f);
		// The same lookups through the project node scan-node must resolve to element s1 and give
		// the same points.
		assertEquals(31f, read(session, "/ajax/pointcloud/" + p.id + "/scan-node?x=1&y=3").path("response")
				.path("cartesianX").floatValue(), 0f);
		assertEquals(23f, read(session, "/ajax/pointcloud/" + p.id + "/scan-node?yaw=150&pitch=-10").path("response")
				.path("cartesianX").floatValue(), 0f);
		// a cell outside the grid is a client error in the body
		JsonNode outside = read(session, base + "?x=" + W + "&y=0");
		// read() has already required HTTP 200, so the error is carried only by status and code
		// fields inside the JSON.
		assertEquals(400, outside.path("status").asInt());
		assertEquals(8, outside.path("code").asInt());
	}
}
