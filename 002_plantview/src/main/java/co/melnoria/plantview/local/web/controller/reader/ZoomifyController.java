/*
 * Renders the zoomify view for a single element of a project's bucket. The project is taken from
 * the cache by partition key and id, and read permission is checked first. An unreadable project
 * ends in one of three outcomes: a redirect with a locked warning, an exception in online mode, or
 * the access-denied page. Only a readable project has its element existence checked, which throws
 * when the element is absent. Otherwise both the merged project and its local project go into the
 * model.
 */
package co.melnoria.plantview.local.web.controller.reader;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.exceptions.BucketElementNotFoundException;
import co.melnoria.plantview.local.components.exceptions.ProjectNotAvailableOnlineException;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.plantview.taglibs.smartadmin.tags.general.AlertTag;
import co.melnoria.projects.domain.Project;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@WebController
@RequestMapping("zoomify")
public class ZoomifyController {

    protected static final Logger logger = LoggerFactory.getLogger(ZoomifyController.class);

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ProjectElementService elementService;

    @Autowired
    private ServerModeInfoService modeInfoService;

    @Autowired
    private LocalMessages messages;


    /**
     * The ".+" patterns keep dots inside bucketHash and hash, which Spring would otherwise cut off
     * as a file extension on the path.
     */
    @RequestMapping("{projectId}/{bucketHash:.+}/{hash:.+}")
    public String zoomify(
            @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
            Map<String, Object> model,
            RedirectAttributes redirectAttributes,
            @PathVariable String projectId,
            @PathVariable String bucketHash,
            @PathVariable String hash,
            @RequestParam Optional<String> nodeId,
            @RequestParam Optional<String> parentId
    ) {
        ProjectMerged merged = projectService.projectMergedFromCache(partitionKey, projectId);
        // The branch order matters: a project that only allows a path change redirects to the
        // owned list even in online mode. The flash attribute carries the locked-project warning
        // across that redirect.
        if (merged.canNotRead()) {
            if (merged.canChangePathOnly()) {
                redirectAttributes.addFlashAttribute("alert_message", AlertTag.AlertMessageFactory.warning(messages.projectPlayerLocked(merged.getName())));
                return "redirect:/projects/list_owned";
            } else if (modeInfoService.isOnlineMode()) {
                // In online mode the missing read access surfaces as an exception instead of a
                // redirect.
                throw new ProjectNotAvailableOnlineException(merged);
            } else {
                return "redirect:/errors/errorAccessDenied";
            }
        }
        // Because this check runs after the permission check, a caller without read access gets
        // the access outcome whether or not the element exists.
        if (!elementService.existsBucketElement(merged, bucketHash, hash)) {
            throw new BucketElementNotFoundException(merged, bucketHash, hash);
        }
        // The view gets both the merged project and the local project derived from it.
        Project project = merged.local();
        model.put("merged", merged);
        model.put("project", project);
        return "zoomify";
    }

}
