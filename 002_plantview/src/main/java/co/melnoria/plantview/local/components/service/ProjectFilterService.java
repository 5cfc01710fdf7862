/*
 * Reads and updates a project's filter within one partition. When no local filter exists and the
 * server is in online mode, it reads the filter stored under the bot account and copies it, along
 * with the bot's presets for that project, into the caller's partition. The class-level
 * transaction makes that read and copy one unit of work.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.projects.domain.ProjectFilter;
import co.melnoria.projects.domain.ProjectPreset;
import co.melnoria.projects.repository.ProjectsRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProjectFilterService {

	@Autowired
	private ProjectsRepository projectRespository;

	@Autowired
	private ServerModeInfoService modeInfoService;

	@Autowired
	private BotConfigurationContextFactory botContextFactory;

	public ProjectFilter selectProjectFilter(String partitionKey, String projectId) {
		ProjectFilter filter = projectRespository.selectProjectFilter(partitionKey, projectId);

		// If no local filters and OnLine mode, search from BOT
		if (filter == null && modeInfoService.isOnlineMode()) {
			Optional<String> botAccountIdOpt = botContextFactory.getBotAccountId();
			if (botAccountIdOpt.isPresent()) {
				filter = projectRespository.selectProjectFilter(botAccountIdOpt.get(), projectId);
				if (filter != null) {
					// Copied only when the bot has a filter, so the next call finds it locally;
					// presets follow, and the bulk insert is skipped for an empty list.
					projectRespository.insertProjectFilter(partitionKey, filter);

					List<ProjectPreset> presets = projectRespository.listProjectPreset(botAccountIdOpt.get(), projectId, null);
					if (!presets.isEmpty())
						projectRespository.bulkInsertProjectPreset(partitionKey, presets);
				}
			}
		}

		return filter;
	}

	public void updateProjectFilter(String partitionKey, ProjectFilter projectFilter) {
		projectRespository.updateProjectFilter(partitionKey, projectFilter);
	}
}
