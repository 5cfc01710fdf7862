/*
 * Serves files of the local installation, refusing every request while the server mode is public.
 * The paths of the log folder, log file, proxy PDF and ini file are resolved once in
 * afterPropertiesSet and only read by the handlers. plantviewLog renders the log file in the
 * textreader view, with the access-denied page as the public-mode answer. The other three handlers
 * pass one path to the explorer service and answer with a ResponseBase, which is a 401 in public
 * mode.
 */
package co.melnoria.plantview.local.web.controller.reader;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.plantview.local.components.service.FolderExplorerService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.online.ServerModeContextHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("textreader")
public class TextReaderController implements InitializingBean {

	protected static final Logger logger = LoggerFactory.getLogger(TextReaderController.class);

	@Autowired
	private FolderExplorerService explorerService;

	@Autowired
	private ServerModeInfoService modeInfoService;

	@Autowired
	private EnvironmentConfiguration environmentConfiguration;

	/**
	 * All five paths are absolute and stay null until afterPropertiesSet has run, so no handler
	 * may be invoked before bean initialisation.
	 */
	private Path logFolderPath;
	private Path logFilePath;
	private Path rootFolderPath;
	private Path proxyFilePath;
	private Path iniFilePath;

	@RequestMapping("plantview-log")
	public String plantviewLog(Map<String, Object> model) throws IOException {
		// A page request gets a redirect rather than the 401 body that the JSON handlers below
		// return.
		if (ServerModeContextHolder.getServerMode().isPublic()) {
			return "redirect:/errors/errorAccessDenied";
		}
		StringBuilder content = new StringBuilder();
		// The whole file is read into memory, and a "<br/>" follows each line so the view keeps
		// the line breaks. A missing or unreadable file propagates as an exception; a line that is
		// not valid UTF-8 fails inside the stream.
		try (BufferedReader reader = Files.newBufferedReader(logFilePath)) {
			reader
					.lines()
					.forEach(l -> content.append(l).append("<br/>"));
		}
		model.put("textreader_buffer", content);
		// Each backslash is doubled, so C:\logs\viinplan.log becomes C:\\logs\\viinplan.log.
		model.put("textreader_title", logFilePath.toString().replace("\\", "\\\\"));
		model.put("textreader_scroll_bottom", true);
		return "textreader";
	}

	@RequestMapping("plantview-log-folder")
	@ResponseBody
	public ResponseBase plantviewLogFolder() throws IOException {
		if (ServerModeContextHolder.getServerMode().isPublic()) {
			return ResponseBase.ko(401, "Unauthorized");
		}
		// Only the folder path is passed; the outcome of explore is not checked, so any call that
		// returns normally answers ok.
		explorerService.explore(logFolderPath);
		return ResponseBase.ok();
	}

	@RequestMapping("plantview-proxy")
	@ResponseBody
	public ResponseBase plantviewProxy() throws IOException {
		if (ServerModeContextHolder.getServerMode().isPublic()) {
			return ResponseBase.ko(401, "Unauthorized");
		}
		explorerService.explore(proxyFilePath);
		return ResponseBase.ok();
	}

	@RequestMapping("plantview-ini")
	@ResponseBody
	public ResponseBase plantviewIni() throws IOException {
		if (ServerModeContextHolder.getServerMode().isPublic()) {
			return ResponseBase.ko(401, "Unauthorized");
		}
		explorerService.explore(iniFilePath);
		return ResponseBase.ok();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// This runs after injection, so environmentConfiguration is available. A missing key falls
		// back to ".", which toAbsolutePath turns into the process working directory.
		logFolderPath = environmentConfiguration.getPath("viinplan.folderlog", Paths.get(".")).toAbsolutePath();
		logFilePath = logFolderPath.resolve("viinplan.log").toAbsolutePath();
		// The root folder is configured independently of the log folder; the proxy and ini files
		// are fixed names directly under it.
		rootFolderPath = environmentConfiguration.getPath("viinplan.rootpath", Paths.get(".")).toAbsolutePath();
		proxyFilePath = rootFolderPath.resolve("proxy.pdf").toAbsolutePath();
		iniFilePath = rootFolderPath.resolve("viinplan.l4j.ini").toAbsolutePath();
		// The resolved paths are logged only outside online mode.
		if (modeInfoService.notOnlineMode()) {
			logger.info("viinplan proxy      '" + proxyFilePath + "'");
			logger.info("viinplan ini        '" + iniFilePath + "'");
			logger.info("viinplan folder log '" + logFolderPath + "'");
		}
	}
}
