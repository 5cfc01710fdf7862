/*
 * Retention driven by the cloud: the online API reports which local account ids carry a metadata
 * retention and for how many days, and each expired identity either loses its projects without
 * unpublished changes or, when none of its projects has any, is truncated outright. An offline
 * network, an access error or a non-OK response yields an empty map, so the pass only logs that no
 * users were found.
 */
package co.melnoria.plantview.local.components.online.retention;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.online.OnlineApi;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.projects.domain.Project;
import co.melnoria.projects.domain.ProjectOwned;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.ResourceAccessException;

public class OnlineRetentionWorker extends MetadataRetentionWorkerAdapter {

	protected Logger logger = LoggerFactory.getLogger(OnlineRetentionWorker.class);

	@Autowired
	protected ProjectService projectService;
	@Autowired
	private NetworkMonitor networkMonitor;
	@Autowired
	private OnlineApi onlineApi;
	@Autowired
	private ApiCodeDecoder apiCodeDecoder;
	
	@Override
	protected Map<String, Integer> buildIdentityRetentionDaysMap(Identity botIdentity, Map<String, Identity> identityMap) {
		// Checked first so no API call is attempted while offline; the empty map makes work log at
		// debug level and skip all cleanup.
		NetworkStatus networkStatus = networkMonitor.verifyNetwork(botIdentity.getAccountId());
		if (networkStatus.isOffline()) {
			logger.warn("Network status is offline: {}", networkStatus.message());
			return Collections.emptyMap();
		}
		//ask the cloud which of the local identities have a metadata retention
		Set<String> ids = identityMap.keySet();
		ResponseWrapper<Map<String, Integer>> accountIdsResponse = null;
		try {
			accountIdsResponse = onlineApi.findAccountWithMetadataRetention(botIdentity.getAccountId(), ids);
		} catch (ResourceAccessException x) {
			// Only ResourceAccessException is caught here; any other exception from the call
			// propagates out of work.
			logger.error("Error finding users with cloud metadata retention", ThrowableUtils.resolveCause(x));
			return Collections.emptyMap();
		}
		// The returned map is used as is, so only the account ids the cloud returns, with its day
		// counts, are considered.
		if (ResponeStatus.isOK(accountIdsResponse)) {
			return accountIdsResponse.getResponse();
		} else {
			logger.error("Error finding users with cloud metadata retention. Bot username: '{}'. Error message: {}", botIdentity.getUsername(), apiCodeDecoder.decodeMessage(accountIdsResponse));
			return Collections.emptyMap();
		}
	}

	@Override
	protected void cleanIdentityMetadata(Identity botIdentity, Identity identity) {

		String accountId = identity.getAccountId();
		String userDetails = buildUserDetails(identity);
		
		try {
			
			// The account's local projects are listed once; hasUnpublishedChanges is then asked
			// once per project, and the resulting id set drives both the truncate decision and the
			// loop below.
			List<ProjectOwned> localProjects = projectService.listLocalProjects(accountId);
			
			//find ids of all the projects with unpublished changes
			Set<String> unpubIds = localProjects.stream()
					.map(Project::getId)
					.filter(projectId -> projectService.hasUnpublishedChanges(accountId, projectId))
					.collect(Collectors.toSet());

			// Example: with projects A, B and C where only B has unpublished changes, A and C are
			// deleted and B is retained; with no such project the whole identity is truncated
			// instead.
			if (unpubIds.isEmpty()) {
				//truncate identity metadata
				identityService.truncateIdentity(accountId);
				//print truncate message
				logger.info("{} - truncated", userDetails);
			} else {
				//cycle all the projects not in the list of unpubIds and delete them
				for (ProjectOwned project : localProjects) {
					if (!unpubIds.contains(project.getId())) {
						projectService.deleteProject(accountId, project.getId());
						//print delete message
						logger.info("{} - {} '{}' deleted", userDetails, 
								project.getId(), project.getName());
					} else {
						//print retained message
						logger.info("{} - {} '{}' retained", userDetails, 
								project.getId(), project.getName());
					}
				}
			}
		} catch (Throwable x) {
			// Catching Throwable keeps a failure for one identity from ending the pass for the
			// rest; deletions made before the failure stay done.
			logger.error(userDetails.concat(" - error cleaning metadata"), ThrowableUtils.resolveCause(x));
		}
	}
	
	@Override
	protected Logger getLogger() {
		return logger;
	}

}
