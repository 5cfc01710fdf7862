package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.io.service.FileExplorer;
import co.melnoria.plantview.local.components.io.utils.WindowsPathValidator;

import java.nio.file.Paths;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerMapping;

@WebController
@RequestMapping("ajax/controller/fileexplorer")
public class FileExplorerAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(FileExplorerAjaxController.class);

    /**
     * A blank or missing path yields the default FileView, and any Throwable while building the
     * view is logged at info level and also yields the default view, so this endpoint always
     * answers 200; a missing onlydir counts as false.
     */
    @ResponseBody
    @RequestMapping
    public ResponseEntity<?> serve(@RequestParam(required = false) String path, @RequestParam(required = false) Boolean onlydir,
            @RequestParam(required = false) String pattern) {
        FileExplorer.FileView fileView = null;
        try {
            if (path != null && !path.trim().isEmpty()) {
                fileView = new FileExplorer.FileView(Paths.get(path), (onlydir == null ? false : onlydir), pattern);
            } else {
                fileView = new FileExplorer.FileView();
            }
        } catch (Throwable t) {
            logger.info("explore " + path + " onlydir=" + onlydir + " pattern=" + pattern + ", " + t.getMessage());
            fileView = new FileExplorer.FileView();
        }
        return new ResponseEntity<>(fileView, HttpStatus.OK);
    }

    /**
     * Example: a request ending in explore/C/Users/docs.json gives the remainder "C/Users/docs"
     * and the names "C:" plus two backslashes, "Users" and "docs", which Paths.get joins. A bare
     * explore/ gives null names and the default view, and any failure returns 404 with no body.
     */
    @ResponseBody
    @RequestMapping(value = "explore/**")
    public ResponseEntity<?> serve(@RequestParam(required = false) Boolean onlydir, @RequestParam(required = false) String pattern,
            HttpServletRequest request, HttpServletResponse response) {
        final String remainder = extractPathFromPattern(request);
        final String[] names = extractPathNames(remainder);
        FileExplorer.FileView fileView = null;
        try {
            if (names == null) {
                fileView = new FileExplorer.FileView();
            } else {
                fileView = new FileExplorer.FileView(
                        Paths.get(names[0],
                                Arrays.copyOfRange(names, 1, names.length)),
                        (onlydir == null ? false : onlydir), pattern);
            }
            return new ResponseEntity<>(fileView, HttpStatus.OK);
        } catch (Throwable t) {
            logger.error("explore " + remainder, t);
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }

    @ResponseBody
    @RequestMapping(value = "checkpath")
    public ResponseEntity<?> checkpath(@RequestParam String path) {
        return ResponseEntity.ok(WindowsPathValidator.validate(path));
    }

    public static String[] extractPathNames(String remainder) {
        // Null is the signal for "no path given", so callers must check for it before indexing the
        // array.
        if (remainder.equals("/") || remainder.isEmpty()) {
            return null;
        } else {
            // Dropping one leading slash keeps split from producing an empty first element, so
            // "/D/x" becomes "D" and "x" rather than "", "D" and "x".
            String[] names = remainder.startsWith("/") ? remainder.substring(1).split("/") : remainder.split("/");
            // First one should be drive partition
            names[0] = names[0].concat(":\\\\");
            return names;
        }
    }

    public static String extractPathFromPattern(final HttpServletRequest request) {
        final String path = (String) request.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE);
        final String bestMatchPattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);

        AntPathMatcher apm = new AntPathMatcher();
        String finalPath = apm.extractPathWithinPattern(bestMatchPattern, path);

        // ".json" is stripped before ".xml", so "a.xml.json" becomes "a" but "a.json.xml" becomes
        // "a.json".
        finalPath = removeTail(finalPath, ".json");
        finalPath = removeTail(finalPath, ".xml");

        return finalPath;
    }

    /**
     * Removes one trailing occurrence of trash, or returns source unchanged when it is absent; for
     * example, "x.json" with ".json" gives "x".
     */
    public static String removeTail(final String source, final String trash) {
        if (source.endsWith(trash)) {
            return source.substring(0, source.length() - trash.length());
        }
        return source;
    }
}
