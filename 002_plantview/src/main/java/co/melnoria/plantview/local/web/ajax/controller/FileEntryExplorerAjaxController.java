/*
 * Lists the directory entries under a requested directory and checks path strings with
 * WindowsPathValidator. The explore handler turns the optional dir parameter into a FileEntry
 * through FileEntryFactory. It then asks FileEntryExplorer for the directories under that entry's
 * path and returns both as an Exploration. The validate handler returns the validator's result
 * directly.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.io.explorer.ExplorationException;
import co.melnoria.components.io.explorer.FileEntry;
import co.melnoria.components.io.explorer.FileEntryExplorer;
import co.melnoria.components.io.explorer.FileEntryFactory;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.io.utils.WindowsPathValidator;

import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/controller/explore")
public class FileEntryExplorerAjaxController {
	protected static final Logger logger = LoggerFactory.getLogger(FileEntryExplorerAjaxController.class);
	@Autowired private FileEntryExplorer explorer;
	
	/**
	 * Pairs the explored entry with its listed entries. Instances come only from build, and the
	 * getters expose both fields to the response body.
	 */
	public static class Exploration {
		FileEntry view;
		List<FileEntry> entries;
		public FileEntry getView() {
			return view;
		}
		public List<FileEntry> getEntries() {
			return entries;
		}
		private Exploration(FileEntry view, List<FileEntry> entries) {
			this.view = view;
			this.entries = entries;
		}
		static Exploration build(FileEntry view, List<FileEntry> entries) {
			return new Exploration(view, entries);		
		}
	}
	
	@ResponseBody @GetMapping
	public ResponseWrapper<Exploration> explore(@RequestParam Optional<String> dir) {
		ResponseWrapper<Exploration> response = ResponseWrapper.wrapOk();
		// A dir value such as C:\data becomes a Path first. With no dir parameter the factory
		// receives null, and the entry explored then is whatever FileEntryFactory builds for null.
		FileEntry origin = FileEntryFactory.buildForPath(dir.map(value -> Paths.get(value)).orElse(null));	
		try {
			List<FileEntry> entries = explorer.exploreOnlyDir(origin.getPath());
			response.setResponse(Exploration.build(origin, entries));
		} catch(ExplorationException error) {
			// An ExplorationException is returned as a KO wrapper with its message and is not
			// logged. Other exceptions are logged with the Optional's string form, such as
			// Optional[C:\data] or Optional.empty, and returned as an error.
			response = ResponseWrapper.wrapKo(error.getMessage());
		} catch (Exception error) {
			logger.error("Exploration of ".concat(dir.toString()), error);
			response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
		}
		return response;
	}

	@ResponseBody @GetMapping("validate")
	public ResponseEntity<?> checkpath(@RequestParam String path) {
		// Always answers HTTP 200 with whatever WindowsPathValidator returns as the body, so the
		// outcome of the check travels only in that body.
		return ResponseEntity.ok(WindowsPathValidator.validate(path));
	}
}
