/*
 * Runs DatabaseBackupService against a real HSQLDB file database in a temporary folder, reached
 * through MyBatis with a DatabaseRepository mapper and a DatabaseService, and checks the archives
 * it leaves in the backup folder. setUp seeds one table so that a backup has known content. It
 * also replaces TaskService with an anonymous subclass whose active ANALYZER list is the shared
 * activeAnalyses field, which a test may fill before calling run. tearDown shuts the database down
 * before closing the session.
 */
package co.melnoria.plantview.local.components.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.melnoria.plantview.config.MyBatisConfguration;
import co.melnoria.plantview.local.components.repository.DatabaseRepository;
import co.melnoria.plantview.local.components.service.DatabaseService;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.hsqldb.jdbc.JDBCDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/** Backups of an embedded file database, their retention, and the skip while an analysis runs. */
public class DatabaseBackupServiceTest {

	private Path folder;
	private SqlSession session;
	/**
	 * Returned for the ANALYZER task name; adding a task here makes the service see a running
	 * analysis.
	 */
	private final List<Task> activeAnalyses = new ArrayList<>();
	private DatabaseBackupService service;

	@Before
	public void setUp() throws Exception {
		folder = Files.createTempDirectory("h5-backup");
		JDBCDataSource dataSource = new JDBCDataSource();
		// The file: URL puts the database files under folder/db with the base name plantview,
		// which is why the archive is expected to hold plantview.script.
		dataSource.setUrl("jdbc:hsqldb:file:" + folder.resolve("db/plantview"));
		dataSource.setUser("SA");
		// One known row gives the backup a statement to look for, stored by HSQLDB in its script
		// as INSERT INTO KEPT VALUES(1).
		try (Connection c = dataSource.getConnection(); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE kept (id INT)");
			s.execute("INSERT INTO kept VALUES (1)");
		}
		Configuration configuration = new Configuration(new Environment("h5", new JdbcTransactionFactory(), dataSource));
		configuration.addMapper(DatabaseRepository.class);
		// true opens the session in autocommit mode, so the seeded data and later reads need no
		// commit.
		session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
		DatabaseService database = new DatabaseService();
		ReflectionTestUtils.setField(database, "database", session.getMapper(DatabaseRepository.class));

		service = new DatabaseBackupService();
		service.database = database;
		service.myBatisConfiguration = new MyBatisConfguration();
		service.taskService = new TaskService() {
			@Override
			public List<Task> listActiveTask(String partitionKey, String name) {
				return "ANALYZER".equals(name) ? activeAnalyses : new ArrayList<>();
			}
		};
		service.backupPath = Files.createDirectories(folder.resolve("backup"));
		service.backupPrefix = "db-";
		service.backupType = "BLOCK";
		// With retention 2, a run that adds one archive to two existing prefixed ones leaves only
		// the two newest.
		service.backupRetention = 2;
	}

	@After
	public void tearDown() throws Exception {
		// SHUTDOWN closes the file database and releases its files; it runs on the session's own
		// connection, so it must come before session.close.
		try (Statement s = session.getConnection().createStatement()) {
			s.execute("SHUTDOWN");
		}
		session.close();
	}

	private List<String> backups() throws Exception {
		// Files.list holds a directory handle, hence try-with-resources; sorting the names makes
		// the index-based assertions stable.
		try (java.util.stream.Stream<Path> files = Files.list(service.backupPath)) {
			return files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	@Test
	public void backupWritesAnArchiveAndKeepsTheNewestRetentionCount() throws Exception {
		// Two older archives carry the prefix and one does not; only the prefixed ones are subject
		// to retention.
		Files.createFile(service.backupPath.resolve("db-2000_01_01-00_00_00.tar.gz"));
		Files.createFile(service.backupPath.resolve("db-2000_01_02-00_00_00.tar.gz"));
		Files.createFile(service.backupPath.resolve("other.tar.gz"));

		service.run();

		List<String> names = backups();
		// Worked case: three prefixed archives exist after the run and retention is 2, so
		// 2000_01_01 is removed, while other.tar.gz stays because it lacks the db- prefix. Sorted,
		// the new name (current year) falls between 2000_01_02 and other.
		assertEquals(3, names.size());
		assertEquals(Arrays.asList("db-2000_01_02-00_00_00.tar.gz", "other.tar.gz"), Arrays.asList(names.get(0), names.get(2)));
		String fresh = names.get(1);
		assertTrue(fresh, fresh.matches("db-\\d{4}_\\d{2}_\\d{2}-\\d{2}_\\d{2}_\\d{2}\\.tar\\.gz"));
		try (InputStream in = new GZIPInputStream(Files.newInputStream(service.backupPath.resolve(fresh)))) {
			// ISO-8859-1 maps every byte to one char, so the binary tar content can be searched as
			// text.
			String tar = new String(in.readAllBytes(), "ISO-8859-1");
			assertTrue(tar.contains("plantview.script") && tar.contains("INSERT INTO KEPT VALUES(1)"));
		}
	}

	@Test
	public void backupIsSkippedWhileAnAnalysisRuns() throws Exception {
		// Makes listActiveTask return a non-empty list for ANALYZER, so run must write no archive
		// at all.
		activeAnalyses.add(new Task());
		service.run();
		assertTrue(backups().isEmpty());
	}
}
