package co.melnoria.plantview.local.components.e57pvz.engine.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.e57.spi.P;
import co.melnoria.plantview.local.components.e57pvz.domain.E57PvzTaskElementId;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzContextFactory;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzEngine;
import co.melnoria.plantview.local.components.e57pvz.engine.E57PvzResponse;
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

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
 * An E57PVZ task started through the service runs the shipped compressor stand-in
 * (stubs/windows/bin/e57pvz-compressor) and leaves a .pvz that the point-cloud reader opens.
 */
public class E57PvzEngineServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SqlSession session;
	private final E57PvzEngineService service = new E57PvzEngineService();

	@After
	public void tearDown() {
		service.destroy();
		if (session != null) {
			session.close();
		}
	}

	/** A one-page E57 file (header and XML section naming one scan; page CRC left at zero). */
	private static byte[] e57File(String scanName) {
		byte[] xml = ("<?xml version=\"1.0\"?><e57Root type=\"Structure\"><data3D type=\"Vector\"><vectorChild type=\"Structure\">"
				+ "<name type=\"String\"><![CDATA[" + scanName + "]]></name></vectorChild></data3D></e57Root>").getBytes(StandardCharsets.UTF_8);
		ByteBuffer page = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
		page.put("ASTM-E57".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0).putLong(0).putLong(48).putLong(xml.length).putLong(1024);
		page.put(xml);
		return page.array();
	}

	@Test
	public void compressionEndsWithReadablePvz() throws Exception {
		DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:hsqldb:mem:e57svc" + System.nanoTime() + ";sql.syntax_mys=true", "SA", "");
		try (java.sql.Connection c = dataSource.getConnection()) {
			for (String script : new String[] { "V2__schema.sql", "V2_1__tasks.sql", "V5_11__e57pvz_recap_task_elements.sql" }) {
				ScriptUtils.executeSqlScript(c, new ClassPathResource("db/migration/" + script));
			}
		}
		Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
		configuration.addMapper(TaskRepository.class);
		configuration.addMapper(E57PvzTaskElementRepository.class);
		session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
		TaskService taskService = new TaskService();
		ReflectionTestUtils.setField(taskService, "taskRepository", session.getMapper(TaskRepository.class));
		E57PvzTaskElementService elementService = new E57PvzTaskElementService();
		ReflectionTestUtils.setField(elementService, "repository", session.getMapper(E57PvzTaskElementRepository.class));

		Path compressor = Paths.get(System.getProperty("basedir", "."), "../stubs/windows/bin/e57pvz-compressor").toAbsolutePath().normalize();
		ExternalE57PvzHandler handler = new ExternalE57PvzHandler();
		ReflectionTestUtils.setField(handler, "environmentConfiguration", new EnvironmentConfiguration() {
			@Override
			protected Optional<String> lookup(String key) {
				return ExternalE57PvzHandler.COMPRESSOR_PATH.equals(key) ? Optional.of(compressor.toString()) : Optional.empty();
			}

			@Override
			public boolean isProfileActive(String profile) {
				return false;
			}
		});
		IOService ioService = new IOService();
		ReflectionTestUtils.setField(ioService, "fileUpdateRegistry", new FileUpdateRegistry());

		Path scans = Files.createDirectories(tmp.getRoot().toPath().resolve("p1/scans"));
		Files.write(scans.resolve("hall.e57"), e57File("Hall"));
		Bucket bucket = new Bucket();
		bucket.setFolder("scans");
		BucketElement be = new BucketElement();
		be.setId(BucketElementId.with("p1", "b1", "h1"));
		be.setName("hall");
		be.setExt("e57");
		be.setBucket(bucket);

		E57PvzEngine engine = new E57PvzEngine();
		ReflectionTestUtils.setField(engine, "taskService", taskService);
		ReflectionTestUtils.setField(engine, "taskElementService", elementService);
		ReflectionTestUtils.setField(engine, "ioService", ioService);
		ReflectionTestUtils.setField(engine, "handler", handler);
		ReflectionTestUtils.setField(engine, "elementService", new ProjectElementService() {
			@Override
			public List<BucketElement> listBucketElementMicroWithBucket(String partitionKey, String projectId, String exclusionId) {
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
		ReflectionTestUtils.setField(engine, "publisher", new ApplicationEventPublisher() {
			@Override
			public void publishEvent(ApplicationEvent event) {
			}

			@Override
			public void publishEvent(Object event) {
			}
		});
		ReflectionTestUtils.setField(service, "contextFactory", new E57PvzContextFactory());
		ReflectionTestUtils.setField(service, "engine", engine);

		Task task = Task.builder().partitionKey("acc").name("E57PVZ").project("p1", "P1").startNow().build();
		taskService.insertTask(task);
		ProjectOwned project = new ProjectOwned();
		project.setId("p1");
		project.setFolderPath("p1");
		E57PvzResponse response = service.run(task, null, project, tmp.getRoot().toPath(), "acc").get(60, TimeUnit.SECONDS);

		assertEquals(1, response.getDone());
		assertEquals(TaskElement.State.DONE, elementService.selectTaskElement(E57PvzTaskElementId.with(task.getId(), "p1", "b1", "h1", 0)).getState());
		assertEquals(Task.State.DONE, taskService.selectTask(task.getId()).getState());
		Dimension dimension = new Dimension();
		dimension.setWidth(720);
		dimension.setHeight(360);
		be.setExt("pvz");
		be.setDimension(dimension);
		try (PointCloudReader reader = PointCloudReader.open(be, scans.resolve("hall.pvz"))) {
			assertArrayEquals(new float[] { -60f, 60f }, reader.elevationRange().get(), 0f);
			P p = reader.read(90f, 0f).get();
			double distance = Math.sqrt(p.getCartesianX() * p.getCartesianX() + p.getCartesianY() * p.getCartesianY() + p.getCartesianZ() * p.getCartesianZ());
			assertEquals(5.0, distance, 1e-3);
			assertTrue(p.getCartesianY() > 4.9);
		}
	}
}
