/*
 * Bundles everything one bot run needs for one company: the services, helper workers, the company
 * configuration, the account identity and the project list, all passed in once through the
 * constructor. The workers (cache analyzer, cleaner, data downloader, server-version fetcher) are
 * handed this context back on each call, so they reach services and log formatting through it.
 * Project cache analysis is memoized per project id for the life of the context. Company-level
 * checks (expiry, paths, space limits) read the configuration or the filesystem fresh on each
 * call. A run ends with finalizeBotWorkContext, which records the outcome as a BotWorkerResult.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.components.online.DiskSpaceInfo;
import co.melnoria.components.online.RootSpaceInfo;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.analyzer.engine.AnalyzerContextFactory;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.io.service.IOService;
import co.melnoria.plantview.local.components.online.BotCacheAnalyzer.CacheContext;
import co.melnoria.plantview.local.components.service.LocalStorageService;
import co.melnoria.plantview.local.components.service.ProjectCleanerService;
import co.melnoria.plantview.local.components.service.ProjectDataMoveService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ProjectService;
import co.melnoria.plantview.local.components.service.StorageDownloadService;
import co.melnoria.plantview.local.components.service.StorageProjectService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.projects.domain.BaseBucketElement.BucketElementId;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectOwned;
import co.melnoria.storage.domain.StorageElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.time.FastDateFormat;

public class BotWorkerContext {

  /**
   * Shared date-time pattern with a fixed English locale; commons-lang FastDateFormat is
   * thread-safe, so one static instance can serve every worker.
   */
  public static final FastDateFormat FORMAT_DATE_TIME_ISO = FastDateFormat
      .getInstance("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

  /**
   * Company id as text, set in the constructor and used as the first token of every log line built
   * below.
   */
  private String id;

  /**
   * Stays null until finalizeBotWorkContext is called.
   */
  private BotWorkerResult botWorkerResult;

  private LocalMessages messages;
  private ProjectDataMoveService dataMoveService;
  private StorageProjectService storageProjectService;
  private LocalStorageService storageService;
  private StorageDownloadService downloadService;
  private ProjectService projectService;
  private ProjectElementService elementService;
  private IOService ioService;
  private BotCompanyConfiguration companyConfig;
  private Identity identity;
  private List<ProjectMerged> projects;

  private AnalyzerContextFactory analyzerContextFactory;
  private ProjectCleanerService cleanerService;

  private BotCacheAnalyzer cacheAnalyzer;
  private BotProjectDataCleaner projectCleaner;
  private BotProjectDataDownloader projectDownloader;
  private BotProjectMetaDownloader serverVersion;

  private BotDiskSpaceService diskSpaceService;

  /**
   * Two independent flags, both false until set; setting one does not change the other.
   */
  private boolean locked;
  private boolean unlocked;


  public LocalMessages getMessages() {
    return messages;
  }

  public ProjectDataMoveService getProjectDataMoveService() {
    return dataMoveService;
  }

  public StorageProjectService getStorageProjectService() {
    return storageProjectService;
  }

  public LocalStorageService getStorageService() {
    return storageService;
  }

  public StorageDownloadService getDownloadService() {
    return downloadService;
  }

  public ProjectService getProjectService() {
    return projectService;
  }

  public ProjectElementService getElementService() {
    return elementService;
  }

  public IOService getIOService() {
    return ioService;
  }

  public AnalyzerContextFactory getAnalyzerContextFactory() {
    return analyzerContextFactory;
  }

  public ProjectCleanerService getCleanerService() {
    return cleanerService;
  }

  /**
   * Overloaded accessor pair: the boolean-argument form sets the flag, the no-argument form reads
   * it.
   */
  public void locked(boolean locked) {
    this.locked = locked;
  }

  public boolean locked() {
    return locked;
  }

  public void unlocked(boolean unlocked) {
    this.unlocked = unlocked;
  }

  public boolean unlocked() {
    return unlocked;
  }

  public BotConfiguration getConfig() {
    return companyConfig.getConfig();
  }

  public BotCompanyConfiguration getCompanyConfiguration() {
    return companyConfig;
  }

  public Identity getIdentity() {
    return identity;
  }

  /**
   * Returns the same configuration object as getCompanyConfiguration, typed as its ProjectCompany
   * view.
   */
  public ProjectCompany getProjectCompany() {
    return companyConfig;
  }

  public List<ProjectMerged> getProjects() {
    return projects;
  }

  public Path pluginFolderPath(ProjectMerged project) {
    return ioService.pluginService()
        .pluginFolderPath(project.localPath(), project.local());
  }

  /**
   * Per-run memo of cache analysis keyed by project id; a null result is stored but still counts
   * as a miss on the next lookup, so it is recomputed.
   */
  private Map<String, CacheContext> cacheContexts = new HashMap<>();

  /**
   * Runs the cache analyzer only the first time a project id is seen; later calls for the same id
   * return the stored context without touching disk again.
   */
  public CacheContext analyzeProjectCache(ProjectMerged project) {
    CacheContext cacheContext = cacheContexts.get(project.getId());
    if (cacheContext == null) {
      cacheContext = cacheAnalyzer.importProjectCachePath(this, project);
      cacheContexts.put(project.getId(), cacheContext);
    }
    return cacheContext;
  }

  public void cleanProjectData(ProjectMerged project) {
    projectCleaner.clean(this, project);
  }

  public void downloadProjectData(ProjectMerged project, boolean forceDownload) {
    projectDownloader.download(this, project, forceDownload);
  }

  /**
   * Passes a null path, leaving the fetcher to work without an explicit project folder.
   */
  public void getServerVersion(ProjectMerged project) {
    serverVersion.get(this, project, null);
  }

  public void getServerVersion(ProjectMerged project, Path projectPath) {
    serverVersion.get(this, project, projectPath);
  }

  public void synchronizeLocalProject(ProjectOwned projectOwned) {
    projectService.synchronizeLocalProjectOtherTables(getAccountId(), projectOwned);
  }

  /**
   * Reloads the local owned record for the project and attaches it to the same instance, which is
   * returned for chaining rather than copied.
   */
  public ProjectMerged updateProjectMergedWithLocal(ProjectMerged project) {
    ProjectOwned local = selectLocalProjectOwned(project.getId());
    project.local(local);
    return project;
  }

  public ProjectOwned selectLocalProjectOwned(String projectId) {
    return projectService.selectLocalProjectOwned(getAccountId(), projectId);
  }

  /**
   * Both storage queries below are scoped by the current account and this company's id.
   */
  public List<StorageElement> listStorageElementWithoutDiskUsage() {
    return storageService.listLocalStorageElementWithoutDiskUsageByCompanyId(getAccountId(),
        companyConfig.getId());
  }

  public long selectLocalStorageUsedSpace() {
    return storageService.selectLocalStorageDiskUsageByCompanyId(getAccountId(),
        companyConfig.getId());
  }

  public BotWorkerContext(
      LocalMessages messages,
      ProjectDataMoveService dataMoveService,
      StorageProjectService storageProjectService,
      LocalStorageService storageService,
      StorageDownloadService downloadService,
      ProjectService projectService,
      ProjectElementService elementService,
      IOService ioService,
      AnalyzerContextFactory analyzerContextFactory,
      ProjectCleanerService cleanerService,
      BotCacheAnalyzer cacheAnalyzer,
      BotProjectDataCleaner projectCleaner,
      BotProjectDataDownloader projectDownloader,
      BotProjectMetaDownloader serverVersion,
      BotDiskSpaceService diskSpaceService,
      BotCompanyConfiguration companyConfig,
      Identity identity,
      List<ProjectMerged> projects
  ) {
    this.messages = messages;
    this.dataMoveService = dataMoveService;
    this.storageProjectService = storageProjectService;
    this.storageService = storageService;
    this.downloadService = downloadService;
    this.projectService = projectService;
    this.elementService = elementService;
    this.ioService = ioService;
    this.analyzerContextFactory = analyzerContextFactory;
    this.cleanerService = cleanerService;
    this.cacheAnalyzer = cacheAnalyzer;
    this.projectCleaner = projectCleaner;
    this.projectDownloader = projectDownloader;
    this.serverVersion = serverVersion;
    this.diskSpaceService = diskSpaceService;
    this.companyConfig = companyConfig;
    this.identity = identity;
    this.projects = projects;

    // prefix of every log message, so it must not carry the company secret
    this.id = String.valueOf(companyConfig.getId());
  }

  public BotWorkerResult getBotWorkerResult() {
    return botWorkerResult;
  }

  /**
   * Builds the result from this context and the error (null meaning success) and keeps it, so
   * getBotWorkerResult returns it afterwards.
   */
  public BotWorkerResult finalizeBotWorkContext(Throwable error) {
    this.botWorkerResult = new BotWorkerResult(this, error);
    return this.botWorkerResult;
  }

  /**
   * Example: id "42" and message "done" give "42 - done".
   */
  public String getLogMessage(String message) {
    return id.concat(" - ").concat(message);
  }

  public String getLogMessage(ProjectMerged merged, String message) {
    return getLogProjectId(merged)
        .concat(" - ")
        .concat(message);
  }

  public String getLogMessage(ProjectOwned owned, String message) {
    return getLogProjectId(owned)
        .concat(" - ")
        .concat(message);
  }

  /**
   * Builds the project prefix, then the bracketed bucket element, then the message after " - ".
   */
  public String getLogMessage(ProjectMerged merged, BucketElementId beid, String message) {
    return getLogProjectId(merged)
        .concat(" ")
        .concat(" ")
        .concat(bucketElementId(beid))
        .concat(" - ")
        .concat(message);
  }

  /**
   * Example: id "42", name "Plant", project id "p1", bucket hash "b", hash "h" and message "ok"
   * give "42 [Plant] p1 [b/h] - ok".
   */
  public String getLogMessage(ProjectOwned owned, BucketElementId beid, String message) {
    return getLogProjectId(owned)
        .concat(" ")
        .concat(bucketElementId(beid))
        .concat(" - ")
        .concat(message);
  }

  private String getLogProjectId(ProjectMerged merged) {
    return getLogProjectId(merged.getName(), merged.getId());
  }

  private String getLogProjectId(ProjectOwned owned) {
    return getLogProjectId(owned.getName(), owned.getId());
  }

  /**
   * Shared prefix for the project-level messages: company id, bracketed project name, then project
   * id.
   */
  private String getLogProjectId(String name, String projectId) {
    return id.concat(" [")
        .concat(name)
        .concat("] ")
        .concat(projectId);
  }

  private String bucketElementId(BucketElementId beid) {
    return "["
        .concat(beid.getBucketHash())
        .concat("/")
        .concat(beid.getHash())
        .concat("]");
  }

  public String getAccountId() {
    return identity.getAccountId();
  }


  /* PROJECT COMPANY */

  public boolean isExpired() {
    return getCompanyConfiguration().isExpired();
  }

  public boolean notExpired() {
    return !isExpired();
  }

  public boolean existsPath() {
    return Files.exists(getPath());
  }

  public boolean notExistsPath() {
    return !existsPath();
  }

  public boolean isSmartDownload() {
    return companyConfig.getConfig().isSmartDownload();
  }

  /**
   * Made absolute so existence checks and logging do not depend on the process working directory.
   */
  public Path getPath() {
    return getCompanyConfiguration().getPath()
        .toAbsolutePath();
  }

  public boolean existsLockedPath() {
    return Files.exists(getLockedPath());
  }

  public Path getLockedPath() {
    return getCompanyConfiguration().getLockedPath()
        .toAbsolutePath();
  }

  public long getMaxSpace() {
    return getCompanyConfiguration().getMaxSpace();
  }

  public long getMaxSpaceInBytes() {
    return getCompanyConfiguration().getMaxSpaceInBytes();
  }

  /**
   * A max space of zero or less means no limit is in force.
   */
  public boolean isMaxSpaceActive() {
    return getCompanyConfiguration().getMaxSpace() > 0;
  }

  public boolean notMaxSpaceActive() {
    return !isMaxSpaceActive();
  }

  /**
   * Prefers the normal company path and falls back to the locked path; empty when neither exists
   * on disk.
   */
  public Optional<Path> getActivePath() {
    return Optional.ofNullable(existsPath() ? getPath()
        : existsLockedPath() ? getLockedPath() : null);
  }

  /**
   * Queries local storage for the bytes used by this company and lets the configuration compare
   * that figure with its limit.
   */
  public boolean isSpaceExhausted() {
    return getCompanyConfiguration()
        .isSpaceExhausted(
            selectLocalStorageUsedSpace()
        );
  }

  public boolean notSpaceExhausted() {
    return !isSpaceExhausted();
  }

  /**
   * Both space lookups are delegated to the disk-space service with the current account and this
   * company's configuration.
   */
  public DiskSpaceInfo getDiskSpaceInfo() {
    return diskSpaceService.getDiskSpaceInfo(getAccountId(), companyConfig);
  }


  public RootSpaceInfo resolveRootSpaceInfo() {
    return diskSpaceService.resolveRootSpaceInfo(getAccountId(), companyConfig);
  }


}
