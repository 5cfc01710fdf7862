package co.melnoria.plantview.stub.central;

import co.melnoria.plantview.stub.central.StubSettings.Account;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the central server's data services: the projects the editor calls create, update and
 * delete, the project data a publish uploads and a download returns, the storage elements and
 * storage settings of the companies, companies' download paths, the online worker's calls, the
 * audit records, the release check and the system parameters. Its state is kept in the data folder
 * (state.json, projects/&lt;id&gt;.data, audit.jsonl) so it survives a restart.
 */
final class CentralApi {

	private static final String[] EDITABLE = { "name", "description", "descriptionAutoOpen", "folder", "folderPath",
			"location", "backupAuto", "backupAutoKeepData", "scanLink" };

	private final ObjectMapper mapper;
	private final StubSettings settings;
	private final Path folder;
	private final ObjectNode state;

	CentralApi(ObjectMapper mapper, StubSettings settings, Path folder) throws IOException {
		this.mapper = mapper;
		this.settings = settings;
		this.folder = folder;
		Path file = folder.resolve("state.json");
		state = Files.exists(file) ? (ObjectNode) mapper.readTree(file.toFile()) : mapper.createObjectNode();
		for (String key : new String[] { "projects", "dataPaths", "elements", "usedSpace", "workspaces" }) {
			if (!state.has(key)) {
				state.putObject(key);
			}
		}
		Files.createDirectories(folder.resolve("projects"));
	}

	private ObjectNode map(String key) {
		return (ObjectNode) state.get(key);
	}

	private void save() {
		try {
			Path temp = folder.resolve("state.json.tmp");
			mapper.writerWithDefaultPrettyPrinter().writeValue(temp.toFile(), state);
			Files.move(temp, folder.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private Path dataFile(String projectId) {
		return folder.resolve("projects").resolve(projectId.replaceAll("[^A-Za-z0-9._-]", "_") + ".data");
	}

	// ---- sign-in and licence ------------------------------------------------------------------

	/**
	 * One workspace per account: the first workspace id seen is kept; another one is refused with
	 * 400402 unless the sign-in forces the change.
	 */
	synchronized void checkWorkspace(Account account, String workspaceId, boolean force) {
		if (workspaceId == null || workspaceId.isBlank()) {
			return;
		}
		JsonNode bound = map("workspaces").get(account.id);
		if (bound == null || force) {
			if (bound == null || !bound.asText().equals(workspaceId)) {
				map("workspaces").put(account.id, workspaceId);
				save();
			}
		} else if (!bound.asText().equals(workspaceId)) {
			throw new ApiError(400, 400402, "The account is in use on another workspace");
		}
	}

	/** This stand-in holds no licence: every sign-in and poll ends here. */
	ApiError licenceRefusal(Account account) {
		return settings.isExpired(account.companyId)
				? new ApiError(401, 401101, "The company licence has expired")
				: new ApiError(401, 401103, "No licence found for this account");
	}

	List<String> obsoleteAccountIds(JsonNode ids) {
		List<String> obsolete = new ArrayList<>();
		ids.forEach(id -> {
			if (settings.accountById(id.asText()) == null) obsolete.add(id.asText());
		});
		return obsolete;
	}

	// ---- online worker --------------------------------------------------------------------------

	List<ObjectNode> onlineConfig() {
		List<ObjectNode> companies = new ArrayList<>();
		for (String id : settings.companyIds()) {
			if (!settings.isExpired(id)) companies.add(settings.botCompanyNode(id));
		}
		return companies;
	}

	List<String> obsoleteCompanyIds(JsonNode ids) {
		List<String> obsolete = new ArrayList<>();
		ids.forEach(id -> {
			if (!settings.companyIds().contains(id.asText())) obsolete.add(id.asText());
		});
		return obsolete;
	}

	synchronized void usedSpace(String companyId, JsonNode diskSpaceInfo) {
		if (!settings.companyIds().contains(companyId)) {
			throw new ApiError(400, 400000, "Unknown company " + companyId);
		}
		ObjectNode record = diskSpaceInfo.deepCopy();
		record.put("reportDate", CentralServerStub.formatDate(new Date()));
		map("usedSpace").set(companyId, record);
		save();
	}

	Map<String, Integer> metadataRetention(JsonNode accountIds) {
		Map<String, Integer> days = new LinkedHashMap<>();
		accountIds.forEach(id -> {
			Account a = settings.accountById(id.asText());
			if (a != null && a.retentionDays != null) days.put(a.id, a.retentionDays);
		});
		return days;
	}

	// ---- projects -------------------------------------------------------------------------------

	private ObjectNode project(Account account, String projectId) {
		JsonNode p = projectId == null ? null : map("projects").get(projectId);
		if (p == null) {
			throw new ApiError(400, 400101, "The project " + projectId + " no longer exists on the server");
		}
		if (!p.path("ownerId").asText().equals(account.companyId)) {
			throw new ApiError(403, 403001, "Access to the project is denied");
		}
		return (ObjectNode) p;
	}

	private boolean writer(Account account, JsonNode project, String right) {
		for (JsonNode w : project.path("writers")) {
			if (account.id.equals(w.path("accountId").asText())) return w.path(right).asBoolean();
		}
		return false;
	}

	private ObjectNode owned(ObjectNode project) {
		ObjectNode p = project.deepCopy();
		String ownerId = p.path("ownerId").asText(null);
		p.set("owner", settings.companyNode(ownerId));
		p.put("storageActive", settings.storageProtocol(ownerId) != null);
		boolean loaded = false;
		for (JsonNode e : map("elements").path(p.path("id").asText())) {
			loaded |= e.path("uploaded").asBoolean();
		}
		p.put("storageLoaded", loaded);
		return p;
	}

	synchronized ObjectNode listOwned(Account account) {
		ArrayNode projects = mapper.createArrayNode();
		map("projects").forEach(p -> {
			if (p.path("ownerId").asText().equals(account.companyId)) projects.add(owned((ObjectNode) p));
		});
		ObjectNode wrapper = mapper.createObjectNode();
		wrapper.set("projects", projects);
		wrapper.put("canCreateProjects", account.createProjects);
		return wrapper;
	}

	synchronized ObjectNode projectOwned(Account account, String projectId) {
		return owned(project(account, projectId));
	}

	/**
	 * The projects a workspace holds still match the server when each one is still there and, once
	 * imported, carries the server's check-in date.
	 */
	synchronized boolean clientMatch(Account account, JsonNode clientProjects) {
		for (JsonNode cp : clientProjects) {
			JsonNode p = map("projects").get(cp.path("id").asText());
			if (p == null || !p.path("ownerId").asText().equals(account.companyId)) return false;
			if (cp.path("imported").asBoolean()
					&& !p.path("checkinDate").asText("").equals(cp.path("checkinDate").asText(""))) return false;
		}
		return true;
	}

	synchronized ObjectNode editorChecks(Account account, String projectId) {
		if (projectId != null) {
			project(account, projectId);
		}
		ObjectNode checks = mapper.createObjectNode();
		checks.put("createProject", account.createProjects);
		return checks;
	}

	private ObjectNode newProject(Account account, String name) {
		if (!account.createProjects) {
			throw new ApiError(403, 403001, "The account may not create projects");
		}
		ObjectNode p = mapper.createObjectNode();
		p.put("id", UUID.randomUUID().toString());
		p.put("name", name);
		p.put("ownerId", account.companyId);
		p.put("creatorId", account.companyId);
		p.put("createDate", CentralServerStub.formatDate(new Date()));
		ObjectNode w = p.putArray("writers").addObject();
		w.put("projectId", p.get("id").asText());
		w.put("accountId", account.id);
		ObjectNode acc = w.putObject("account");
		acc.put("id", account.id);
		acc.put("username", account.username);
		acc.put("companyId", account.companyId);
		acc.set("company", settings.companyNode(account.companyId));
		for (String right : new String[] { "editComplete", "analyze", "analyzeComplete", "canExport", "canImport",
				"advancedMerge", "publishActive" }) {
			w.put(right, true);
		}
		w.put("publishSaveMode", "BOTH");
		p.putArray("shares");
		return p;
	}

	synchronized ObjectNode createProject(Account account, JsonNode form) {
		if (!form.path("id").isMissingNode() && !form.get("id").isNull()) {
			throw new ApiError(400, 400000, "A new project has no id");
		}
		for (String owner : new String[] { "ownerId", "creatorId" }) {
			String given = form.path(owner).asText(null);
			if (given != null && !given.equals(account.companyId)) {
				throw new ApiError(403, 403001, "Projects are created for the account's own company");
			}
		}
		ObjectNode p = newProject(account, form.path("name").asText(null));
		copyEditable(form, p);
		// the editor sends the folder only: the project's folder path is its folder
		if (!p.hasNonNull("folderPath")) p.set("folderPath", p.get("folder"));
		map("projects").set(p.get("id").asText(), p);
		save();
		return p;
	}

	synchronized ObjectNode updateProject(Account account, JsonNode form) {
		ObjectNode p = project(account, form.path("id").asText(null));
		if (!writer(account, p, "editComplete")) {
			throw new ApiError(403, 403001, "The account may not edit this project");
		}
		copyEditable(form, p);
		save();
		return p;
	}

	private void copyEditable(JsonNode form, ObjectNode p) {
		for (String field : EDITABLE) {
			if (form.has(field)) p.set(field, form.get(field));
		}
	}

	synchronized ObjectNode deleteProject(Account account, String projectId) throws IOException {
		ObjectNode p = project(account, projectId);
		if (!writer(account, p, "editComplete")) {
			throw new ApiError(403, 403001, "The account may not delete this project");
		}
		map("projects").remove(projectId);
		map("dataPaths").remove(projectId);
		map("elements").remove(projectId);
		Files.deleteIfExists(dataFile(projectId));
		save();
		return p;
	}

	/** A project of another server joins this one: its metadata package becomes the project's data. */
	synchronized ObjectNode crossServerConnection(Account account, Map<String, Multipart.Part> parts) throws IOException {
		Multipart.Part meta = parts.get("metaData");
		if (meta == null || meta.content.length == 0) {
			throw new ApiError(400, 400201, "The project package is empty");
		}
		String name = meta.filename == null ? "project" : meta.filename.replaceFirst("\\.[^.]*$", "");
		ObjectNode p = newProject(account, name);
		// the project's master data comes from the package's project row (a gzipped JSON data set)
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(meta.content))) {
			JsonNode row = mapper.readTree(in).path("data").path("PROJECT").path(0);
			for (String[] f : new String[][] { { "name", "name" }, { "folder", "folder" }, { "folderPath", "folder_path" } }) {
				if (row.hasNonNull(f[1])) p.put(f[0], row.get(f[1]).asText());
			}
		} catch (IOException e) {
			throw new ApiError(400, 400201, "The project package is not a data set");
		}
		String id = p.get("id").asText();
		p.put("checkinDate", CentralServerStub.formatDate(new Date()));
		p.put("checkinAccountId", account.id);
		Files.write(dataFile(id), meta.content);
		Multipart.Part dataPath = parts.get("dataPath");
		if (dataPath != null && !dataPath.text().isBlank()) {
			map("dataPaths").put(id, dataPath.text());
		}
		map("projects").set(id, p);
		save();
		return p;
	}

	synchronized byte[] download(Account account, String projectId) throws IOException {
		project(account, projectId);
		Path file = dataFile(projectId);
		if (Files.notExists(file)) {
			throw new ApiError(400, 400101, "The project has not been published yet");
		}
		return withCheckin(Files.readAllBytes(file), map("projects").path(projectId));
	}

	/** The data set as served: its project row carries this server's check-in (date as epoch ms), the version the app compares. */
	private byte[] withCheckin(byte[] data, JsonNode p) throws IOException {
		if (!p.hasNonNull("checkinDate")) return data;
		ObjectNode set;
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			set = (ObjectNode) mapper.readTree(in);
		}
		for (JsonNode row : set.path("data").path("PROJECT")) {
			ObjectNode r = (ObjectNode) row;
			r.put("checkin_date", mapper.convertValue(p.get("checkinDate"), Date.class).getTime());
			r.put("checkin_account_id", p.path("checkinAccountId").asText(null));
			if (p.hasNonNull("checkinMessage")) r.put("checkin_message", p.get("checkinMessage").asText());
			else r.remove("checkin_message");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			mapper.writeValue(gz, set);
		}
		return out.toByteArray();
	}

	/** Keeps the uploaded project data (it is what the next download returns) and stamps the check-in. */
	synchronized String upload(Account account, String projectId, Map<String, Multipart.Part> parts) throws IOException {
		ObjectNode p = project(account, projectId);
		if (!writer(account, p, "publishActive")) {
			throw new ApiError(403, 403001, "The account may not publish this project");
		}
		Multipart.Part buffer = parts.get("projectBuffer");
		Multipart.Part importType = parts.get("importType");
		if (buffer == null || buffer.content.length == 0) {
			throw new ApiError(400, 400201, "The project data is empty");
		}
		if (importType == null || !importType.text().matches("REPLACE|INSERT_UPDATE")) {
			throw new ApiError(400, 400201, "Unknown import type");
		}
		Path temp = dataFile(projectId + ".part");
		Files.write(temp, buffer.content);
		Files.move(temp, dataFile(projectId), StandardCopyOption.REPLACE_EXISTING);
		String checkinDate = CentralServerStub.formatDate(new Date());
		p.put("checkinDate", checkinDate);
		p.put("checkinAccountId", account.id);
		Multipart.Part message = parts.get("message");
		p.put("checkinMessage", message == null ? null : message.text());
		save();
		return checkinDate;
	}

	/** The paths of the given companies and, always, of the account's own company. */
	Map<String, Object> companyPaths(Account account, JsonNode companyIds) {
		Map<String, List<String>> paths = new LinkedHashMap<>();
		if (account.companyId != null) paths.put(account.companyId, settings.companyPaths(account.companyId));
		companyIds.forEach(id -> {
			if (settings.companyIds().contains(id.asText())) paths.put(id.asText(), settings.companyPaths(id.asText()));
		});
		Map<String, Object> wrapper = new LinkedHashMap<>();
		wrapper.put("multiplePaths", paths);
		return wrapper;
	}

	// ---- storage --------------------------------------------------------------------------------

	private String protocol(ObjectNode project) {
		String protocol = settings.storageProtocol(project.path("ownerId").asText());
		if (protocol == null) {
			throw new ApiError(400, 400000, "The project's company has no storage");
		}
		return protocol;
	}

	private ObjectNode elements(String projectId) {
		ObjectNode all = map("elements");
		return all.has(projectId) ? (ObjectNode) all.get(projectId) : all.putObject(projectId);
	}

	private static String key(JsonNode id) {
		return id.path("bucketHash").asText() + "/" + id.path("bucketElementHash").asText();
	}

	synchronized ObjectNode storageElements(Account account, String projectId) {
		ObjectNode p = project(account, projectId);
		ObjectNode wrapper = mapper.createObjectNode();
		ObjectNode sp = wrapper.putObject("storageProject");
		sp.put("id", projectId);
		sp.put("projectId", projectId);
		sp.put("dataPath", map("dataPaths").path(projectId).asText(projectId));
		ObjectNode storage = sp.putObject("storage");
		storage.put("companyId", p.path("ownerId").asText());
		storage.put("protocol", protocol(p));
		ArrayNode list = wrapper.putArray("elements");
		map("elements").path(projectId).forEach(list::add);
		return wrapper;
	}

	ObjectNode storageSettings(Account account, String companyId, String protocol) {
		if (!companyId.equals(account.companyId)) {
			throw new ApiError(403, 403001, "Access to the company's storage is denied");
		}
		if (!protocol.equalsIgnoreCase(String.valueOf(settings.storageProtocol(companyId)))) {
			throw new ApiError(400, 400000, "The company has no " + protocol + " storage");
		}
		return settings.storageSettings(companyId);
	}

	synchronized boolean canStore(Account account, JsonNode element) {
		ObjectNode p = project(account, element.path("id").path("projectId").asText(null));
		return settings.storageProtocol(p.path("ownerId").asText()) != null && writer(account, p, "editComplete");
	}

	synchronized JsonNode store(Account account, JsonNode element) {
		if (!canStore(account, element)) {
			throw new ApiError(403, 403001, "The account may not store elements of this project");
		}
		elements(element.path("id").path("projectId").asText()).set(key(element.get("id")), element);
		save();
		return element;
	}

	synchronized boolean canRetrieve(Account account, JsonNode element) {
		JsonNode id = element.path("id");
		project(account, id.path("projectId").asText(null));
		return map("elements").path(id.path("projectId").asText()).path(key(id)).path("uploaded").asBoolean();
	}

	private ObjectNode storedElement(Account account, JsonNode id) {
		project(account, id.path("projectId").asText(null));
		JsonNode e = map("elements").path(id.path("projectId").asText()).get(key(id));
		if (e == null) {
			throw new ApiError(400, 400000, "No such storage element " + key(id));
		}
		return (ObjectNode) e;
	}

	synchronized void retrieve(Account account, JsonNode id) {
		ObjectNode e = storedElement(account, id);
		e.put("downloaded", true);
		e.put("downloadDate", CentralServerStub.formatDate(new Date()));
		save();
	}

	synchronized void clean(Account account, JsonNode id) {
		storedElement(account, id);
		if (!writer(account, project(account, id.path("projectId").asText()), "editComplete")) {
			throw new ApiError(403, 403001, "The account may not clean elements of this project");
		}
		ObjectNode elements = elements(id.path("projectId").asText());
		elements.remove(key(id));
		save();
	}

	// ---- auditing, releases, system parameters --------------------------------------------------

	synchronized void audit(Account account, String type, String phase, JsonNode record) throws IOException {
		ObjectNode line = mapper.createObjectNode();
		line.put("time", CentralServerStub.formatDate(new Date()));
		line.put("accountId", account.id);
		line.put("type", type);
		if (phase != null) line.put("phase", phase);
		line.set("record", record);
		Files.write(folder.resolve("audit.jsonl"), (mapper.writeValueAsString(line) + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** The release it holds, when that is newer than the client's version; otherwise null. */
	ObjectNode releaseCheck(String clientVersion) {
		String version = settings.release("version");
		if (version == null || compareVersions(version, clientVersion) <= 0) {
			return null;
		}
		ObjectNode release = mapper.createObjectNode();
		release.put("version", version);
		String date = settings.release("date");
		if (date != null) {
			release.put("releaseDate", CentralServerStub.formatDate(
					Date.from(LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant())));
		}
		release.put("url", settings.release("url"));
		return release;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("[^0-9]+");
		String[] y = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (u != v) return Long.compare(u, v);
		}
		return 0;
	}

	Map<String, String> systemParameters() {
		return settings.parameters();
	}
}
