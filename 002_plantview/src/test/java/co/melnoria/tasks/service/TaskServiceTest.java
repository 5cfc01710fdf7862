/*
 * Tests TaskService on a fresh in-memory HSQLDB for each test, built from the tasks migration
 * script. No Spring context is used: the TaskRepository mapper from an auto-commit session is
 * injected into the service by reflection. One test walks a task through start, progress, cancel
 * request and end, and the lookups by name and project. The other runs the cleanup and cancel
 * calls. start fixes the init date of each task so that "last" lookups are deterministic.
 */
package co.melnoria.tasks.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.melnoria.tasks.TaskContext;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.repository.TaskRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Task life cycle through TaskService on the tasks table of V2_1__tasks.sql (HSQLDB in memory).
 */
public class TaskServiceTest {

	private SqlSession session;
	private TaskService service;

	@Before
	public void setUp() throws Exception {
		// System.nanoTime in the URL gives each test its own database; in-memory databases with
		// the same name are shared within the JVM.
		DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:hsqldb:mem:tasks" + System.nanoTime(), "SA", "");
		try (java.sql.Connection c = dataSource.getConnection()) {
			ScriptUtils.executeSqlScript(c, new ClassPathResource("db/migration/V2_1__tasks.sql"));
		}
		Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
		configuration.addMapper(TaskRepository.class);
		session = new SqlSessionFactoryBuilder().build(configuration).openSession(true);
		service = new TaskService();
		// The string must match the service's field name; no injection happens otherwise.
		ReflectionTestUtils.setField(service, "taskRepository", session.getMapper(TaskRepository.class));
	}

	@After
	public void tearDown() {
		session.close();
	}

	private Task start(String name, String projectId, long initMillis) {
		// Every task is in partition "acc", named after its project, and started now; the init
		// date is then overwritten with a fixed value.
		Task task = Task.builder().partitionKey("acc").name(name).project(projectId, "Project " + projectId).startNow().build();
		task.setInitDate(new Date(initMillis));
		service.insertTask(task);
		return task;
	}

	@Test
	public void lifeCycle() {
		Task old = start("STORE", "p1", 1000);
		old.setState(Task.State.DONE);
		old.setEndDate(new Date(2000));
		service.endTask(old);
		Task task = start("STORE", "p1", 3000);

		// The ended task is no longer active; only the one started at 3000 is.
		assertEquals(1, service.listActiveTask("acc", "STORE").size());
		// Of the two STORE tasks of p1, the one started at 3000 is newer than the one started at
		// 1000.
		assertEquals(task.getId(), service.lastProjectTaskByName("acc", "p1", "STORE").getId());
		assertTrue(service.selectTask(task.getId()).isRunning());

		TaskContext context = TaskContext.instance().forTask(task).withService(service);
		context.withTargetTotal(2).targetDone();
		context.reset();
		// After a total of 2, one targetDone and a reset, the stored count reads 1.
		assertEquals(Integer.valueOf(1), service.selectTask(task.getId()).getTargetDone());

		// a cancel request written from a bare task only changes the state
		service.updateTask(Task.builderById(task.getId()).state(Task.State.CANCELLING).build());
		Task cancelling = service.selectTask(task.getId());
		assertEquals(Task.State.CANCELLING, cancelling.getState());
		assertEquals("p1", cancelling.getProjectId());
		// Project and target total written earlier survive the state-only update.
		assertEquals(Integer.valueOf(2), cancelling.getTargetTotal());

		task.setState(Task.State.CANCELLED);
		service.endTask(task);
		Task ended = service.selectTask(task.getId());
		assertTrue(ended.isTerminated());
		assertFalse(ended.isRunning());
		assertTrue(service.listActiveTask(null, "STORE").isEmpty());

		// The map is keyed by task name, and a name with no task, such as RETRIEVE, maps to null.
		Map<String, Task> last = service.mapLastProjectTaskByName("acc", "p1", Arrays.asList("STORE", "RETRIEVE"));
		assertEquals(task.getId(), last.get("STORE").getId());
		assertNull(last.get("RETRIEVE"));
		assertEquals(task.getId(), service.listLastProjectTask("acc", "STORE").get("p1").getId());
		// Both STORE tasks remain, ended or not.
		assertEquals(2, service.listTasks(Task.builderByName("STORE").build()).size());
	}

	@Test
	public void maintenanceKeepsLatestAndCancelsLeftovers() {
		Task a = start("RETRIEVE", "p1", 1000);
		a.setState(Task.State.DONE);
		a.setEndDate(new Date(2000));
		service.endTask(a);
		Task b = start("RETRIEVE", "p2", 3000);
		b.setState(Task.State.ERROR);
		b.setEndDate(new Date(4000));
		service.endTask(b);
		Task running = start("ANALYZER", "p1", 5000);

		// For each partition and name, the newest ended task is the cutoff, and older ended tasks
		// of that name are deleted. RETRIEVE a, ended at 2000, goes because b ended at 4000; b
		// stays even though its state is ERROR.
		for (Task last : service.listLastExecutedGroupByTaskByNameAndEndDate()) {
			service.deleteTaskByNameAndLessThanEndDate(last.getPartitionKey(), last.getName(), last.getEndDate());
		}
		assertNull(service.selectTask(a.getId()));
		assertEquals(Task.State.ERROR, service.selectTask(b.getId()).getState());

		// Only the ANALYZER task is still running, so exactly one task is cancelled.
		assertEquals(1, service.cancelRunning(new Date()));
		assertEquals(Task.State.CANCELLED, service.selectTask(running.getId()).getState());

		// Deleting by project p2 removes b; deleting by partition "acc" then removes the rest.
		service.deleteAllTaskByProjectId("acc", "p2");
		assertNull(service.selectTask(b.getId()));
		service.deleteAllTaskByPartitionKey("acc");
		assertTrue(service.listTasks(Task.builderByName("ANALYZER").build()).isEmpty());
	}
}
