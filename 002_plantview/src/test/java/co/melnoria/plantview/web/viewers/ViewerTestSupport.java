/*
 * Base class for the viewer tests. It builds a project's data set and files in memory with
 * TestProject, then importProject uploads it the way a user does, binds its folder and lists
 * projects so later requests find it. TestProject methods chain: element() adds bucket rows and
 * writes files under the project folder, node() adds project elements, and add()/row() are the
 * general way to add rows. Tests can edit data rows after building but must do so before
 * importProject, which serialises the data set.
 */
package co.melnoria.plantview.web.viewers;

import co.melnoria.plantview.local.components.domain.MockIdentity;
import co.melnoria.plantview.local.components.exchange.PackageService;
import co.melnoria.plantview.local.components.service.ProjectPathService;
import co.melnoria.plantview.web.WebAppTestSupport;
import co.melnoria.projects.data.movement.DataSet;
import co.melnoria.projects.data.movement.DataType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import static org.hamcrest.CoreMatchers.containsString;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/**
 * A project of the anonymous user, imported as a package file the way a user does (POST
 * /projects/exchange), given a local path with ProjectPathService and listed once so that the
 * project cache holds it. Its files lie under a temp folder.
 */
public abstract class ViewerTestSupport extends WebAppTestSupport {

	/**
	 * The mock identity's account id, passed as the owner key when the project's local path is
	 * set.
	 */
	protected static final String PK = MockIdentity.ACCOUNT_ID;

	@Autowired
	private PackageService packageService;
	@Autowired
	private ProjectPathService projectPathService;

	/** A new project id, its data set (project row filled) and the folder its files go in. */
	protected static class TestProject {
		/**
		 * A random id per instance keeps projects from different tests apart in the shared
		 * application.
		 */
		public final String id = UUID.randomUUID().toString();
		public final DataSet data = new DataSet();
		public final Path base;
		public final Path folder;

		TestProject() throws Exception {
			// base is the path given to ProjectPathService; the project row's folder and
			// folder_path are "site", which matches the subfolder created here.
			base = Files.createTempDirectory("viewers");
			folder = Files.createDirectories(base.resolve("site"));
			data.setProjectId(id);
			add(DataType.PROJECT, row("id", id, "name", "Viewer " + id, "folder", "site", "folder_path", "site",
					"owner_id", "", "creator_id", "", "create_date", System.currentTimeMillis(), "description_auto_open", false, "backup_auto", false,
					"backup_auto_keep_data", false, "scan_link", false));
		}

		/**
		 * Copies the current rows of the type into a new list, appends the row and stores that
		 * list back, so earlier rows are kept. Returns this for chaining.
		 */
		public TestProject add(DataType type, Map<String, Object> row) {
			List<Map<String, Object>> rows = new ArrayList<>(data.rows(type));
			rows.add(row);
			data.put(type, rows);
			return this;
		}

		/**
		 * An element of bucket bucketHash (its folder is named as the bucket, as the analyzer lays it
		 * out); the file, if given, is written there.
		 */
		public TestProject element(String bucketHash, String hash, String name, String ext, String mimeType,
				byte[] content) throws Exception {
			// A bucket row is added only the first time its hash appears, so several elements can
			// share one bucket without duplicate rows.
			if (data.rows(DataType.BUCKET).stream().noneMatch(b -> bucketHash.equals(b.get("hash")))) {
				add(DataType.BUCKET, row("hash", bucketHash, "folder", bucketHash, "type", "MIME"));
			}
			// size is 0 when no content is given; checksum is "c-" plus the element hash.
			add(DataType.BUCKET_ELEMENT, row("bucket_hash", bucketHash, "hash", hash, "name", name, "ext", ext,
					"mime_type", mimeType, "size", content == null ? 0 : content.length, "checksum", "c-" + hash,
					"exif", "{}"));
			if (content != null) {
				Path dir = Files.createDirectories(folder.resolve(bucketHash));
				// The file name is name.ext, or name alone when ext is null: element("img", "z1",
				// "plan", "jpg", ...) writes site/img/plan.jpg.
				Files.write(dir.resolve(ext == null ? name : name + "." + ext), content);
			}
			return this;
		}

		/**
		 * A project element (tree node) pointing at a bucket element; parentUuid null makes it a
		 * root.
		 */
		public TestProject node(String uuid, String parentUuid, String name, String bucketHash, String hash) {
			return add(DataType.PROJECT_ELEMENT, row("uuid", uuid, "parent_uuid", parentUuid, "name", name,
					"bucket_hash", bucketHash, "bucket_element_hash", hash));
		}
	}

	/**
	 * Arguments alternate key and value in insertion order. Keys must be Strings, and an odd count
	 * fails on kv[i + 1].
	 */
	protected static Map<String, Object> row(Object... kv) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			row.put((String) kv[i], kv[i + 1]);
		}
		return row;
	}

	/**
	 * Arrays.asList returns a fixed-size list backed by the arguments.
	 */
	protected static List<Object> list(Object... values) {
		return Arrays.asList(values);
	}

	/** Imports the project for the session's user, sets its path and lists the projects. */
	protected void importProject(MockHttpSession session, TestProject project) throws Exception {
		// The package is built from the serialised data set, so row changes made after this call
		// are not imported.
		byte[] file = packageService.buildPackage(project.id, project.data.write());
		// Uploaded as multipart part data named site.proj; the body must report code 0.
		mvc.perform(fileUpload("/projects/exchange").file(new MockMultipartFile("data", "site.proj", null, file))
				.session(session).with(csrf())).andExpect(status().isOk()).andExpect(content().string(containsString("\"code\":0")));
		// The local path is set after the import, which has to exist first.
		projectPathService.setupProjectPath(PK, project.id, project.base.toString());
		// Listing owned projects loads the imported project into the project cache that the viewer
		// endpoints read.
		mvc.perform(get("/projects/list_owned").session(session)).andExpect(status().isOk());
	}
}
