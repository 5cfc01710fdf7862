/*
 * Runs RecapConverterEngine end to end without a Spring context. Each `convert` call builds a
 * fresh in-memory HSQLDB from the migration scripts and opens an autocommit MyBatis session over
 * it. It puts the task and element services on top, sets every engine field by reflection and then
 * executes one RECAPCONV task. The ReCap program is found through a registry file named by a
 * system property, and the decap executable is looked up in that program's folder. Each test
 * writes the registry first and then converts. Afterwards it reads the per-scene task element
 * states and the task's own state back from the database.
 */
package co.melnoria.plantview.local.components.recapconverter.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.melnoria.plantview.local.components.io.autodesk.RecapWindowRegistry;
import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.plantview.local.components.io.registry.RegistryLookup;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.recapconverter.domain.RecapConverterTaskElementId;
import co.melnoria.plantview.local.components.recapconverter.io.decap.DecapExecHandler;
import co.melnoria.plantview.local.components.recapconverter.repository.RecapConverterTaskElementRepository;
import co.melnoria.plantview.local.components.recapconverter.service.RecapConverterTaskElementService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.repository.TaskRepository;
import co.melnoria.tasks.service.TaskService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * RECAPCONV runs over a stand-in decap.exe found beside the ReCap program that the registry names.
 */
public class RecapConverterEngineTest {

	/**
	 * The rule gives each test a fresh folder for the ReCap folder, the registry file and the
	 * project root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The session is kept in a field so that tearDown can close it.
	 */
	private SqlSession session;
	private TaskService taskService;
	private RecapConverterTaskElementService elementService;
	private Path scans;

	/**
	 * The registry property is cleared so the next test does not resolve the ReCap program through
	 * this test's file. The session may still be null if the test failed before `convert`.
	 */
	@After
	public void tearDown() {
		System.clearProperty(RegistryLookup.REGISTRY_FILE_PROPERTY);
		if (session != null) {
			session.close();
		}
	}

	/**
	 * A decap.exe that lists two scenes and fails on the second: one .pvz is written, the failing
	 * scene ends in error and the task still ends.
	 */
	@Test
	public void failingSceneEndsInErrorAndTaskEnds() throws Exception {
		// The content of recap.exe does not matter here: it is the path the registry names, and
		// decap is looked up in its folder.
		Path bin = tmp.newFolder("recap").toPath();
		Files.write(bin.resolve("recap.exe"), new byte[] { 0 });
		Path decap = bin.resolve(DecapExecHandler.DECAP_EXE);
		// With "--list", the script prints the scenes "S1" and "S 2", with a space in the second
		// name. Otherwise it reads the scene from its third argument and the output path from its
		// fourth. It fails with exit 5 for "S 2" and writes "PVZ1" for any other scene.
		Files.write(decap, ("#!/bin/sh\nif [ \"$1\" = \"--list\" ]; then printf 'S1\\nS 2\\n'; exit 0; fi\n"
				+ "if [ \"$3\" = \"S 2\" ]; then echo \"scene broken\"; exit 5; fi\nprintf PVZ1 > \"$4\"\n").getBytes(StandardCharsets.UTF_8));
		// The file must be executable or the process cannot start, which would fail the test for
		// an unrelated reason.
		assertTrue(decap.toFile().setExecutable(true));
		useRegistry(("recap.path=" + bin.resolve("recap.exe")).getBytes(StandardCharsets.UTF_8));

		// The script never reads the .rcp content, so one byte is enough.
		Task task = convert(new byte[] { 1 });

		// "S1" ends DONE, and its output is named after the element followed by the scene:
		// site_S1.pvz.
		assertEquals(TaskElement.State.DONE, elementService.selectTaskElement(RecapConverterTaskElementId.with(task.getId(), "p1", "b1", "h1", "S1")).getState());
		assertEquals("PVZ1", new String(Files.readAllBytes(scans.resolve("site_S1.pvz")), StandardCharsets.US_ASCII));
		// "S 2" ends in ERROR. This makes the whole task ERROR, but the end date is still set, so
		// the failure did not stop the task from finishing.
		assertEquals(TaskElement.State.ERROR, elementService.selectTaskElement(RecapConverterTaskElementId.with(task.getId(), "p1", "b1", "h1", "S 2")).getState());
		Task ended = taskService.selectTask(task.getId());
		assertEquals(Task.State.ERROR, ended.getState());
		assertNotNull(ended.getEndDate());
	}

	/**
	 * Through the shipped stand-ins: the registry stand-in (stubs/windows/registry.properties with its
	 * folder filled in) names the ReCap program, beside which the decap.exe stand-in lists the
	 * project's scenes and writes one .pvz per scene; each task element ends DONE.
	 */
	@Test
	public void conversionEndsElementsDone() throws Exception {
		// The shipped registry template lives in ../stubs/windows, relative to the "basedir"
		// property, or to "." when that property is unset.
		Path stubs = Paths.get(System.getProperty("basedir", "."), "../stubs/windows").toAbsolutePath().normalize();
		String template = new String(Files.readAllBytes(stubs.resolve("registry.properties")), StandardCharsets.UTF_8);
		// The "${project.basedir}" placeholder is replaced with the stubs folder, so the program
		// the registry names is the one shipped there.
		useRegistry(template.replace("${project.basedir}", stubs.toString()).getBytes(StandardCharsets.UTF_8));
		// This confirms that the registry lookup finds the program before any conversion runs.
		assertTrue(RecapWindowRegistry.existsRecap());

		// The two lines are the scene names the test then expects as task elements.
		Task task = convert("North\nSouth 2\n".getBytes(StandardCharsets.UTF_8));

		for (String scene : new String[] { "North", "South 2" }) {
			assertEquals(scene, TaskElement.State.DONE,
					elementService.selectTaskElement(RecapConverterTaskElementId.with(task.getId(), "p1", "b1", "h1", scene)).getState());
		}
		// The space in "South 2" becomes "_" in the file name. Only the first four bytes are
		// compared.
		assertEquals("PVZ1", new String(Files.readAllBytes(scans.resolve("site_South_2.pvz")), 0, 4, StandardCharsets.US_ASCII));
		assertEquals(Task.State.DONE, taskService.selectTask(task.getId()).getState());
	}

	/**
	 * TemporaryFolder.newFile throws if the file already exists, so this is called at most once
	 * per test.
	 */
	private void useRegistry(byte[] content) throws Exception {
		Path registry = tmp.newFile("registry.properties").toPath();
		Files.write(registry, content);
		System.setProperty(RegistryLookup.REGISTRY_FILE_PROPERTY, registry.toString());
	}

	/**
	 * Runs a RECAPCONV task over project p1 holding the single RECAP element scans/site.rcp.
	 */
	private Task convert(byte[] rcp) throws Exception {
		// The nanoTime suffix gives each call its own in-memory database. "sql.syntax_mys=true"
		// switches HSQLDB to MySQL syntax so the migration scripts run unchanged.
		DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:hsqldb:mem:recap" + System.nanoTime() + ";sql.syntax_mys=true", "SA", "");
		try (java.sql.Connection c = dataSource.getConnection()) {
			// The scripts run in migration order, because each builds on the tables of the ones
			// before it.
			for (String script : new String[] { "V2__schema.sql", "V2_1__tasks.sql", "V5_11__e57pvz_recap_task_elements.sql" }) {
				ScriptUtils.executeSqlScript(c, new ClassPathResource("db/migration/" + script));
			}
		}
		Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
		configuration.addMapper(TaskRepository.class);
		configuration.addMapper(RecapConverterTaskElementRepository.class);
		// `openSession(true)` turns on autocommit, so each engine write is visible to the selects
		// in the assertions without an explicit commit.
		session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
		taskService = new TaskService();
		// The repositories are set by reflection, taking the place of container injection.
		ReflectionTestUtils.setField(taskService, "taskRepository", session.getMapper(TaskRepository.class));
		elementService = new RecapConverterTaskElementService();
		ReflectionTestUtils.setField(elementService, "repository", session.getMapper(RecapConverterTaskElementRepository.class));

		// The file tmp/p1/scans/site.rcp is laid out to match the project folder "p1", the bucket
		// folder "scans" and the element's name and extension set below.
		scans = Files.createDirectories(tmp.getRoot().toPath().resolve("p1/scans"));
		Files.write(scans.resolve("site.rcp"), rcp);
		Bucket bucket = new Bucket();
		bucket.setFolder("scans");
		BucketElement be = new BucketElement();
		be.setId(BucketElementId.with("p1", "b1", "h1"));
		be.setName("site");
		be.setExt("rcp");
		be.setMimeType(MimeTypes.RECAP.mimeType());
		be.setBucket(bucket);

		IOService ioService = new IOService();
		ReflectionTestUtils.setField(ioService, "fileUpdateRegistry", new FileUpdateRegistry());
		RecapConverterEngine engine = new RecapConverterEngine();
		ReflectionTestUtils.setField(engine, "taskService", taskService);
		ReflectionTestUtils.setField(engine, "taskElementService", elementService);
		ReflectionTestUtils.setField(engine, "ioService", ioService);
		ReflectionTestUtils.setField(engine, "handler", new DecapExecHandler());
		// This returns the single element whatever partition, project or exclusion id is asked
		// for.
		ReflectionTestUtils.setField(engine, "elementService", new ProjectElementService() {
			@Override
			public java.util.List<BucketElement> listBucketElementMicroWithBucket(String partitionKey, String projectId, String exclusionId) {
				return Collections.singletonList(be);
			}
		});
		ReflectionTestUtils.setField(engine, "localProjectCache", new LocalProjectCache() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getProjectExclusionId(String partitionKey, String projectId) {
				return null;
			}
		});
		// Published events are discarded.
		ReflectionTestUtils.setField(engine, "publisher", new ApplicationEventPublisher() {
			@Override
			public void publishEvent(ApplicationEvent event) {
			}

			@Override
			public void publishEvent(Object event) {
			}
		});

		// The task is inserted before execution so the engine can update its row.
		Task task = Task.builder().partitionKey("acc").name("RECAPCONV").project("p1", "P1").startNow().build();
		taskService.insertTask(task);
		ProjectOwned project = new ProjectOwned();
		project.setId("p1");
		project.setFolderPath("p1");
		// The assertions read the results as soon as `execute` returns.
		engine.execute(new RecapConverterContext(task, null, project, tmp.getRoot().toPath(), "acc"));
		return task;
	}
}
