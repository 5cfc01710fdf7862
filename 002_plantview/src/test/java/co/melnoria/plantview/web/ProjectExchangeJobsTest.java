/*
 * Builds .proj packages with the application's own PackageService and drives the exchange
 * endpoints with an anonymous session. An import shows up in the list as imported. A project
 * without a folder exports the error file, and once a folder is set it exports a real package. The
 * exported bytes read back into the rows that went in. Re-imports, corrupted packages and another
 * project's package are refused, while replace and merge into the project succeed. The project is
 * then removed with its folder and returns from its export. The static helpers are shared with
 * ProjectServerJobsTest.
 */
package co.melnoria.plantview.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import co.melnoria.components.web.util.ResponseEntityError;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exchange.PackageService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.projects.data.movement.DataSet;
import co.melnoria.projects.data.movement.DataType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.ResultMatcher;

/**
 * Export and import of a .proj package, the local list, changing the folder and removing the local copy,
 * for the anonymous sign-in.
 */
public class ProjectExchangeJobsTest extends WebAppTestSupport {

	@Autowired
	private PackageService packageService;

	/** A package as the app builds it, holding a project row and one tag. */
	static byte[] projectPackage(PackageService packageService, String projectId, String name, String folderPath, String ownerId)
			throws Exception {
		// The set carries the project id. The PROJECT entry is one row whose map keys are column
		// names, and PROJECT_TAG holds one tag row with the fixed id t1.
		DataSet set = new DataSet();
		set.setProjectId(projectId);
		Map<String, Object> project = new LinkedHashMap<>();
		project.put("name", name);
		project.put("folder", folderPath);
		project.put("folder_path", folderPath);
		project.put("owner_id", ownerId);
		project.put("create_date", System.currentTimeMillis());
		// The four boolean columns are given explicitly as false, so the row is complete rather
		// than leaving these columns out.
		for (String flag : new String[] { "description_auto_open", "backup_auto", "backup_auto_keep_data", "scan_link" }) {
			project.put(flag, false);
		}
		set.put(DataType.PROJECT, Collections.singletonList(project));
		Map<String, Object> tag = new LinkedHashMap<>();
		tag.put("tag_id", "t1");
		tag.put("name", "tag of " + name);
		set.put(DataType.PROJECT_TAG, Collections.singletonList(tag));
		// write() serializes the set; buildPackage wraps those bytes with the project id into the
		// package bytes that the upload sends.
		return packageService.buildPackage(projectId, set.write());
	}

	static JsonNode json(MvcResult result) throws Exception {
		return new ObjectMapper().readTree(result.getResponse().getContentAsByteArray());
	}

	static ResultMatcher code(int code) {
		// Parses the response body as JSON and compares its code field with the expected one,
		// using the whole JSON as the failure message so a mismatch shows the answer.
		return r -> assertEquals(json(r).toString(), code, json(r).path("code").asInt());
	}

	private ResultActions importPackage(MockHttpSession session, String url, byte[] data, String importType) throws Exception {
		// The multipart part is named data and its file name ends in .proj, with a null content
		// type. importType takes ImportType names such as REPLACE or INSERT_UPDATE. The HTTP
		// status is always asserted as 200, because success or refusal shows only in the JSON
		// code.
		return mvc.perform(fileUpload(url).file(new MockMultipartFile("data", "p.proj", null, data)).param("importType", importType)
				.session(session).with(csrf())).andExpect(status().isOk());
	}

	private ProjectMerged listed(MockHttpSession session, String projectId) throws Exception {
		// The list is taken from the view's projectsMerged model attribute rather than from
		// rendered HTML. The method returns null when the id is not listed, which the removal
		// check relies on.
		ProjectService.ProjectMergedResponse projects = (ProjectService.ProjectMergedResponse) mvc.perform(get("/projects/list_owned").session(session))
				.andExpect(status().isOk()).andReturn().getModelAndView().getModel().get("projectsMerged");
		return projects.getProjects().stream().filter(p -> p.getId().equals(projectId)).findFirst().orElse(null);
	}

	@Test
	public void importedPackageIsListedExportedReimportedAndRemoved() throws Exception {
		MockHttpSession session = anonymousSession();
		// A random UUID as project id, with its first eight characters in the folder name, keeps
		// each run apart from rows and folders left by earlier runs.
		String id = UUID.randomUUID().toString();
		String folder = "c7-" + id.substring(0, 8);
		byte[] pkg = projectPackage(packageService, id, "C7 " + id, folder, "cmp-x");

		importPackage(session, "/projects/exchange", pkg, "REPLACE").andExpect(code(0));
		ProjectMerged merged = listed(session, id);
		assertTrue(merged.isImported());
		mvc.perform(get("/ajax/controller/projects/detail_owned/" + id).session(session)).andExpect(code(0));
		mvc.perform(get("/ajax/controller/projects/boot-filter-adapter/" + id).session(session)).andExpect(status().isOk());
		assertFalse("no folder yet: nothing to export", merged.canExport());
		// Without a folder, the export answers with an attachment named
		// ResponseEntityError.FILE_NAME instead of a package.
		mvc.perform(get("/projects/exchange/" + id).session(session)).andExpect(header().string("Content-Disposition",
				"attachment;filename=" + ResponseEntityError.FILE_NAME));

		// give it a folder, then it may be exported
		Path base = Files.createTempDirectory(ROOT, "c6");
		// changepath takes a base folder and creates the project folder under it, named by the
		// package's folder value, as the next assertion checks.
		mvc.perform(post("/ajax/controller/projects/changepath").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"projectId\":\"" + id + "\",\"path\":\"" + base + "\"}")).andExpect(code(0));
		assertTrue(Files.isDirectory(base.resolve(folder)));
		assertTrue(listed(session, id).canExport());
		// the project's own folder chosen, written with a trailing backslash: the base folder is kept
		mvc.perform(post("/ajax/controller/projects/changepath").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"projectId\":\"" + id + "\",\"path\":\"" + base.resolve(folder) + "\\\\\"}")).andExpect(code(0));
		// In the source, \\\\ becomes \\ inside the JSON, which decodes to one backslash at the
		// end of the path. Choosing the project folder itself this way must not create a nested
		// folder with the same name.
		assertFalse(Files.exists(base.resolve(folder).resolve(folder)));

		// Once a folder exists, the export succeeds and names the attachment after the folder plus
		// .proj.
		byte[] exported = mvc.perform(get("/projects/exchange/" + id).session(session)).andExpect(status().isOk())
				.andExpect(header().string("Content-Disposition", "attachment;filename=" + folder + ".proj")).andReturn()
				.getResponse().getContentAsByteArray();
		// extractPackage unwraps the exported bytes into the buffer that DataSet.read parses. The
		// id, the project name and the tag name are then compared with what projectPackage put in.
		DataSet set = DataSet.read(packageService.extractPackage("anonymous", "x.proj", exported).getBuffer());
		assertEquals(id, set.getProjectId());
		assertEquals("C7 " + id, set.rows(DataType.PROJECT).get(0).get("name"));
		assertEquals("tag of C7 " + id, set.rows(DataType.PROJECT_TAG).get(0).get("name"));

		// a new import of a project already here is refused; a corrupted package too
		importPackage(session, "/projects/exchange", exported, "REPLACE").andExpect(code(12));
		// XOR with 1 flips the lowest bit of the last byte, and the same XOR two lines down undoes
		// it. Between them, even an import into the project's own URL must fail with the same
		// code, 12, as a re-import.
		exported[exported.length - 1] ^= 1;
		importPackage(session, "/projects/exchange/" + id, exported, "REPLACE").andExpect(code(12));
		exported[exported.length - 1] ^= 1;
		// into the existing project, replace and merge
		importPackage(session, "/projects/exchange/" + id, exported, "REPLACE").andExpect(code(0));
		// After the replace, an INSERT_UPDATE of the same package into the existing project also
		// answers code 0.
		importPackage(session, "/projects/exchange/" + id, exported, "INSERT_UPDATE").andExpect(code(0));
		// a package of another project is refused
		importPackage(session, "/projects/exchange/" + id, projectPackage(packageService, UUID.randomUUID().toString(), "other", "o", "cmp-x"),
				"REPLACE").andExpect(code(12));

		// remove the local copy with its folder
		mvc.perform(delete("/ajax/controller/projects").session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON)
				.content("{\"projectId\":\"" + id + "\",\"deletePath\":true}")).andExpect(code(0));
		// Removing the project with deletePath true drops it from the list entirely, so listed
		// returns null.
		assertEquals(null, listed(session, id));
		// the removed project comes back from its export
		importPackage(session, "/projects/exchange", exported, "REPLACE").andExpect(code(0));
	}
}
