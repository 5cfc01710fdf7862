/*
 * Creates a cross-server connection for the signed-in user through ProjectApiService and returns
 * the connected Project in a ResponseWrapper. The form has no @RequestBody annotation, so Spring
 * binds it from request parameters as a model attribute, not from a JSON body. Expected service
 * rejections and unexpected failures are reported differently.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.service.ApiServiceException;
import co.melnoria.plantview.api.service.ProjectApiService;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.projects.api.domain.CrossServerConnectionForm;
import co.melnoria.projects.domain.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/projects/cross-server-connection")
public class CrossServerConnectionAjaxController {
	protected static final Logger logger = LoggerFactory.getLogger(CrossServerConnectionAjaxController.class);

	@Autowired private ProjectApiService apiService;

	@PostMapping
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public ResponseWrapper<Project> crossServerConnection(@AuthenticationPrincipal UserPrincipal userPrincipal, 
			CrossServerConnectionForm crossServerConnection) {

		ResponseWrapper<Project> response = ResponseWrapper.wrapOk();
		try {
			Project connected = apiService.crossServerConnection(userPrincipal, crossServerConnection);
			response.setResponse(connected);
		} catch (ApiServiceException error) {
			// An ApiServiceException counts as an expected rejection. A new KO wrapper with its
			// message replaces the response, and nothing is logged.
			response = ResponseWrapper.wrapKo(error.getMessage());
		} catch (Exception error) {
			// Any other exception is logged with the account id and the original file name from
			// the form's metadata. It is then reported as an error using the cause message from
			// ThrowableUtils.
			logger.error("cross server connection accountId=".concat(userPrincipal.getAccountId()) 
					.concat(", file name=").concat(crossServerConnection.getMetaData().getOriginalFilename()), error);
			response.setMessageError(ThrowableUtils.resolveCauseMessage(error));
		}
		return response;
	}
}
