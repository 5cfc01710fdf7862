/*
 * Reports disk space for a bot company's data location and pushes it to the online API. Root
 * figures come from the file system holding the company's active path, taken from the
 * configuration kept by BotConfigurationContextFactory. Per-project usage comes from
 * LocalStorageService. syncUsedSpaceAdministration sends the figures held by a worker context and
 * logs the outcome.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.components.env.Environment;
import co.melnoria.components.online.DiskSpaceInfo;
import co.melnoria.components.online.RootSpaceInfo;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.plantview.api.client.online.OnlineApi;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.service.LocalStorageService;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BotDiskSpaceService {
	
	private Logger logger = LoggerFactory.getLogger(BotDiskSpaceService.class);
	
	@Autowired
	private OnlineApi onlineApi;
	@Autowired
	private BotConfigurationContextFactory botConfigurationFactory;
	@Autowired
	private LocalStorageService storageService;
	
	/**
	 * Disk space of the company root path and of its projects
	 */
	public DiskSpaceInfo getDiskSpaceInfo(String botAccountId, String companyId) {
		// An unknown company id yields an empty root entry, but project usage is still listed for
		// it.
		DiskSpaceInfo diskSpaceInfo = new DiskSpaceInfo(resolveRootSpaceInfo(botAccountId, companyId));
		Map<String,Long> projectsSpace = storageService.listLocalStorageProjectDiskUsageByCompanyId(botAccountId, companyId);
		diskSpaceInfo.setProjectsSpace(projectsSpace);
		return diskSpaceInfo;
	}
	
	public DiskSpaceInfo getDiskSpaceInfo(String botAccountId, BotCompanyConfiguration botCompany) {
		DiskSpaceInfo diskSpaceInfo = new DiskSpaceInfo(resolveRootSpaceInfo(botAccountId, botCompany));
		return addProjectsSpace(botAccountId, diskSpaceInfo, botCompany.getId());
	}
	
	private DiskSpaceInfo addProjectsSpace(String botAccountId, DiskSpaceInfo diskSpaceInfo, String companyId) {
		Map<String,Long> projectsSpace = storageService.listLocalStorageProjectDiskUsageByCompanyId(botAccountId, companyId);
		diskSpaceInfo.setProjectsSpace(projectsSpace);
		return diskSpaceInfo;
	}
	
	public RootSpaceInfo resolveRootSpaceInfo(String botAccountId, String companyId) {
		// Looks the company up in the factory's current map, so the result depends on a prior
		// loadCompanyConfiguration.
		return resolveRootSpaceInfo(botAccountId, botConfigurationFactory.getBotCompanyConfiguration(companyId));
	}
	
	public RootSpaceInfo resolveRootSpaceInfo(String botAccountId, BotCompanyConfiguration botCompany) {
		RootSpaceInfo rootSpaceInfo = new RootSpaceInfo();
		// With no company or no active path, the result stays a freshly constructed RootSpaceInfo.
		if (botCompany != null) {
			Optional<Path> activePathOpt = botCompany.getActivePath();
			if (activePathOpt.isPresent()) {
				Path activePath = activePathOpt.get();
				// first level directory, resolved against the root so that it is not relative to the working directory
				File activePathRoot = Environment.isWindows() ? activePath.getRoot().toFile() : activePath.getRoot().resolve(activePath.getName(0)).toFile();
				rootSpaceInfo.setRootName( activePathRoot.getName() );
				rootSpaceInfo.setTotalSpace( activePathRoot.getTotalSpace() );
				rootSpaceInfo.setFreeSpace( activePathRoot.getFreeSpace() );
			}
		}
		return rootSpaceInfo;
	}
	
	/**
	 * Post worker context disk space usage synchronization
	 */
	public void syncUsedSpaceAdministration(BotWorkerContext workerContext) {
		// The public entry point always logs the step line before syncing.
		syncUsedSpaceAdministration(workerContext, true);
	}
	
	/**
	 * Post worker context disk space usage synchronization
	 */
	private void syncUsedSpaceAdministration(BotWorkerContext workerContext, boolean stepLog) {
		BotCompanyConfiguration companyConfig = workerContext.getCompanyConfiguration();
		Identity identity = workerContext.getIdentity();
		if (stepLog) {
			logger.info(workerContext.getLogMessage(""));
		}
		// Sends the disk space info already stored in the worker context, since nothing is
		// measured here. Response code 0 means success, and any other code is logged as an error
		// with its message.
		ResponseBase syncResponse = this.onlineApi.syncDiskSpaceUage(identity.getAccountId(), companyConfig.getId(), workerContext.getDiskSpaceInfo());
		if (syncResponse.getCode() == 0) {
			logger.info(workerContext.getLogMessage("disk space usage synchronised"));
		} else {
			logger.error(workerContext.getLogMessage("error synchronising disk space usage, error=" + syncResponse.getMessage()));
		}
	}
	
}
