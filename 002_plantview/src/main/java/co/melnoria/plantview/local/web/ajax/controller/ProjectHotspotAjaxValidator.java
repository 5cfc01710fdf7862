/*
 * Remote title validator for hotspots: it answers true when the project has no hotspot with the
 * given title, otherwise a JSON string holding a localized error message. Every outcome, including
 * a failure, is sent with HTTP 200, so clients tell valid from invalid by the body's type.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.projects.domain.ProjectHotspot;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/validator/project/hotspots")
public class ProjectHotspotAjaxValidator {


	@Autowired
	private ProjectElementService elementService;

	@Autowired
	private LocalMessages messages;

	@PostMapping("title")
	@ResponseBody
	public ResponseEntity<?> titleValidator(@RequestParam String projectId
	, @RequestParam String title
	, @PartitionKey String partitionKey) {

		ResponseEntity<?> response = null;
		try {
			// The lookup is by title within one partition and project; null means the title is
			// free.
			ProjectHotspot existing = elementService.selectHotspotByTitle(partitionKey, projectId, title);
			if(existing != null) {
				String errorMessage = messages.getMessage("vld.hotspot.title.remote", new Object[]{title});
				// If the existing hotspot has an exclusion entry, the exclusion-specific message
				// replaces the generic one.
				if(elementService.existsHotspotExclusion(partitionKey, projectId, existing.getId().getHotspotId())) {
					errorMessage = messages.getMessage("vld.hotspot.title.remote_exclusion", new Object[]{title});
				}
				// quoteAsString escapes quotes, backslashes and control characters, and the outer
				// quotes make the body a JSON string literal; a message containing say "x" is sent
				// as "say \"x\"" wrapped in quotes.
				response = new ResponseEntity<>("\""+new String(JsonStringEncoder.getInstance().quoteAsString(errorMessage))+"\"", HttpStatus.OK);
			} else {
				response = new ResponseEntity<>(Boolean.TRUE, HttpStatus.OK);
			}
		} catch (Throwable x) {
			// Any failure yields the generic localized message, which is wrapped in quotes but not
			// passed through the encoder.
			response = new ResponseEntity<>("\""+messages.projectIOGenericException()+"\"", HttpStatus.OK);
		}

		return response;
	}
}
