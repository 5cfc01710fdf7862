/*
 * Sends project editor operations to the remote projects service: editor checks, ownership lookup,
 * create, update, delete and cross-server connection. Each goes through the get, put, post or
 * delete helper inherited from AbstractApi, keyed by a partition key. The shared
 * ParameterizedTypeReference constants tell those helpers how to deserialize the generic
 * ResponseWrapper bodies. Cross-server connection first runs the uploaded metadata file through
 * PackageService, then sends the extracted buffer with the data path as a form.
 */
package co.melnoria.plantview.api.client.projects;

import co.melnoria.components.rest.ByteArrayAsFileResource;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.AbstractApi;
import co.melnoria.plantview.local.components.exchange.PackageService;
import co.melnoria.projects.api.domain.CrossServerConnectionForm;
import co.melnoria.projects.api.domain.ProjectEditorChecks;
import co.melnoria.projects.api.domain.ProjectForm;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectOwned;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ProjectApiClient extends AbstractApi {

	/**
	 * Created once and reused; the anonymous subclass exists only to capture the full generic
	 * type, which a plain Class literal cannot express.
	 */
	static final ParameterizedTypeReference<ResponseWrapper<ProjectEditorChecks>> editorChecksResponseType = new ParameterizedTypeReference<ResponseWrapper<ProjectEditorChecks>>() {
	};

	public ResponseWrapper<ProjectEditorChecks> getProjectEditorChecks(String partitionKey, String projectId) {

		// A null projectId gives "/projects/editor-checks" with no query; "p1" gives
		// "/projects/editor-checks?projectId=p1".
		final String path = "/projects/editor-checks".concat(Optional.ofNullable(projectId).map(id -> "?projectId=".concat(id)).orElse(""));

		return get(partitionKey, path, editorChecksResponseType);
	}

	static final ParameterizedTypeReference<ResponseWrapper<ProjectOwned>> projectOwnedResponseType = new ParameterizedTypeReference<ResponseWrapper<ProjectOwned>>() {
	};

	public ResponseWrapper<ProjectOwned> getProjectOwned(String partitionKey, String projectId) {

		// projectId must be non-null, as String.concat throws NullPointerException on a null
		// argument.
		final String path = "/projects/owned/".concat(projectId);

		return get(partitionKey, path, projectOwnedResponseType);
	}

	static final ParameterizedTypeReference<ResponseWrapper<Project>> projectResponseType = new ParameterizedTypeReference<ResponseWrapper<Project>>() {
	};

	public ResponseWrapper<Project> createProject(String partitionKey, ProjectForm project) {

		final String path = "/projects/editor";

		// Create and update share the same path and differ only in verb: create goes through put,
		// update through post.
		return put(partitionKey, path, project, projectResponseType);
	}

	public ResponseWrapper<Project> updateProject(String partitionKey, ProjectForm project) {

		final String path = "/projects/editor";

		return post(partitionKey, path, project, projectResponseType);
	}

	public ResponseWrapper<Project> deleteProject(String partitionKey, String projectId) {
		final String path = "/projects/editor/".concat(projectId);

		return delete(partitionKey, path, projectResponseType);
	}

	public ResponseWrapper<Project> crossServerConnection(String partitionKey, CrossServerConnectionForm crossServerConnection) {

		final MultipartFile multipartMetaData = crossServerConnection.getMetaData();

		// Conversion happens before anything is sent, so a failure in package extraction aborts
		// the call with a RuntimeException and no request is made.
		final byte[] metaData = convertMultipartFileToProjectStream(partitionKey, multipartMetaData);

		final String dataPath = crossServerConnection.getDataPath();

		final String path = "/projects/cross-server-connection";

		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();

		// The file part keeps the uploaded original filename, but its bytes are the extracted
		// package buffer rather than the raw upload.
		form.add("metaData", new ByteArrayAsFileResource(metaData, multipartMetaData.getOriginalFilename()));

		form.add("dataPath", dataPath);

		return post(partitionKey, path, form, projectResponseType);
	}

	@Autowired
	private PackageService packageService;

	/**
	 * Reads the multipart bytes and passes them, with the original filename, to
	 * PackageService.extractPackage, returning the resulting package's buffer. Any exception,
	 * including IOException from getBytes, is rethrown wrapped in a RuntimeException, so callers
	 * need no checked handling.
	 */
	protected byte[] convertMultipartFileToProjectStream(String partitionKey, MultipartFile multipart) {
		PackageService.ProjectPackage pack = null;
		try {
			pack = packageService.extractPackage(partitionKey, multipart.getOriginalFilename(), multipart.getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return pack.getBuffer();
	}

}
