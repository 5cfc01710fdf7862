/*
 * Calls the remote projects service's sync endpoints: listing owned projects, checking whether a
 * client-side project list matches the server, and downloading or uploading a project's binary
 * buffer. Each method gets a RestTemplate for the partition key, calls endpointURL with its path
 * and returns the body. A RestClientErrorException is caught and returned as a ResponseWrapper
 * holding the exception's ResponseBase. Download differs because the body is read as raw bytes, so
 * the method builds the wrapper itself.
 */
package co.melnoria.plantview.api.client.projects;

import co.melnoria.components.rest.ByteArrayAsFileResource;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.AbstractApi;
import co.melnoria.plantview.api.client.RestResponseErrorHandler;
import co.melnoria.projects.data.movement.ImportType;
import co.melnoria.projects.domain.ProjectsOwnedListWrapper;
import co.melnoria.projects.sync.ClientProject;

import java.util.Date;
import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Service
public class ProjectEndPointClient extends AbstractApi {

	public ResponseWrapper<ProjectsOwnedListWrapper> getProjectsOwnedList(String partitionKey) {
		RestTemplate restTemplate = template(partitionKey);

		ResponseEntity<ResponseWrapper<ProjectsOwnedListWrapper>> responseEntity = null;

		try {
			responseEntity = restTemplate.exchange(endpointURL("/projects/list_owned"), HttpMethod.GET, buildRequestEntity(),
					new ParameterizedTypeReference<ResponseWrapper<ProjectsOwnedListWrapper>>() {
					});
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			return new ResponseWrapper<>(e.getResponseBase());
		}

		return responseEntity.getBody();
	}

	public ResponseWrapper<Boolean> clientProjectsMatch(String partitionKey, List<ClientProject> clientProjects, boolean isOnline) {
		RestTemplate restTemplate = template(partitionKey);

		ResponseEntity<ResponseWrapper<Boolean>> responseEntity = null;

		try {
			// With isOnline true the path is "/projects/client_match?online=true"; with false no
			// query parameter is sent at all, rather than online=false.
			String path = "/projects/client_match".concat(isOnline ? "?online=true" : "");
			
			responseEntity = restTemplate.exchange(endpointURL(path), HttpMethod.POST,
					buildRequestEntity(clientProjects), new ParameterizedTypeReference<ResponseWrapper<Boolean>>() {
					});
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			return new ResponseWrapper<>(e.getResponseBase());
		}

		return responseEntity.getBody();
	}

	public ResponseWrapper<byte[]> download(String partitionKey, String projectId) {
		RestTemplate restTemplate = template(partitionKey);

		ResponseEntity<byte[]> responseEntity = null;

		try {
			// The body is requested as byte[] rather than as a ResponseWrapper, so no status or
			// error fields come from the body itself.
			responseEntity = restTemplate.exchange(endpointURL("/projects/download/".concat(projectId)), HttpMethod.GET,
					buildRequestEntity(), byte[].class);
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			return new ResponseWrapper<>(e.getResponseBase());
		}

		ResponseWrapper<byte[]> responseWrapper = new ResponseWrapper<>(responseEntity.getBody());

		// The HTTP status is copied into the hand-built wrapper because a raw byte body carries
		// none; a 200 reply yields status 200 alongside the bytes.
		responseWrapper.setStatus(responseEntity.getStatusCode().value());

		return responseWrapper;
	}

	public ResponseWrapper<Date> upload(String partitionKey, String projectId, byte[] projectBuffer,
			ImportType importType, String message) {
		RestTemplate restTemplate = template(partitionKey);

		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();

		// The buffer goes out as a file part named projectBuffer, with the same fixed string as
		// its filename.
		form.add("projectBuffer", new ByteArrayAsFileResource(projectBuffer, "projectBuffer"));

		// importType is sent by enum name, so a null importType throws NullPointerException here,
		// before any request is made.
		form.add("importType", importType.name());

		form.add("message", message);

		ResponseEntity<ResponseWrapper<Date>> responseEntity = null;

		try {
			// projectId fills the {projectId} URI variable through RestTemplate's template
			// expansion, which encodes it, unlike the concat-built paths elsewhere.
			responseEntity = restTemplate.exchange(endpointURL("/projects/upload/{projectId}"), HttpMethod.POST,
					buildRequestEntity(form), new ParameterizedTypeReference<ResponseWrapper<Date>>() {
					}, projectId);
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			return new ResponseWrapper<>(e.getResponseBase());
		}

		return responseEntity.getBody();
	}

}
