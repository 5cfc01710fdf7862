/*
 * Migrates a fresh in-memory HSQLDB with Flyway and builds a MyBatis Configuration by hand from
 * aliases, type handlers and mapper packages. It checks every result-map property against a setter
 * on its type, then opens one auto-commit session whose ProjectsRepository mapper all tests use.
 * The database, session and partition key are static and never cleaned up, so rows inserted by one
 * test stay for the others. Each test therefore works on its own ids: prj2 for change tracking,
 * b2/e1/u1/t1 for elements and h1 for hotspots.
 */
package co.melnoria.projects.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.melnoria.components.security.domain.AbstractIdentity;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.Bucket;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.BucketElementExclusion;
import co.melnoria.projects.domain.BucketElementTag;
import co.melnoria.projects.domain.Custom;
import co.melnoria.projects.domain.Position;
import co.melnoria.projects.domain.ProjectElement;
import co.melnoria.projects.domain.ProjectElement3DId;
import co.melnoria.projects.domain.ProjectElement3DPosition;
import co.melnoria.projects.domain.ProjectElementNode;
import co.melnoria.projects.domain.ProjectFilter;
import co.melnoria.projects.domain.ProjectHotspot;
import co.melnoria.projects.domain.ProjectHotspotTag;
import co.melnoria.projects.domain.ProjectPreset;
import co.melnoria.projects.domain.ProjectTag;
import co.melnoria.projects.domain.Scan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.reflection.MetaClass;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.flywaydb.core.Flyway;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Migrates a fresh in-memory HSQLDB, parses every mapper as MyBatisConfguration does and runs
 * ProjectsRepository round trips for the groups the jobs rest on.
 */
public class ProjectsRepositoryMappingTest {

	/**
	 * PK is the partition key passed to every repository call; PID is the project most rows are
	 * written under.
	 */
	private static final String PK = "acc1";
	private static final String PID = "prj1";

	/**
	 * Built once in setUp and shared by every test; the session is closed only in tearDown.
	 */
	private static SqlSessionFactory factory;
	private static SqlSession session;
	private static ProjectsRepository repo;

	@BeforeClass
	public static void setUp() {
		JDBCDataSource ds = new JDBCDataSource();
		// A named in-memory database; sql.syntax_mys=true switches HSQLDB to its MySQL syntax
		// compatibility mode for the migration scripts and mapper SQL.
		ds.setUrl("jdbc:hsqldb:mem:p2mapping;sql.syntax_mys=true");
		ds.setUser("SA");
		ds.setPassword("");
		// With no locations set, Flyway reads the default classpath db/migration scripts. Baseline
		// on migrate lets it start on a schema without a history table.
		Flyway flyway = new Flyway();
		flyway.setBaselineOnMigrate(true);
		flyway.setDataSource(ds);
		assertTrue(flyway.migrate() > 0);
		// The second run must apply 0 migrations, which proves each applied script was recorded in
		// the history table.
		assertEquals("a second run applies nothing", 0, flyway.migrate());

		Configuration c = new Configuration(new Environment("test", new JdbcTransactionFactory(), ds));
		// Statements in the mappers tagged with databaseId hsql are picked over untagged ones with
		// the same id.
		c.setDatabaseId("hsql");
		for (String p : new String[] { "co.melnoria.components.i18n.domain", "co.melnoria.projects.domain",
				"co.melnoria.plantview.local.components.domain", "co.melnoria.plantview.local.domain",
				"co.melnoria.plantview.local.migration.domain", "co.melnoria.tasks.domain", "co.melnoria.tasks.domain.util",
				"co.melnoria.storage.domain", "co.melnoria.plantview.local.components.analyzer.domain",
				"co.melnoria.plantview.local.components.recapconverter.domain", "co.melnoria.plantview.local.components.e57pvz.domain",
				"co.melnoria.plantview.local.components.storage.domain", "co.melnoria.plantview.local.components.cleaner.domain",
				"co.melnoria.plantview.local.components.downloadall.domain", "co.melnoria.plantview.local.components.hotspots.domain",
				"co.melnoria.plantview.local.components.online.domain" }) {
			// Registers the simple class name of each class in the package as an alias. MyBatis
			// skips member classes here, which is why the nested id types are registered by hand
			// below.
			c.getTypeAliasRegistry().registerAliases(p, Object.class);
		}
		c.getTypeAliasRegistry().registerAlias("BucketId", Bucket.BucketId.class);
		c.getTypeAliasRegistry().registerAlias("BucketElementId", BucketElementId.class);
		c.getTypeAliasRegistry().registerAlias("ProjectHotspotId", ProjectHotspot.ProjectHotspotId.class);
		c.getTypeAliasRegistry().registerAlias("ProjectTagId", ProjectTag.ProjectTagId.class);
		c.getTypeAliasRegistry().registerAlias("IdentityMaskMessage", AbstractIdentity.MaskMessage.class);
		// Scans the package for type handlers so that columns of custom types map without naming a
		// handler in each statement.
		c.getTypeHandlerRegistry().register("co.melnoria.components.jdbc.ibatis.type");
		for (String p : new String[] { "co.melnoria.projects.repository", "co.melnoria.plantview.local.components.repository",
				"co.melnoria.tasks.repository", "co.melnoria.plantview.local.components.storage.repository",
				"co.melnoria.plantview.local.components.downloadall.repository",
				"co.melnoria.plantview.local.components.hotspots.repository",
				"co.melnoria.plantview.local.components.online.repository" }) {
			// Loads every mapper interface in the package with its statements. Statements that
			// fail to resolve stay pending until the count below forces them to build.
			c.addMappers(p);
		}
		// builds every pending statement and result map: unknown properties or types fail here
		assertTrue(c.getMappedStatementNames().size() > 300);
		// MyBatis resolves result properties only when a row is mapped: check every one against its type
		List<String> unknown = new ArrayList<>();
		// MyBatis stores each result map under its full id and, when unique, under its short name
		// too. Skipping names without a dot checks each map once.
		for (String name : c.getResultMapNames()) {
			if (name.indexOf('.') < 0) {
				continue;
			}
			ResultMap rm = c.getResultMap(name);
			MetaClass type = MetaClass.forClass(rm.getType(), c.getReflectorFactory());
			for (ResultMapping m : rm.getResultMappings()) {
				// Mappings with no property and result maps typed as a Map are skipped, since a
				// Map takes any key. Any other property without a setter is recorded as "mapId:
				// property".
				if (m.getProperty() != null && !Map.class.isAssignableFrom(rm.getType()) && !type.hasSetter(m.getProperty())) {
					unknown.add(rm.getId() + ": " + m.getProperty());
				}
			}
		}
		// Comparing with an empty list makes a failure print every unknown property at once.
		assertEquals(Collections.emptyList(), unknown);
		factory = new SqlSessionFactoryBuilder().build(c);
		// Auto-commit, so each insert is visible to the next statement without explicit commits.
		session = factory.openSession(true);
		repo = session.getMapper(ProjectsRepository.class);
	}

	@AfterClass
	public static void tearDown() {
		session.close();
	}

	@Test
	public void projectsAndChangeTracking() {
		// Project prj2 is written as raw SQL through the generic "query" statement, which takes
		// the SQL under the map key "query".
		session.update("co.melnoria.projects.repository.ProjectsRepository.query", Collections.singletonMap("query",
				"INSERT INTO projects (partition_key, id, name, owner_id) VALUES ('" + PK + "', '" + "prj2" + "', 'P one', 'c1')"));
		assertEquals("P one", repo.selectProject(PK, "prj2").getName());
		// Clearing first gives a known state: prj2 reads as unchanged, inserting a bucket in it
		// flips hasUnpublishedChanges to true, and clearing again resets it.
		repo.truncateTriggerBucket(PK, "prj2");
		assertFalse(repo.hasUnpublishedChanges(PK, "prj2"));
		Bucket b1 = bucket("b1");
		// bucket() files buckets under PID; moving b1 to prj2 makes the change count against prj2.
		b1.getId().setProjectId("prj2");
		repo.insertBucket(PK, b1);
		assertTrue(repo.hasUnpublishedChanges(PK, "prj2"));
		repo.truncateTriggerBucket(PK, "prj2");
		assertFalse(repo.hasUnpublishedChanges(PK, "prj2"));
	}

	@Test
	public void elementsBucketsTagsAndExclusions() {
		repo.insertBucket(PK, bucket("b2"));
		BucketElement be = new BucketElement();
		// The element id is the triple project, bucket hash and element hash: PID, b2, e1.
		be.setId(BucketElementId.with(PID, "b2", "e1"));
		be.setName("scan.pvz");
		be.setMimeType("application/x-pvz");
		be.setSize(10L);
		Custom custom = new Custom();
		custom.setAltitude(12.5);
		be.setCustom(custom);
		Scan scan = new Scan();
		scan.setMarkupXml("<m/>");
		be.setTruview(scan);
		repo.insertBucketElement(PK, be);
		// Reading back checks the nested Custom and Scan objects as well as plain columns, so
		// their nested result mappings are exercised.
		BucketElement read = repo.selectBucketElement(PK, be.getId());
		assertEquals("scan.pvz", read.getName());
		assertEquals(12.5, read.getCustom().getAltitude(), 0);
		assertEquals("<m/>", read.getTruview().getMarkupXml());

		ProjectElement pe = new ProjectElement();
		pe.getId().setProjectId(PID);
		pe.getId().setUuid("u1");
		pe.setParentUuid("root");
		pe.setName("scan");
		pe.setBucketHash("b2");
		pe.setBucketElementHash("e1");
		// The project element points at bucket element b2/e1 through its two hashes. The node read
		// below must join back to that row to get the name "scan.pvz".
		repo.bulkInsertProjectElement(PK, Collections.singletonList(pe));
		ProjectElementNode node = repo.selectProjectElementNode(PK, PID, "u1");
		assertEquals("scan.pvz", node.getBucketElement().getName());
		pe.setNorthOffsetDegree(33.0);
		// Only the north offset is updated; the node read confirms the new value of 33.0.
		repo.updateProjectElementNorthOffsetDegree(PK, pe);
		assertEquals(33.0, repo.selectProjectElementNode(PK, PID, "u1").getNorthOffsetDegree(), 0);

		ProjectTag tag = new ProjectTag();
		tag.getId().setProjectId(PID);
		tag.getId().setTagId("t1");
		tag.setName("Pumps");
		repo.insertProjectTag(PK, tag);
		BucketElementTag bet = new BucketElementTag();
		bet.setProjectId(PID);
		bet.setBucketHash("b2");
		bet.setBucketElementHash("e1");
		bet.setTagId("t1");
		repo.bulkInsertBucketElementTag(PK, Collections.singletonList(bet));
		// Tag t1 counts as used once a bucket element carries it; the null last argument is passed
		// as is.
		assertEquals(1, repo.listProjectTagUsed(PK, PID, null).size());

		BucketElementExclusion x = new BucketElementExclusion();
		x.setProjectId(PID);
		x.setBucketHash("b2");
		x.setBucketElementHash("e1");
		x.setShareOwnerId("c9");
		// The temp table is declared, filled, merged into the real table and dropped. The drop
		// sits in finally so a failed merge does not leave the table behind in the shared session.
		repo.declareBucketElementExclusionTempTable();
		try {
			repo.bulkInsertBucketElementExclusionTemp(PK, Collections.singletonList(x));
			repo.mergeBucketElementExclusion();
		} finally {
			repo.dropBucketElementExclusionTempTable();
		}
		assertEquals("c9", repo.listBucketElementExclusion(PK, PID).get(0).getShareOwnerId());
		assertTrue(repo.existsBucketElement(PK, be.getId(), null, false));
		// The element exists when no company is given, but not for company c9, whose exclusion was
		// just merged.
		assertFalse("excluded for company c9", repo.existsBucketElement(PK, be.getId(), "c9", false));
	}

	@Test
	public void hotspotsAnd3DReferences() {
		ProjectHotspot h = new ProjectHotspot();
		h.getId().setProjectId(PID);
		h.getId().setHotspotId("h1");
		h.setTitle("Valve");
		h.setCreationDate(new Date());
		repo.insertProjectHotspot(PK, h);
		ProjectHotspotTag.ProjectHotspotTagId tid = new ProjectHotspotTag.ProjectHotspotTagId();
		tid.setProjectId(PID);
		tid.setHotspotId("h1");
		tid.setTagId("t1");
		repo.bulkInsertProjectHotspotTag(PK, Collections.singletonList(tid));
		// The hotspot is read back by its id with a null last argument; the tag row for t1 was
		// linked to it just before.
		assertEquals("Valve", repo.selectProjectHotspot(PK, h.getId(), null).getTitle());
		assertEquals(1, repo.listProjectHotspot(PK, PID, null).size());
		// The lookup with "valve" finds the hotspot titled "Valve", so the test expects title
		// matching to ignore case.
		assertNotNull(repo.selectProjectHotspotByTitle(PK, PID, "valve", null));

		// The 3D id pairs a point-of-view element u1 with a reference element u2.
		ProjectElement3DId id = new ProjectElement3DId();
		id.setProjectId(PID);
		id.setPovElementUuid("u1");
		id.setRefElementUuid("u2");
		repo.insertProjectElement3DShown(PK, id);
		assertTrue(repo.existsProjectElement3DShown(PK, id));
		assertEquals(1, repo.listProjectElement3DShown(PK, PID, "u1", null).size());
		ProjectElement3DPosition pos = new ProjectElement3DPosition();
		pos.setId(id);
		pos.setPosition(Position.ofLatLng(1.5, 2.5));
		// The update touches 0 rows because no position exists yet; the insert that follows
		// creates it.
		assertEquals(0, repo.updateProjectElement3DPosition(PK, pos, true));
		repo.insertProjectElement3DPosition(PK, pos, true);
		List<ProjectElement3DPosition> linked = repo.listProjectElement3DPosition(PK, PID, "u1", null, true);
		// The second value given to ofLatLng, 2.5, comes back from getYaw.
		assertEquals(2.5, linked.get(0).getPosition().getYaw(), 0);
		// A position stored with the flag true is not listed when the flag is false.
		assertTrue(repo.listProjectElement3DPosition(PK, PID, "u1", null, false).isEmpty());
		// Deleting the layer of point-of-view element u1 removes the single shown row inserted
		// above.
		assertEquals(1, repo.deleteLayerProjectElement3DShown(PK, PID, "u1"));
	}

	@Test
	public void filtersAndPresets() {
		ProjectFilter f = new ProjectFilter();
		f.setProjectId(PID);
		f.setFilter("{\"tags\":[]}");
		repo.insertProjectFilter(PK, f);
		// The filter is stored as JSON text and returned verbatim.
		assertEquals("{\"tags\":[]}", repo.selectProjectFilter(PK, PID).getFilter());
		ProjectPreset p = new ProjectPreset();
		p.setId("pr1");
		p.setProjectId(PID);
		p.setName("Mine");
		p.setPreset("{}");
		repo.bulkInsertProjectPreset(PK, Arrays.asList(p));
		assertEquals("Mine", repo.selectProjectPreset(PK, PID, "pr1").getName());
	}

	/**
	 * Builds a FOLDER bucket under PID whose folder is "/" plus the hash, for example "/b2".
	 */
	private static Bucket bucket(String hash) {
		Bucket b = new Bucket();
		b.getId().setProjectId(PID);
		b.getId().setHash(hash);
		b.setFolder("/" + hash);
		b.setType(Bucket.Type.FOLDER);
		return b;
	}
}
