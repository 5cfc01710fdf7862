/*
 * Exercises the tolerance filter that keeps or drops neighbour candidates by comparing them with a
 * scan's surface. pvz() writes a scan at the origin that sees a plane at x = 5, using dir() for
 * ray directions. candidate() places a neighbour along a chosen ray at a chosen distance. The test
 * posts those candidates with a tolerance and expects back the indexes of the ones kept.
 */
package co.melnoria.plantview.web.viewers;

import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;

import co.melnoria.projects.data.movement.DataType;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The tolerance engine on a known surface: a wall at x = 5 m in front of a scan at the origin. */
public class PointCloudToleranceTest extends ViewerTestSupport {

	/**
	 * 36 columns over 360° and 12 rows over the 120° elevation range make every cell 10° wide and
	 * 10° high.
	 */
	static final int W = 36, H = 12;
	static final float EMIN = -60f, EMAX = 60f;

	/**
	 * 10° cells over elevations -60..60; the cells looking at the wall hold the point where their
	 * centre ray meets it, the others none; cell (row 5, column 4), around yaw 45 pitch 5, is empty.
	 */
	private static byte[] pvz() {
		// The metadata length is written as 0 and no metadata bytes follow, so the size is only
		// the 24-byte header plus 12 bytes per cell.
		ByteBuffer b = ByteBuffer.allocate(24 + W * H * 12).order(ByteOrder.LITTLE_ENDIAN);
		b.put("PVZ1".getBytes(StandardCharsets.US_ASCII)).putInt(W).putInt(H).putFloat(EMIN).putFloat(EMAX).putInt(0);
		for (int r = 0; r < H; r++) {
			for (int c = 0; c < W; c++) {
				// Ray through the cell centre: column c is centred at yaw (c + 0.5) * 10 and row r
				// at pitch 60 - (r + 0.5) * 10, so row 5, column 4 is yaw 45, pitch 5.
				double[] d = dir((c + 0.5) * 360 / W, EMAX - (r + 0.5) * (EMAX - EMIN) / H);
				// A cell sees the wall only when its ray's x component exceeds 0.5, about within
				// 60° of the +x axis; cell (5, 4) is forced empty to leave a hole among hit cells.
				boolean hit = d[0] > 0.5 && !(r == 5 && c == 4);
				// Scale factor that stretches the unit ray until its x reaches 5.
				double t = 5 / d[0];
				// A missing point is marked by NaN in x alone; y and z are still written from t.
				b.putFloat(hit ? (float) (t * d[0]) : Float.NaN).putFloat((float) (t * d[1])).putFloat((float) (t * d[2]));
			}
		}
		return b.array();
	}

	/**
	 * Unit direction for yaw and pitch in degrees: yaw turns in the x-y plane from +x toward +y,
	 * pitch lifts toward +z.
	 */
	private static double[] dir(double yaw, double pitch) {
		double a = Math.toRadians(yaw), e = Math.toRadians(pitch);
		return new double[] { Math.cos(e) * Math.cos(a), Math.cos(e) * Math.sin(a), Math.sin(e) };
	}

	/** A neighbour seen at yaw/pitch, lying where that ray is at x = wallX. */
	private static String candidate(String uuid, double yaw, double pitch, double wallX) {
		double[] d = dir(yaw, pitch);
		double t = wallX / d[0];
		return String.format(Locale.ROOT, "{\"neighbour\":{\"id\":{\"uuid\":\"%s\"},\"name\":\"%s\"},"
				+ "\"coords\":{\"x\":%f,\"y\":%f,\"z\":%f},\"axes\":{\"yaw\":%f,\"pitch\":%f}}",
				uuid, uuid, t * d[0], t * d[1], t * d[2], yaw, pitch);
	}

	@Test
	public void neighboursOffTheSurfaceAreFilteredOut() throws Exception {
		MockHttpSession session = anonymousSession();
		TestProject p = new TestProject().element("scans", "t1", "wall", "pvz", "plantview/pvz", pvz())
				.node("wall-node", null, "wall", "scans", "t1");
		// Element dimensions and a truview position at the origin, which put the scan at the
		// centre of the rays pvz() uses.
		p.data.rows(DataType.BUCKET_ELEMENT).get(0).put("dimension_width", 3600);
		p.data.rows(DataType.BUCKET_ELEMENT).get(0).put("dimension_height", 1200);
		p.data.rows(DataType.BUCKET_ELEMENT).get(0).put("truview", "{\"coords\":{\"x\":0.0,\"y\":0.0,\"z\":0.0}}");
		importProject(session, p);

		String body = "[" + String.join(",",
				// yaw 15 pitch 5 hits a point of the wall: 0.1 m behind it is kept, 2 m behind is not
				candidate("n0", 15, 5, 5.1), candidate("n1", 15, 5, 7),
				// yaw 45 pitch 5 has no point: the surface around it decides, tolerance 1 m
				candidate("n2", 45, 5, 5.5), candidate("n3", 45, 5, 7),
				// above the scan's elevation range
				candidate("n4", 10, 70, 5)) + "]";
		// The tolerance goes as a request parameter and the candidates as a JSON array body; CSRF
		// is required because this is a POST.
		MvcResult started = mvc.perform(post("/ajax/pointcloud/" + p.id + "/wall-node").param("tolerance", "100")
				.contentType(MediaType.APPLICATION_JSON).content(body).session(session).with(csrf()))
				.andExpect(request().asyncStarted()).andReturn();
		String json = mvc.perform(asyncDispatch(started)).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString();
		// Only index 0 (0.1 m behind a real point) and index 2 (0.5 m behind the surface around
		// the hole) stay. Indexes 1 and 3 lie 2 m behind, and index 4 looks at pitch 70, outside
		// -60..60. The raw JSON is the failure message.
		assertEquals(json, "[0,2]", new ObjectMapper().readTree(json).path("response").toString());
	}
}
