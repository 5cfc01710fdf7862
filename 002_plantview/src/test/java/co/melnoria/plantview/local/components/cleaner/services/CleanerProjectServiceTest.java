/*
 * Drives DefaultCleanerEngine over three cleaner task elements, deleting each one through
 * CleanerProjectService.deleteBucketElement, then checks the files on disk and the repository
 * calls. The ProjectsRepository is a JDK dynamic proxy that records the ids passed to
 * deleteBucketElement and answers a few lookups. AnalyzerProjectService, IOService and the cleaner
 * are wired with ReflectionTestUtils. A temporary folder holds the project folder site with three
 * images and one thumbnail folder.
 */
package co.melnoria.plantview.local.components.cleaner.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.melnoria.plantview.local.components.analyzer.service.AnalyzerProjectService;
import co.melnoria.plantview.local.components.cleaner.domain.CleanerTaskElement;
import co.melnoria.plantview.local.components.cleaner.engine.DefaultCleanerEngine;
import co.melnoria.plantview.local.components.io.cpano.CPanoFaceMapService;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.service.PluginService;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.projects.repository.ProjectsRepository;
import co.melnoria.tasks.TaskResult;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.domain.util.TaskElementId;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.test.util.ReflectionTestUtils;

public class CleanerProjectServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds an Images element of project p1 whose id hash is the file name and whose name is the
	 * part before the first dot, e.g. "a.jpg" gives the name "a".
	 */
	private static BucketElement element(String hash) {
		BucketElement be = new BucketElement();
		be.setId(BucketElementId.with("p1", "Images", hash));
		be.setName(hash.substring(0, hash.indexOf('.')));
		be.setExt("jpg");
		be.setMimeType("image/jpeg");
		return be;
	}

	@Test
	public void cleanerDeletesListedElementsOnly() throws Exception {
		List<BucketElementId> deleted = new ArrayList<>();
		// Every method not named in the switch returns null; args[1] of deleteBucketElement is
		// taken as the element id and recorded in call order.
		ProjectsRepository repository = (ProjectsRepository) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ProjectsRepository.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "deleteBucketElement": deleted.add((BucketElementId) args[1]); return null;
					// The bucket for p1/Images is a folder bucket of MIME type.
					case "selectBucket": Bucket b = Bucket.dummyFolder("p1", "Images"); b.setType(Bucket.Type.MIME); return b;
					case "listProjectElementNodeByBucketElementId": return Collections.emptyList();
					// Answers false, so the bucket is never reported empty.
					case "isBucketEmpty": return false;
					default: return null;
					}
				});
		AnalyzerProjectService projectService = new AnalyzerProjectService();
		ReflectionTestUtils.setField(projectService, "projectsRepository", repository);
		IOService ioService = new IOService();
		ReflectionTestUtils.setField(ioService, "pluginService", new PluginService());
		CleanerProjectService cleaner = new CleanerProjectService();
		ReflectionTestUtils.setField(cleaner, "ioService", ioService);
		ReflectionTestUtils.setField(cleaner, "projectService", projectService);
		ReflectionTestUtils.setField(cleaner, "faceMapService", new CPanoFaceMapService());

		Path root = tmp.getRoot().toPath();
		Path images = Files.createDirectories(root.resolve("site/Images"));
		// Four zero bytes each; c.jpg is never listed for deletion, so it must survive.
		for (String name : Arrays.asList("a.jpg", "b.jpg", "c.jpg")) {
			Files.write(images.resolve(name), new byte[4]);
		}
		// The thumbnail folder of a.jpg in the hidden .plantview tree, expected to be removed
		// along with a.jpg.
		Files.createDirectories(root.resolve("site/.plantview/Images/a.jpg.thumbs"));
		ProjectOwned project = new ProjectOwned();
		project.setId("p1");
		project.setFolderPath("site");

		Task task = Task.builder().partitionKey("acc").name("PRJCLEANER").project("p1", "P").startNow().build();
		List<CleanerTaskElement> elements = new ArrayList<>();
		// a.jpg is listed twice, yet the repository must record only one delete for it, as the
		// final assertion on deleted shows.
		for (String hash : Arrays.asList("a.jpg", "b.jpg", "a.jpg")) {
			CleanerTaskElement cte = new CleanerTaskElement();
			cte.setId(TaskElementId.with(task.getId(), "p1", "Images", hash));
			cte.setState(TaskElement.State.INIT);
			cte.setBucketElement(element(hash));
			elements.add(cte);
		}
		// Each element is handed to deleteBucketElement with the temp root as base folder; the
		// second callback does nothing.
		TaskResult result = new DefaultCleanerEngine().clean(task, elements,
				e -> cleaner.deleteBucketElement("acc", project, e.getBucketElement(), root, true), e -> { });

		assertFalse(result.hasError());
		assertFalse(Files.exists(images.resolve("a.jpg")));
		assertFalse(Files.exists(images.resolve("b.jpg")));
		assertFalse(Files.exists(root.resolve("site/.plantview/Images/a.jpg.thumbs")));
		assertTrue(Files.exists(images.resolve("c.jpg")));
		// The order follows the element list, a then b, with no second entry for the duplicate a.
		assertEquals(Arrays.asList(BucketElementId.with("p1", "Images", "a.jpg"), BucketElementId.with("p1", "Images", "b.jpg")), deleted);
		// Only the first two elements' states are checked; the duplicate's state is not asserted.
		assertEquals(TaskElement.State.DONE, elements.get(0).getState());
		assertEquals(TaskElement.State.DONE, elements.get(1).getState());
	}
}
