/*
 * Reads and writes the per-project VT settings through the projects repository, keyed by a
 * partition key and a project id. When no row exists and the server runs in online mode,
 * selectSettings seeds the caller's partition with a copy. The copy comes from the bot account's
 * settings for the same project id, or from built-in defaults when the bot has none. Updates and
 * resets write first and then re-read, so callers get the stored row rather than their argument.
 * The ProjectMerged overload calls back through the Spring bean, so the transactional proxy also
 * covers the nested call.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.projects.domain.ProjectVtSettings;
import co.melnoria.projects.repository.ProjectsRepository;

import java.util.Optional;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProjectVtSettingsService implements ApplicationContextAware {

    @Autowired
    private ProjectsRepository projectRespository;
    @Autowired
    private ServerModeInfoService modeInfoService;
    @Autowired
    private BotConfigurationContextFactory botContextFactory;

    private ApplicationContext applicationContext;

    /**
     * The account id of the merged project serves as the partition key.
     */
    public ProjectVtSettings selectSettings(ProjectMerged projectMerged) {
        return self().selectSettings(projectMerged.getAccountId(), projectMerged.getId());
    }

    public ProjectVtSettings selectSettings(String partitionKey, String projectId) {
        ProjectVtSettings settings = projectRespository.selectProjectVtSettings(partitionKey, projectId);

        // Seeding happens only in online mode; outside it a missing row is returned as null.
        if(settings == null && modeInfoService.isOnlineMode()) {
            // copy the bot defaults into the current project
            Optional<String> botAccountIdOpt = botContextFactory.getBotAccountId();
            if(!botAccountIdOpt.isPresent()) {
                // Here settings is still null, so null is returned and nothing is inserted when no
                // bot account id is available.
                return settings;
            }

            String botAccountId = botAccountIdOpt.get();
            // Looks up the bot partition's row for the same project id, which serves as the
            // template for the new project.
            settings = projectRespository.selectProjectVtSettings(botAccountId, projectId);
            if(settings == null) {
                settings = ProjectVtSettings.defaultSettings(projectId);
            }

            // Stored under the caller's partition, so the next call finds a row and skips the
            // seeding branch.
            projectRespository.insertProjectVtSettings(partitionKey, settings);
        }

        return settings;
    }

    public ProjectVtSettings resetSettings(String partitionKey, String projectId) {
        // A reset is an update with fresh defaults for the same project id, so it also returns the
        // re-read row.
        return updateSettings(partitionKey, ProjectVtSettings.defaultSettings(projectId));
    }

    public ProjectVtSettings updateSettings(String partitionKey, ProjectVtSettings settings) {
        projectRespository.updateProjectVtSettings(partitionKey, settings);
        // Re-reads by the settings' own project id, so the result reflects what the repository
        // stored.
        return projectRespository.selectProjectVtSettings(partitionKey, settings.getProjectId());
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }


    /**
     * Fetching this class from the context returns the Spring-managed bean, so calls through it
     * pass the transactional proxy that a plain this-call would bypass.
     */
    private ProjectVtSettingsService self() {
        return applicationContext.getBean(ProjectVtSettingsService.class);
    }

}
