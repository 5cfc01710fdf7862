/*
 * Round-trips a project's metadata through export, packaging and import on a real migrated schema
 * in an in-memory HSQLDB. setUp wires the services by hand through reflection and seeds partition
 * a with project p1 and related rows. export() and rows() read that data back, and each test
 * imports into partition b and compares the two. The tests cover full restoration, replace versus
 * merge imports, and refusal of a clashing hotspot title.
 */
package co.melnoria.projects.data.movement.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.melnoria.components.jdbc.ibatis.type.JsonTypeHandler;
import co.melnoria.plantview.local.components.exchange.PackageService;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.projects.data.movement.DataExportResult;
import co.melnoria.projects.data.movement.DataImportResult;
import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.data.movement.TableLayout;
import co.melnoria.projects.data.movement.exception.DuplicateHotspotImportException;
import co.melnoria.projects.domain.BaseBucketElement;
import co.melnoria.projects.domain.Scan;
import co.melnoria.projects.repository.ProjectsRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.flywaydb.core.Flyway;
import org.junit.Before;
import org.junit.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Export, package and import of a project's metadata on the migrated schema (HSQLDB in memory).
 */
public class DataMoveTest {

	/**
	 * Used for raw SQL: the seed rows and the deletions that set up each scenario.
	 */
	private JdbcTemplate jdbc;
	private ProjectsRepository repository;
	private DataExportService exportService = new DataExportService();
	private DataImportService importService = new DataImportService();
	private DataMoveContextFactory factory = new DataMoveContextFactory();
	private PackageService packageService = new PackageService();

	@Before
	public void setUp() throws Exception {
		// System.nanoTime in the database name gives each test its own in-memory database, so seed
		// rows never collide between tests.
		DataSource dataSource = new DriverManagerDataSource("jdbc:hsqldb:mem:wp04" + System.nanoTime(), "SA", "");
		// Flyway applies the migrations, creating the tables the inserts and the mapper use.
		Flyway flyway = new Flyway();
		flyway.setDataSource(dataSource);
		flyway.migrate();
		SqlSessionFactoryBean bean = new SqlSessionFactoryBean();
		bean.setDataSource(dataSource);
		bean.setTypeAliasesPackage("co.melnoria.projects.domain");
		bean.setTypeHandlersPackage("co.melnoria.components.jdbc.ibatis.type");
		SqlSessionFactory sessionFactory = bean.getObject();
		// The mapper refers to the nested BucketElementId type by this short alias, which a
		// package scan of the domain does not register.
		sessionFactory.getConfiguration().getTypeAliasRegistry().registerAlias("BucketElementId",
				BaseBucketElement.BucketElementId.class);
		// A JSON type handler for Scan is registered only when none was found, as an anonymous
		// subclass of JsonTypeHandler.
		if (!sessionFactory.getConfiguration().getTypeHandlerRegistry().hasTypeHandler(Scan.class)) {
			// the mapper's Scan column handler is not written yet
			sessionFactory.getConfiguration().getTypeHandlerRegistry().register(Scan.class, new JsonTypeHandler<Scan>(Scan.class) {
			});
		}
		sessionFactory.getConfiguration().addMapper(ProjectsRepository.class);
		repository = new SqlSessionTemplate(sessionFactory).getMapper(ProjectsRepository.class);
		jdbc = new JdbcTemplate(dataSource);

		// Without a Spring context every dependency is injected by field name. The trigger handler
		// gets the repository before the factory receives it, and the import service also gets a
		// transaction manager on the same data source.
		TriggerImportHandler trigger = new TriggerImportHandler();
		ReflectionTestUtils.setField(trigger, "projectsRepository", repository);
		ReflectionTestUtils.setField(factory, "triggerImportHandler", trigger);
		ReflectionTestUtils.setField(factory, "projectsRepository", repository);
		ReflectionTestUtils.setField(exportService, "projectsRepository", repository);
		ReflectionTestUtils.setField(importService, "projectsRepository", repository);
		ReflectionTestUtils.setField(importService, "transactionManager", new DataSourceTransactionManager(dataSource));
		ReflectionTestUtils.setField(packageService, "ioService", new IOService());

		// Seed rows for partition a. The element size 12345678901 is above Integer.MAX_VALUE, so
		// it must survive as a 64-bit value.
		jdbc.update("INSERT INTO projects (partition_key, id, name, description, folder_path, create_date, checkin_date,"
				+ " location_lat, scan_link, storage_active) VALUES ('a', 'p1', 'Plant', 'long text', 'plant',"
				+ " TIMESTAMP '2020-01-02 03:04:05', TIMESTAMP '2021-01-01 00:00:00', 45.5, TRUE, TRUE)");
		jdbc.update("INSERT INTO buckets (partition_key, project_id, hash, folder, type) VALUES ('a', 'p1', 'b1', 'scans', 'FOLDER')");
		jdbc.update("INSERT INTO buckets_elements (partition_key, project_id, bucket_hash, hash, name, size, exif, thumbnail, pages)"
				+ " VALUES ('a', 'p1', 'b1', 'e1', 'scan.jpg', 12345678901, '{\"x\":1}', TRUE, 3)");
		jdbc.update("INSERT INTO projects_elements (partition_key, project_id, uuid, name, coords_x, marker_degree, merge)"
				+ " VALUES ('a', 'p1', 'u1', 'scan', 1.25, 90, FALSE)");
		jdbc.update("INSERT INTO projects_elements_3d_shown (partition_key, project_id, pov_element_uuid, ref_element_uuid)"
				+ " VALUES ('a', 'p1', 'u1', 'u2')");
		// Two hotspots; only h2 carries a tag, and only h1 is placed on element u1.
		hotspot("a", "h1", "Pump A");
		hotspot("a", "h2", "Valve");
		jdbc.update("INSERT INTO projects_hotspots_tags (partition_key, project_id, hotspot_id, tag_id) VALUES ('a', 'p1', 'h2', 't1')");
		jdbc.update("INSERT INTO projects_elements_hotspots (partition_key, project_id, element_uuid, element_hotspot_id,"
				+ " hotspot_id, position_yaw, notes) VALUES ('a', 'p1', 'u1', 'eh1', 'h1', -0.5, 'n')");
	}

	/**
	 * Takes the partition as a parameter so a clashing hotspot can be seeded in partition b.
	 */
	private void hotspot(String partitionKey, String id, String title) {
		jdbc.update("INSERT INTO projects_hotspots (partition_key, project_id, hotspot_id, title, update_date)"
				+ " VALUES (?, 'p1', ?, ?, CURRENT_TIMESTAMP)", partitionKey, id, title);
	}

	/**
	 * exportProject must succeed, with its error message as the failure text, and returns the
	 * serialised data set.
	 */
	private byte[] export(String partitionKey) {
		DataExportResult result = exportService.exportProject("p1", factory.exportProjectContext(partitionKey));
		assertTrue(result.getErrorMessage(), result.isOk());
		return result.getBuffer();
	}

	/**
	 * Reads every row of a table for project p1 through the export layout, converted to data-set
	 * maps. The rows are sorted by their string form so two partitions compare regardless of
	 * database order.
	 */
	private List<Map<String, Object>> rows(String partitionKey, DataType type) {
		TableLayout layout = factory.exportProjectContext(partitionKey).layout(type);
		List<Map<String, Object>> rows = new ArrayList<>();
		repository.dataMoveSelect(type.getTable(), type.getProjectColumn(), layout.getAllColumns(), partitionKey, "p1",
				c -> rows.add(layout.toDataSet(c.getResultObject())));
		rows.sort((x, y) -> x.toString().compareTo(y.toString()));
		return rows;
	}

	@Test
	public void packageImportedIntoEmptyWorkspaceComesBackWhole() {
		// an import gives the project its folder, map and placeholder rows, as every local project holds them
		assertTrue(importService.importData(export("a"), factory.importProjectContext("a", "p1", false)).isOk());
		// Partition a was first imported onto itself so it holds the extra rows an import adds;
		// only then does its export match what partition b will hold.
		byte[] pkg = packageService.buildPackage("p1", export("a"));
		PackageService.ProjectPackage extracted = packageService.extractPackage("b", "plant.proj", pkg);
		assertEquals("p1", extracted.getProjectId());

		DataImportResult result = importService.importData(extracted.getBuffer(),
				factory.importLocalProjectFromFileContext("b", true));

		assertTrue(result.getErrorMessage(), result.isOk());
		for (DataType type : DataType.values()) {
			// Every data type must give identical rows in both partitions; the type name tells
			// which one differs.
			assertEquals(type.name(), rows("a", type), rows("b", type));
		}
		assertEquals("Plant", repository.selectProject("b", "p1").getName());
	}

	@Test
	public void replaceDropsWhatTheDataSetNoLongerHolds() {
		byte[] full = export("a");
		jdbc.update("DELETE FROM projects_hotspots WHERE hotspot_id='h2'");
		jdbc.update("DELETE FROM projects_hotspots_tags WHERE hotspot_id='h2'");
		// The reduced export lacks hotspot h2 and its tag.
		byte[] reduced = export("a");
		assertTrue(importService.importData(full, factory.importLocalProjectFromFileContext("b", true)).isOk());

		// With replace off, rows missing from the data set are kept, so b still has both h1 and
		// h2.
		assertTrue(importService.importData(reduced, factory.importProjectContext("b", "p1", false)).isOk());
		assertEquals(2, rows("b", DataType.PROJECT_HOTSPOT).size());

		// With replace on, b must match a exactly: h2 and its tag are removed.
		assertTrue(importService.importData(reduced, factory.importProjectContext("b", "p1", true)).isOk());
		assertEquals(rows("a", DataType.PROJECT_HOTSPOT), rows("b", DataType.PROJECT_HOTSPOT));
		assertEquals(0, rows("b", DataType.PROJECT_HOTSPOT_TAG).size());
		// the project now equals the imported version: no unpublished changes are left
		assertFalse(repository.hasUnpublishedChanges("b", "p1"));
	}

	@Test
	public void duplicateHotspotTitleRefusesTheImport() {
		byte[] dataSet = export("a");
		// Partition b already holds p1 with a hotspot titled PUMP a, which clashes with the
		// imported Pump A despite the case difference.
		jdbc.update("INSERT INTO projects (partition_key, id, name) VALUES ('b', 'p1', 'Local')");
		hotspot("b", "h9", "PUMP a");

		DataImportResult result = importService.importData(dataSet, factory.importProjectContext("b", "p1", false));

		// The refusal names the imported title, and nothing is written: b keeps only its own
		// hotspot, no buckets and its local project name.
		assertTrue(result.isKo());
		assertTrue(result.getError() instanceof DuplicateHotspotImportException);
		assertEquals(Collections.singletonList("Pump A"),
				((DuplicateHotspotImportException) result.getError()).getDuplicates());
		assertEquals(1, rows("b", DataType.PROJECT_HOTSPOT).size());
		assertEquals(0, rows("b", DataType.BUCKET).size());
		assertEquals("Local", repository.selectProject("b", "p1").getName());
	}
}
