/*
 * Serves endpoints that read and replace a project's ProjectFilter, passing the partition key to
 * ProjectFilterService. Read failures are logged and returned as an error message in the
 * ResponseWrapper. Update failures are handled the same way.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.service.ProjectFilterService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver.PartitionKey;
import co.melnoria.projects.domain.ProjectFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/controller/project/filters")
public class ProjectFilterAjaxController {

	protected final static Logger logger = LoggerFactory.getLogger(ProjectFilterAjaxController.class);

	@Autowired
	ProjectFilterService filterService;

	@Autowired
	LocalMessages messages;

	@GetMapping("{projectId}")
	@ResponseBody
	public ResponseWrapper<ProjectFilter> selectFilter(@PathVariable String projectId,
			@PartitionKey String partitionKey) {

		// The wrapper starts as CODE_OK, and only the catch block sets an error.
		ResponseWrapper<ProjectFilter> response = new ResponseWrapper<>();
		response.setCode(ResponseBase.CODE_OK);

		try {

			// The filter is looked up by the partition key and projectId.
			response.setResponse(this.filterService.selectProjectFilter(partitionKey, projectId));

		} catch (Throwable t) {
			ProjectFilterAjaxController.logger.error("ProjectFilter select", t);

			response.setMessageError(t.getMessage());
		}

		return response;

	}

	@PostMapping
	@ResponseBody
	public ResponseWrapper<ProjectFilter> updateFilter(@RequestBody ProjectFilter projectFilter,
			@PartitionKey String partitionKey) {

		// The wrapper is built around the submitted filter before the update runs, so on success
		// the client receives its own input back, not a value reread from the service.
		ResponseWrapper<ProjectFilter> response = ResponseWrapper.wrapOk(projectFilter);

		try {

			this.filterService.updateProjectFilter(partitionKey, projectFilter);

		} catch (Throwable t) {
			// The log line appends the filter's string form to identify which update failed.
			ProjectFilterAjaxController.logger.error("ProjectFilter update=" + projectFilter, t);

			response.setMessageError(t.getMessage());
		}

		return response;

	}

}
