package co.melnoria.plantview.web.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import co.melnoria.plantview.local.components.e57pvz.io.ExternalE57PvzHandler;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.tasks.domain.Task;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class E57PvzJobTest extends TaskJobsSupport {

	/** A one-scan E57 file: header and XML section in 1024-byte pages (CRC left at zero). */
	static byte[] e57File(String scanName) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><e57Root type=\"Structure\"><data3D type=\"Vector\">");
		xml.append("<vectorChild type=\"Structure\"><name type=\"String\"><![CDATA[").append(scanName).append("]]></name></vectorChild>");
		xml.append("</data3D></e57Root>");
		byte[] x = xml.toString().getBytes(StandardCharsets.UTF_8);
		ByteBuffer header = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		header.put("ASTM-E57".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0).putLong(0).putLong(48).putLong(x.length).putLong(1024);
		ByteArrayOutputStream logical = new ByteArrayOutputStream();
		logical.write(header.array(), 0, 48);
		logical.write(x, 0, x.length);
		byte[] l = logical.toByteArray();
		ByteArrayOutputStream physical = new ByteArrayOutputStream();
		for (int i = 0; i < l.length; i += 1020) {
			byte[] page = new byte[1024];
			System.arraycopy(l, i, page, 0, Math.min(1020, l.length - i));
			physical.write(page, 0, 1024);
		}
		return physical.toByteArray();
	}

	@Test
	public void withoutScanModuleTheCompressorIsRefused() throws Exception {
		mvc.perform(post("/e57pvz-compressor/any").session(anonymousSession()).with(csrf()))
				.andExpect(redirectedUrl("/errors/errorAccessDenied"));
	}

	@Test
	public void compressorTurnsTheAnalysedE57ScansIntoPvz() throws Exception {
		writerSession(UserPrincipal.ROLE_SCAN_MODULE);
		Path root = Files.createTempDirectory("g4");
		String projectId = createProject(root);
		Path scans = Files.createDirectories(root.resolve(projectId).resolve("scans"));
		Files.write(scans.resolve("alpha.e57"), e57File("Scan A"));
		Path compressor = root.resolve("compress.sh");
		Files.write(compressor, "#!/bin/sh\nprintf PVZ1 > \"$3\"\n".getBytes(StandardCharsets.UTF_8));
		compressor.toFile().setExecutable(true);
		System.setProperty(ExternalE57PvzHandler.COMPRESSOR_PATH, compressor.toString());
		assertEquals(Task.State.DONE, awaitEnd(startTask("analyzer", projectId)).getState());

		String taskId = startTask("e57pvz-compressor", projectId);
		assertEquals(Task.State.DONE, awaitEnd(taskId).getState());
		assertArrayEquals("PVZ1".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(scans.resolve("alpha.pvz")));
		mvc.perform(get("/e57pvz-compressor/" + projectId + "/" + taskId).session(session)).andExpect(view().name("e57pvz_compressor_console"));
	}
}
