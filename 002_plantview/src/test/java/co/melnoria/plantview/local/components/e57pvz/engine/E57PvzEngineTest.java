/*
 * Tests E57PvzEngine, which turns each scan inside a project's .e57 files into a .pvz file through
 * an external compressor and records one task element per scan. setUp builds a fresh in-memory
 * HSQLDB per test from the migration scripts and wires TaskService and E57PvzTaskElementService
 * through MyBatis mappers. The engine also gets a recording event publisher, a fixed project cache
 * and a ProjectElementService that returns the bucketElements list. The compressor path is read
 * from the compressor field only when the handler looks it up, so each test assigns it before
 * running. e57 writes an input file and registers its element, while e57File builds the file
 * bytes.
 */
package co.melnoria.plantview.local.components.e57pvz.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.e57.spi.P;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElement;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElementId;
import co.melnoria.plantview.local.components.e57pvz.engine.service.E57PvzEngineService;
import co.melnoria.plantview.local.components.e57pvz.io.ExternalE57PvzHandler;
import co.melnoria.plantview.local.components.e57pvz.repository.E57PvzTaskElementRepository;
import co.melnoria.plantview.local.components.e57pvz.service.E57PvzTaskElementService;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.io.update.FileUpdateRegistry;
import co.melnoria.plantview.local.components.pointcloud.reader.PointCloudReader;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Dimension;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.domain.util.TaskElement;
import co.melnoria.tasks.repository.TaskRepository;
import co.melnoria.tasks.service.TaskService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.After;
import org.junit.Before;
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
 * E57PVZ runs over project p1, whose .e57 elements each test writes, with the compressor it names.
 */
public class E57PvzEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SqlSession session;
	private TaskService taskService;
	private E57PvzTaskElementService elementService;
	private E57PvzEngine engine;
	/**
	 * Filled by e57(); the listing override returns exactly these elements to the engine.
	 */
	private final List<BucketElement> bucketElements = new ArrayList<>();
	/**
	 * Every event the engine publishes, through either publishEvent overload; the first test
	 * counts them.
	 */
	private final List<Object> events = new ArrayList<>();
	private Path scans;
	private Path compressor;
	private Task task;
	private final ProjectOwned project = new ProjectOwned();

	@Before
	public void setUp() throws Exception {
		// nanoTime in the name gives each test its own in-memory database; sql.syntax_mys=true
		// sets an HSQLDB syntax compatibility mode for the scripts.
		DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:hsqldb:mem:e57pvz" + System.nanoTime() + ";sql.syntax_mys=true", "SA", "");
		try (java.sql.Connection c = dataSource.getConnection()) {
			// Scripts run in the order their V-prefixed version names number them, base schema
			// first.
			for (String script : new String[] { "V2__schema.sql", "V2_1__tasks.sql", "V5_11__e57pvz_recap_task_elements.sql" }) {
				ScriptUtils.executeSqlScript(c, new ClassPathResource("db/migration/" + script));
			}
		}
		Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
		configuration.addMapper(TaskRepository.class);
		configuration.addMapper(E57PvzTaskElementRepository.class);
		// Autocommit session, so rows written by the services are visible to later selects without
		// an explicit commit.
		session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
		taskService = new TaskService();
		ReflectionTestUtils.setField(taskService, "taskRepository", session.getMapper(TaskRepository.class));
		elementService = new E57PvzTaskElementService();
		ReflectionTestUtils.setField(elementService, "repository", session.getMapper(E57PvzTaskElementRepository.class));

		ExternalE57PvzHandler handler = new ExternalE57PvzHandler();
		// Only COMPRESSOR_PATH is answered; every other key looks absent and no profile counts as
		// active.
		ReflectionTestUtils.setField(handler, "environmentConfiguration", new EnvironmentConfiguration() {
			@Override
			protected Optional<String> lookup(String key) {
				// compressor is read here at lookup time, not in setUp, so each test may assign it
				// after setUp has run.
				return ExternalE57PvzHandler.COMPRESSOR_PATH.equals(key) ? Optional.of(compressor.toString()) : Optional.empty();
			}

			@Override
			public boolean isProfileActive(String profile) {
				return false;
			}
		});
		IOService ioService = new IOService();
		ReflectionTestUtils.setField(ioService, "fileUpdateRegistry", new FileUpdateRegistry());

		engine = new E57PvzEngine();
		ReflectionTestUtils.setField(engine, "taskService", taskService);
		ReflectionTestUtils.setField(engine, "taskElementService", elementService);
		ReflectionTestUtils.setField(engine, "ioService", ioService);
		ReflectionTestUtils.setField(engine, "handler", handler);
		ReflectionTestUtils.setField(engine, "elementService", new ProjectElementService() {
			@Override
			public List<BucketElement> listBucketElementMicroWithBucket(String partitionKey, String projectId, String exclusionId) {
				return bucketElements;
			}
		});
		ReflectionTestUtils.setField(engine, "localProjectCache", new LocalProjectCache() {
			private static final long serialVersionUID = 1L;

			@Override
			public String getProjectExclusionId(String partitionKey, String projectId) {
				// No exclusion id; the listing override ignores its exclusionId argument anyway.
				return null;
			}
		});
		ReflectionTestUtils.setField(engine, "publisher", new ApplicationEventPublisher() {
			@Override
			public void publishEvent(ApplicationEvent event) {
				events.add(event);
			}

			@Override
			public void publishEvent(Object event) {
				events.add(event);
			}
		});
		// The project folder is p1 under the temp root and the bucket folder is scans, so element
		// files resolve to p1/scans.
		scans = tmp.getRoot().toPath().resolve("p1/scans");
		Files.createDirectories(scans);
		task = Task.builder().partitionKey("acc").name("E57PVZ").project("p1", "P1").startNow().build();
		// The task row must exist so the run can record its end state, which the tests read back
		// with selectTask.
		taskService.insertTask(task);
		project.setId("p1");
		project.setFolderPath("p1");
	}

	@After
	public void tearDown() {
		session.close();
	}

	private BucketElement e57(String name, byte[] content) throws Exception {
		Files.write(scans.resolve(name + ".e57"), content);
		Bucket bucket = new Bucket();
		bucket.setFolder("scans");
		BucketElement be = new BucketElement();
		// The id hash "h-" + name becomes part of each task element id, e.g.
		// taskId/p1/b1/h-alpha/0.
		be.setId(BucketElementId.with("p1", "b1", "h-" + name));
		be.setName(name);
		be.setExt("e57");
		be.setBucket(bucket);
		bucketElements.add(be);
		return be;
	}

	/**
	 * A minimal E57 file: header, then the XML section, in 1024-byte pages ending with a 4-byte CRC
	 * (left at zero).
	 */
	public static byte[] e57File(String... scanNames) {
		// The 1500-character XML comment pads the section so that header plus XML run past one
		// page: with one scan name the logical stream is about 1.7 KB, which gives two 1024-byte
		// pages.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><e57Root type=\"Structure\"><!--");
		for (int i = 0; i < 1500; i++) {
			xml.append('x');
		}
		xml.append("--><data3D type=\"Vector\">");
		for (String name : scanNames) {
			xml.append("<vectorChild type=\"Structure\"><name type=\"String\"><![CDATA[").append(name).append("]]></name></vectorChild>");
		}
		xml.append("</data3D></e57Root>");
		byte[] x = xml.toString().getBytes(StandardCharsets.UTF_8);
		ByteBuffer header = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields in E57 order: signature, major version 1, minor 0, file physical length,
		// XML offset 48, XML logical length and page size 1024, all little-endian.
		header.put("ASTM-E57".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0).putLong(0).putLong(48).putLong(x.length).putLong(1024);
		ByteArrayOutputStream logical = new ByteArrayOutputStream();
		logical.write(header.array(), 0, 48);
		logical.write(x, 0, x.length);
		byte[] l = logical.toByteArray();
		ByteArrayOutputStream physical = new ByteArrayOutputStream();
		// Each page carries up to 1020 logical bytes copied from offset i; the last page is
		// zero-padded up to 1024.
		for (int i = 0; i < l.length; i += 1020) {
			byte[] page = new byte[1024];
			System.arraycopy(l, i, page, 0, Math.min(1020, l.length - i));
			physical.write(page, 0, 1024);
		}
		return physical.toByteArray();
	}

	/**
	 * A compressor that fails on every scan index 1: the other scans are compressed into .pvz files,
	 * the failing scan and an unreadable .e57 end in error, and the task still ends (in error).
	 */
	@Test
	public void failingScanEndsInErrorAndTaskEnds() throws Exception {
		compressor = tmp.newFile("compress.sh").toPath();
		// The script takes the scan index as $2 and the output path as $3: index 1 prints to
		// stderr and exits with 3, while any other index writes the four bytes PVZ1.
		Files.write(compressor, ("#!/bin/sh\nif [ \"$2\" = \"1\" ]; then echo \"scan $2 broken\" >&2; exit 3; fi\nprintf PVZ1 > \"$3\"\n").getBytes(StandardCharsets.UTF_8));
		assertTrue(compressor.toFile().setExecutable(true));
		e57("alpha", e57File("Scan A"));
		e57("beta", e57File("Scan B0", "Scan B1"));
		// Not an E57 file, so reading its scans fails; it still yields one element, at index 0, in
		// error.
		e57("broken", "not an e57 file".getBytes(StandardCharsets.UTF_8));

		E57PvzResponse response = engine.execute(new E57PvzContext(task, null, project, tmp.getRoot().toPath(), "acc"));

		// Keys are element ids of the form taskId/p1/b1/h-name/index: alpha gives 1, beta 2 and
		// broken 1, hence 4.
		Map<String, E57PvzTaskElement> elements = new HashMap<>();
		elementService.listTaskElement(task.getId(), c -> elements.put(c.getResultObject().getId().toString(), c.getResultObject()));
		assertEquals(4, elements.size());
		String prefix = task.getId() + "/p1/b1/h-";
		assertEquals(TaskElement.State.DONE, elements.get(prefix + "alpha/0").getState());
		assertEquals("Scan A", elements.get(prefix + "alpha/0").getScanName());
		assertEquals(TaskElement.State.DONE, elements.get(prefix + "beta/0").getState());
		assertEquals(TaskElement.State.ERROR, elements.get(prefix + "beta/1").getState());
		// The compressor's stderr text reaches the element's message.
		assertTrue(elements.get(prefix + "beta/1").getMessage().contains("scan 1 broken"));
		assertEquals(TaskElement.State.ERROR, elements.get(prefix + "broken/0").getState());
		// A file with one scan is written as name.pvz, a file with several as name_index.pvz.
		assertEquals("PVZ1", new String(Files.readAllBytes(scans.resolve("alpha.pvz")), StandardCharsets.US_ASCII));
		assertTrue(Files.exists(scans.resolve("beta_0.pvz")));
		assertFalse(Files.exists(scans.resolve("beta_1.pvz")));
		// Read back by id to check the stored state, not only the state seen through the listing.
		assertEquals(TaskElement.State.ERROR,
				elementService.selectTaskElement(E57PvzTaskElementId.with(task.getId(), "p1", "b1", "h-beta", 1)).getState());

		Task ended = taskService.selectTask(task.getId());
		assertEquals(Task.State.ERROR, ended.getState());
		assertNotNull(ended.getEndDate());
		// Done counts alpha/0 and beta/0; errors count beta/1 and broken/0.
		assertEquals(2, response.getDone());
		assertEquals(2, response.getErrors());
		assertEquals(2 + 2 * 3, events.size());
	}

	/**
	 * A task started through the service runs the shipped compressor stand-in
	 * (stubs/windows/bin/e57pvz-compressor) and leaves a .pvz that the point-cloud reader opens.
	 */
	@Test
	public void compressionEndsWithReadablePvz() throws Exception {
		// basedir is the module folder when set, as Maven sets it; otherwise the working directory
		// is used, and normalize folds away the ../ step.
		compressor = Paths.get(System.getProperty("basedir", "."), "../stubs/windows/bin/e57pvz-compressor").toAbsolutePath().normalize();
		BucketElement be = e57("hall", e57File("Hall"));
		E57PvzEngineService service = new E57PvzEngineService();
		ReflectionTestUtils.setField(service, "contextFactory", new E57PvzContextFactory());
		ReflectionTestUtils.setField(service, "engine", engine);
		E57PvzResponse response;
		try {
			// run returns a future; the 60-second get bounds the wait, and destroy in finally
			// stops the service even when get times out or fails.
			response = service.run(task, null, project, tmp.getRoot().toPath(), "acc").get(60, TimeUnit.SECONDS);
		} finally {
			service.destroy();
		}

		assertEquals(1, response.getDone());
		assertEquals(TaskElement.State.DONE, elementService.selectTaskElement(E57PvzTaskElementId.with(task.getId(), "p1", "b1", "h-hall", 0)).getState());
		assertEquals(Task.State.DONE, taskService.selectTask(task.getId()).getState());
		Dimension dimension = new Dimension();
		dimension.setWidth(720);
		dimension.setHeight(360);
		// The reader is opened on the same element retyped as pvz, with a 720 x 360 dimension.
		be.setExt("pvz");
		be.setDimension(dimension);
		try (PointCloudReader reader = PointCloudReader.open(be, scans.resolve("hall.pvz"))) {
			// The elevation range must be -π/3 to π/3 within 1e-6.
			assertArrayEquals(new float[] { (float) -Math.PI / 3, (float) Math.PI / 3 }, reader.elevationRange().get(), 1e-6f);
			P p = reader.read(90f, 0f).get();
			double distance = Math.sqrt(p.getCartesianX() * p.getCartesianX() + p.getCartesianY() * p.getCartesianY() + p.getCartesianZ() * p.getCartesianZ());
			// The point read at (90, 0) lies 5 units from the origin, almost entirely along +Y,
			// since Y exceeds 4.9 of those 5.
			assertEquals(5.0, distance, 1e-3);
			assertTrue(p.getCartesianY() > 4.9);
		}
	}
}
