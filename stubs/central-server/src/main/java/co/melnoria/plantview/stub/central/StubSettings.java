package co.melnoria.plantview.stub.central;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Stand-in for the central server's own administration data (accounts, companies, their storage
 * servers and download paths, the current release, the system parameters): read from
 * settings.properties in the data folder; a commented template is written there when it is absent.
 */
final class StubSettings {

	static final class Account {
		String username;
		String password;
		String id;
		String companyId;
		boolean createProjects;
		Integer retentionDays;
	}

	private static final String TEMPLATE = String.join("\n",
			"# Central server stand-in settings (read at start).",
			"# Accounts: account.<username>.password/.id/.company/.createProjects/.retentionDays",
			"account.user@example.com.password=secret",
			"account.user@example.com.id=acc-1",
			"account.user@example.com.company=cmp1",
			"account.user@example.com.createProjects=true",
			"# Companies: company.<id>.name/.secret/.enabled/.shareOut/.expiredLock/.profileId/.userAgentId",
			"#   .expiration (yyyy-MM-dd)/.diskSpace (GB)/.paths (download-all base folders, ';' separated)",
			"#   .storage (FTP, SFTP or DROPBOX) and .storage.host/.port/.username/.password/.rootFolder",
			"#   (Dropbox: .storage.accessToken/.rootFolder/.apiHost/.contentHost/.scheme)",
			"company.cmp1.name=Example company",
			"company.cmp1.paths=${HOME}/plantview-data",
			"company.cmp1.storage=FTP",
			"company.cmp1.storage.host=127.0.0.1",
			"company.cmp1.storage.port=2121",
			"company.cmp1.storage.username=storage",
			"company.cmp1.storage.password=storage",
			"company.cmp1.storage.rootFolder=/",
			"# Latest workspace release, compared with the version a workspace reports",
			"release.version=1.0",
			"release.date=2024-01-01",
			"release.url=http://127.0.0.1/downloads/plantview",
			"# System parameters (/system/parameters/urls): parameter.<key>",
			"parameter.registrationUrl=http://127.0.0.1/registration",
			"parameter.registrationWebUrl=http://127.0.0.1/registration",
			"parameter.forgotPasswordUrl=http://127.0.0.1/forgot-password",
			"parameter.termsUrl=http://127.0.0.1/terms",
			"parameter.impressumUrl=http://127.0.0.1/impressum",
			"parameter.downloadUrl=http://127.0.0.1/downloads",
			"parameter.resourcesUrl=http://127.0.0.1/resources",
			"parameter.supportLink=http://127.0.0.1/support",
			"parameter.supportPhone=+00 000 000",
			"parameter.defaultMask=",
			"");

	private final Properties props = new Properties();
	private final Map<String, Account> accounts = new LinkedHashMap<>();

	StubSettings(Path folder) throws IOException {
		Path file = folder.resolve("settings.properties");
		if (Files.notExists(file)) {
			Files.write(file, TEMPLATE.getBytes(StandardCharsets.UTF_8));
		}
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			props.load(in);
		}
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith("account.") && key.endsWith(".password")) {
				String username = key.substring("account.".length(), key.length() - ".password".length());
				Account a = new Account();
				a.username = username;
				a.password = props.getProperty(key);
				a.id = props.getProperty("account." + username + ".id", username);
				a.companyId = props.getProperty("account." + username + ".company");
				a.createProjects = Boolean.parseBoolean(props.getProperty("account." + username + ".createProjects"));
				String days = props.getProperty("account." + username + ".retentionDays");
				a.retentionDays = days == null || days.isBlank() ? null : Integer.valueOf(days.trim());
				accounts.put(username, a);
			}
		}
	}

	Account account(String username) {
		return accounts.get(username);
	}

	Account accountById(String accountId) {
		return accounts.values().stream().filter(a -> a.id.equals(accountId)).findFirst().orElse(null);
	}

	Set<String> companyIds() {
		return props.stringPropertyNames().stream().filter(k -> k.startsWith("company."))
				.map(k -> k.substring("company.".length())).filter(k -> k.indexOf('.') > 0)
				.map(k -> k.substring(0, k.indexOf('.'))).collect(Collectors.toCollection(TreeSet::new));
	}

	private String company(String id, String key) {
		String v = props.getProperty("company." + id + "." + key);
		return v == null || v.isBlank() ? null : v.trim();
	}

	Date expiration(String companyId) {
		String v = company(companyId, "expiration");
		return v == null ? null : Date.from(LocalDate.parse(v).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	boolean isExpired(String companyId) {
		Date expiration = expiration(companyId);
		return expiration != null && expiration.before(new Date());
	}

	/** The company in the ProjectCompany shape, or null when unknown. */
	ObjectNode companyNode(String id) {
		if (id == null || !companyIds().contains(id)) {
			return null;
		}
		ObjectNode n = JsonNodeFactory.instance.objectNode();
		n.put("id", id);
		n.put("name", company(id, "name"));
		n.put("secret", company(id, "secret"));
		n.put("enabled", !"false".equals(company(id, "enabled")));
		n.put("expiredLock", "true".equals(company(id, "expiredLock")));
		n.put("profileId", company(id, "profileId"));
		n.put("shareOut", !"false".equals(company(id, "shareOut")));
		n.put("userAgent", company(id, "userAgentId") != null);
		return n;
	}

	/** The company in the BotCompany shape. */
	ObjectNode botCompanyNode(String id) {
		ObjectNode n = companyNode(id);
		Date expiration = expiration(id);
		if (expiration != null) {
			n.put("expiration", CentralServerStub.formatDate(expiration));
		}
		n.put("userAgentId", company(id, "userAgentId"));
		String diskSpace = company(id, "diskSpace");
		n.put("diskSpace", diskSpace == null ? 0L : Long.parseLong(diskSpace));
		return n;
	}

	List<String> companyPaths(String companyId) {
		String v = company(companyId, "paths");
		return v == null ? new ArrayList<>()
				: Arrays.stream(v.split(";")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
	}

	/** FTP, SFTP or DROPBOX, or null when the company has no storage. */
	String storageProtocol(String companyId) {
		String v = companyId == null ? null : company(companyId, "storage");
		return v == null ? null : v.toUpperCase();
	}

	/** The storage server settings in the FTPSettings/SFTPSettings/DropboxSettings shape of the protocol. */
	ObjectNode storageSettings(String companyId) {
		ObjectNode n = JsonNodeFactory.instance.objectNode();
		if ("DROPBOX".equals(storageProtocol(companyId))) {
			for (String key : new String[] { "accessToken", "rootFolder", "apiHost", "contentHost", "scheme" }) {
				n.put(key, company(companyId, "storage." + key));
			}
		} else {
			n.put("host", company(companyId, "storage.host"));
			String port = company(companyId, "storage.port");
			n.put("port", port == null ? 0 : Integer.parseInt(port));
			n.put("username", company(companyId, "storage.username"));
			n.put("password", company(companyId, "storage.password"));
			n.put("rootFolder", company(companyId, "storage.rootFolder"));
		}
		return n;
	}

	String release(String key) {
		String v = props.getProperty("release." + key);
		return v == null || v.isBlank() ? null : v.trim();
	}

	Map<String, String> parameters() {
		Map<String, String> map = new LinkedHashMap<>();
		new TreeSet<>(props.stringPropertyNames()).stream().filter(k -> k.startsWith("parameter."))
				.forEach(k -> map.put(k.substring("parameter.".length()), props.getProperty(k)));
		return map;
	}
}
