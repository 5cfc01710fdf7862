/*
 * Shared setup for task tests: builds a signed-in writer session, creates an owned local project
 * for that account and provides helpers that start a task through a form post and wait for it.
 * writerSession must run first. It fills accountId and session, which createProject and startTask
 * then read. Projects are synchronised into the local store and given a project path, and the
 * owned list is loaded once so later requests find the project.
 */
package co.melnoria.plantview.web.tasks;

import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.domain.ProjectPath;
import co.melnoria.plantview.local.components.repository.ProjectPathRepository;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.plantview.web.WebAppTestSupport;
import co.melnoria.projects.domain.ProjectAccount;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.projects.domain.ProjectWriter;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;

/**
 * Projects owned by a test principal that is the project's writer, on a local folder, and the session
 * of that principal (offline, as the anonymous sign-in is).
 */
public abstract class TaskJobsSupport extends WebAppTestSupport {

	@Autowired
	protected ProjectService projectService;
	@Autowired
	protected ProjectPathRepository pathRepository;
	@Autowired
	protected NetworkMonitor networkMonitor;
	@Autowired
	protected TaskService taskService;

	/**
	 * Set by writerSession; it holds a fresh random id each time that method runs.
	 */
	protected String accountId;
	/**
	 * The session that later requests are sent with; it is replaced on every writerSession call.
	 */
	protected MockHttpSession session;

	/** Replaces the anonymous principal of a signed-in session by a writer holding the given roles. */
	protected MockHttpSession writerSession(String... roles) throws Exception {
		// A random account id keeps tests apart; the username and company id are derived from it,
		// and createProject derives them the same way.
		accountId = "acc-" + UUID.randomUUID();
		Identity identity = new Identity();
		identity.setAccountId(accountId);
		identity.setUsername("user-" + accountId);
		identity.setCompanyId("co-" + accountId);
		identity.setCompanyName("company");
		identity.setProfileId("");
		identity.addAuthority("ROLE_READER");
		identity.addAuthority(UserPrincipal.ROLE_SHOW_CONTROLS);
		identity.addAuthority("ROLE_CREATE_PROJECT");
		for (String role : roles) {
			identity.addAuthority(role);
		}
		UserPrincipal principal = new UserPrincipal(identity);
		principal.setAuthenticated(true);
		// Starts from a signed-in anonymous session and swaps its security context for the writer
		// principal.
		session = anonymousSession();
		SecurityContextImpl context = new SecurityContextImpl();
		context.setAuthentication(principal);
		session.setAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY, context);
		// Pauses network checks for this account, with the reason "test".
		networkMonitor.pause(accountId, "test");
		return session;
	}

	/** A project of the session's account in root/<folder>, with every writer right; the project list is cached. */
	protected String createProject(Path root) throws Exception {
		// The project id is also used as its folder name, so the project lives at
		// root/<projectId>.
		String projectId = "p-" + UUID.randomUUID();
		ProjectCompany company = new ProjectCompany();
		company.setId("co-" + accountId);
		company.setName("company");
		company.setEnabled(true);
		ProjectAccount account = new ProjectAccount();
		account.setId(accountId);
		account.setUsername("user-" + accountId);
		account.setCompanyId(company.getId());
		account.setCompany(company);
		ProjectWriter writer = new ProjectWriter();
		writer.setProjectId(projectId);
		writer.setAccountId(accountId);
		writer.setAccount(account);
		// Gives the writer edit, analyse and publish rights so that the task endpoints accept it.
		writer.setEditComplete(true);
		writer.setAnalyze(true);
		writer.setAnalyzeComplete(true);
		writer.setPublishActive(true);
		ProjectOwned project = new ProjectOwned();
		project.setId(projectId);
		project.setName("name-" + projectId);
		project.setFolder(projectId);
		project.setFolderPath(projectId);
		project.setOwnerId(company.getId());
		project.setCreatorId(accountId);
		project.setCreateDate(new Date());
		project.setCheckinDate(new Date());
		project.setOwner(company);
		project.setWriters(Collections.singletonList(writer));
		project.setShares(Collections.emptyList());
		// Stores the project locally as if it had come from a sync; no central server is contacted
		// here.
		projectService.synchronizeLocalProject(accountId, project);
		Files.createDirectories(root.resolve(projectId));
		ProjectPath path = new ProjectPath();
		path.setProjectId(projectId);
		// The path record holds the parent folder; the project folder is found under it by the
		// project's folder name.
		path.setFolder(root.toString());
		path.setEnabled(true);
		path.setCreationDate(new Date());
		pathRepository.insertProjectPath(accountId, path);
		// Loading the owned list once fills the cached project list that later requests rely on.
		mvc.perform(get("/projects/list_owned").session(session)).andExpect(status().isOk());
		return projectId;
	}

	/** Posts a task start to /{path}/{projectId} and returns the task id of the console it redirects to. */
	protected String startTask(String path, String projectId, String... params) throws Exception {
		// The params array is read as name/value pairs, so it must have an even length; an odd
		// count throws on the last name.
		var request = post("/" + path + "/" + projectId).session(session).with(csrf());
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		// The start must redirect. Any redirect outside /<path>/<projectId>/ counts as a refusal
		// and fails the test.
		String url = mvc.perform(request).andExpect(status().is3xxRedirection()).andReturn().getResponse().getRedirectedUrl();
		String prefix = "/" + path + "/" + projectId + "/";
		if (!url.startsWith(prefix)) {
			throw new AssertionError("refused: " + url);
		}
		// Example: for path "analyzer" and project "p-1", a redirect to "/analyzer/p-1/t9" yields
		// task id "t9".
		return url.substring(prefix.length());
	}

	/** Waits (bounded) until the task has ended, and returns it. */
	protected Task awaitEnd(String taskId) throws InterruptedException {
		// Up to 300 polls at 100 ms, about 30 seconds, before the test fails.
		for (int i = 0; i < 300; i++) {
			Task task = taskService.selectTask(taskId);
			// A task may not be stored yet right after the start, so null is treated as not yet
			// ended.
			if (task != null && task.isTerminated()) {
				return task;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("task " + taskId + " did not end");
	}
}
