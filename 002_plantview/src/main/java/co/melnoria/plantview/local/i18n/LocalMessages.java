/*
 * Exposes a fixed catalogue of user-facing texts as named methods, so callers never spell message
 * keys themselves. Each method hands one constant key, plus any parameters in the order they are
 * declared, to the inherited getMessage and returns its string unchanged; the package-corruption
 * variant is the only one that appends text of its own. The class declares no instance fields
 * beyond its serialization id, and its methods need no particular call order.
 */
package co.melnoria.plantview.local.i18n;

import co.melnoria.plantview.api.client.ApiMessages;

import java.io.Serializable;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so the messages are injected where needed instead of being
 * constructed by callers.
 */
@Component
public class LocalMessages extends ApiMessages implements Serializable {

    /**
     * Fixes the serialization identity; changing it makes previously serialized instances fail to
     * deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -5402983025010383895L;

    /**
     * Security messages take no arguments and each maps to a key under msg.security, so the bundle
     * entry alone defines the shown text.
     */
    public String securityLogout() {
        return getMessage("msg.security.logout");
    }

    public String securitySessionExpired() {
        return getMessage("msg.security.session_expired");
    }

    public String securityInvalidCSRFToken() {
        return getMessage("msg.security.invalid.csrf_token");
    }

    public String securityRequiresConnection() {
        return getMessage("msg.security.require_connection");
    }

    public String securityOnlineRequiresConnection() {
        return getMessage("msg.security.online.require_connection");
    }

    public String securityMockAuthentication() {
        return getMessage("msg.security.authentication.mock");
    }

    public String securityDemoAuthentication() {
        return getMessage("msg.security.authentication.demo");
    }

    public String securityDemoNotAvailable() {
        return getMessage("msg.security.demo.not_available");
    }

    public String securityOnlineModeNotAvailable() {
        return getMessage("msg.security.online_mode.not_available");
    }

    public String securityNotAllowed() {
        return getMessage("msg.security.not_allowed");
    }

    /**
     * The mock identity values come from keys under the lbl. prefix rather than msg., so they sit
     * among the labels in the bundle.
     */
    public String identityMockCompany() {
        return getMessage("lbl.identity.mock.company");
    }

    public String identityMockUsername() {
        return getMessage("lbl.identity.mock.username");
    }

    /**
     * The project name is the only argument and is passed through as given, including null.
     */
    public String projectCheckedIn(String name) {
        return getMessage("msg.project.checkedin", name);
    }

    /**
     * Two arguments reach getMessage in parameter order, name first and list URL second; swapping
     * them at a call site would put each value in the other's position.
     */
    public String projectCheckedInInUpload(String name, String projectListURL) {
        return getMessage("msg.project.checkedin.in_upload", name, projectListURL);
    }

    public String projectCheckedInUpload(String name, String projectUploadURL) {
        return getMessage("msg.project.checkedin.upload", name, projectUploadURL);
    }

    public String projectRefreshed(String name) {
        return getMessage("msg.project.refreshed", name);
    }

    public String projectRefreshedInDownload(String name, String projectListURL) {
        return getMessage("msg.project.refreshed.in_download", name, projectListURL);
    }

    public String projectRefreshedDownload(String name, String projectDownloadURL) {
        return getMessage("msg.project.refreshed.download", name, projectDownloadURL);
    }

    public String projectDownloaded(String name) {
        return getMessage("msg.project.downloaded", name);
    }

    public String projectDownloadMoveError(String name) {
        return getMessage("msg.project.download.move_error", name);
    }

    public String projectOnlineEditActivated(String name) {
        return getMessage("msg.project.online_edit.activated", name);
    }

    public String projectOnlineEditDeActivated(String name) {
        return getMessage("msg.project.online_edit.deactivated", name);
    }

    public String projectDeleted(String name) {
        return getMessage("msg.project.deleted", name);
    }

    public String projectPathNotFound(String folderPath) {
        return getMessage("msg.project.path.not_found", folderPath);
    }

    public String projectLocalNotFound() {
        return getMessage("msg.project.local.not_found");
    }

    public String projectCheckinLocked(String name) {
        return getMessage("msg.project.action.checkin.locked", name);
    }

    public String projectEditLocked(String name) {
        return getMessage("msg.project.action.edit.locked", name);
    }

    public String projectPlayerLocked(String name) {
        return getMessage("msg.project.action.player.locked", name);
    }

    public String projectExportIllegalState(String name) {
        return getMessage("msg.project.action.export.illegal_state", name);
    }

    public String projectImportIllegalState(String name) {
        return getMessage("msg.project.action.import.illegal_state", name);
    }

    public String projectImportIllegalStateImported(String name) {
        return getMessage("msg.project.action.import.illegal_state_imported", name);
    }

    public String projectImportIllegalStateIdMismatch(String name) {
        return getMessage("msg.project.action.import.illegal_state.id_mismatch", name);
    }

    public String projectImported(String name) {
        return getMessage("msg.project.action.imported", name);
    }

    public String projectImportDataEmpty() {
        return getMessage("msg.project.import.data_empty");
    }

    /**
     * Method name and key differ here: the text comes from msg.project.state.changed_do_sync,
     * which matters when searching the bundle.
     */
    public String projectStateChangedError(String name) {
        return getMessage("msg.project.state.changed_do_sync", name);
    }

    public String projectIOGenericException() {
        return getMessage("msg.project.io.generic_error");
    }

    /**
     * Network texts share the msg.project.io namespace with the IO error above, under
     * network_error and network_unstable.
     */
    public String projectNetworkGenericException() {
        return getMessage("msg.project.io.network_error");
    }

    public String projectNetworkUnstableError() {
        return getMessage("msg.project.io.network_unstable");
    }

    /**
     * Delegates with a null reason, which yields the bare corrupted-package text with nothing
     * appended.
     */
    public String projectPackageCorrupted() {
        return projectPackageCorrupted(null);
    }

    /**
     * A non-null reason is appended after a colon and space, so reason "missing index" gives the
     * looked-up text followed by ": missing index"; an empty reason still adds the trailing ": ",
     * and only null suppresses the suffix.
     */
    public String projectPackageCorrupted(String reason) {
        return getMessage("msg.project.package.corrupted") + (reason != null
            ? ": ".concat(reason)
            : "");
    }

    public String projectAnalyzeCompleteLocked(String name) {
        return getMessage("msg.project.analyze.complete_locked", name);
    }

    public String projectCleanerLocked(String name) {
        return getMessage("msg.project.cleaner.locked", name);
    }

    public String projectCleanerStarted() {
        return getMessage("msg.project.cleaner.started");
    }

    public String projectCleanerStartGenericError() {
        return getMessage("msg.project.cleaner.start.generic_error");
    }

    public String projectHotspotImportDataEmpty() {
        return getMessage("msg.project.hotspot.import.data_empty");
    }

    public String projectHotspotLoadDataEmpty() {
        return getMessage("msg.project.hotspot.load.data_empty");
    }

    public String projectHotspotExportError() {
        return getMessage("msg.project.hotspot.export.error");
    }

    public String projectHotspotExportDataEmpty() {
        return getMessage("msg.project.hotspot.export.data_empty");
    }

    /**
     * The deleted count is passed as a long, so how it appears in the text is left to getMessage
     * and the bundle entry.
     */
    public String projectLayerDeleteShownDone(long deleted) {
        return getMessage("msg.project.layer.delete.shown.done", deleted);
    }

    public String projectLayerDeletePositionDone(long deleted) {
        return getMessage("msg.project.layer.delete.position.done", deleted);
    }

    /**
     * Spatial hotspot methods carry the project prefix in their names but read keys under
     * msg.hotspot.spatial.error, not msg.project.
     */
    public String projectHotspotSpatialElementNotFound() {
        return getMessage("msg.hotspot.spatial.error.element_not_found");
    }

    public String projectHotspotSpatialHotspotNotFound() {
        return getMessage("msg.hotspot.spatial.error.hotspot_not_found");
    }

    public String projectHotspotSpatialPointCloudVertexNotFound(String title) {
        return getMessage("msg.hotspot.spatial.error.point_cloud_vertex_not_found", title);
    }

    public String projectHotspotSpatialPointCloudVertexNotFoundIn(String scanName) {
        return getMessage("msg.hotspot.spatial.error.point_cloud_vertex_not_found_in", scanName);
    }

    public String projectHotspotSpatialPointCloudError(String message) {
        return getMessage("msg.hotspot.spatial.error.point_cloud_error", message);
    }

    /**
     * The two overloads resolve different keys: without a path the pvz_not_found entry is used,
     * with one the pvz_not_found_complete entry receives the path.
     */
    public String projectHotspotSpatialPvzNotFound() {
        return getMessage("msg.hotspot.spatial.error.pvz_not_found");
    }

    public String projectHotspotSpatialPvzNotFound(String pvzPath) {
        return getMessage("msg.hotspot.spatial.error.pvz_not_found_complete", pvzPath);
    }

    public String projectHotspotSpatialCoordinateSystemMissing(String name) {
        return getMessage("msg.hotspot.spatial.error.coords_system_missing", name);
    }

    /**
     * The measured distance as a double and the limit as an int are passed in that order.
     */
    public String projectHotspotSpatialDistanceOverflow(double distance, int maxDistance) {
        return getMessage("msg.hotspot.spatial.error.distance_overflow", distance, maxDistance);
    }

    public String taskNotFound() {
        return getMessage("msg.task.not_found");
    }

    /**
     * Analysis task texts read keys under msg.analyzer.task rather than msg.task, so their bundle
     * entries sit apart from the generic task ones above.
     */
    public String taskAnalysisAlreadyActive() {
        return getMessage("msg.analyzer.task.already_active");
    }

    public String taskAnalysisErrorUnknownReason() {
        return getMessage("msg.analyzer.task.termation.error.unknown_reason");
    }

    public String taskAnalysisError() {
        return getMessage("msg.analyzer.task.termation.error");
    }

    public String taskAnalysisDone() {
        return getMessage("msg.analyzer.task.termination.done");
    }

    /**
     * Recap converter texts follow the same shape as the analysis group, under
     * msg.recap.converter.task.
     */
    public String taskRecapConverterAlreadyActive() {
        return getMessage("msg.recap.converter.task.already_active");
    }

    public String taskRecapConverterErrorUnknownReason() {
        return getMessage("msg.recap.converter.task.termation.error.unknown_reason");
    }

    public String taskRecapConverterError() {
        return getMessage("msg.recap.converter.task.termation.error");
    }

    public String taskRecapConverterDone() {
        return getMessage("msg.recap.converter.task.termination.done");
    }

    /**
     * These two tasks only expose an already-active text, under msg.e57pvz.task and
     * msg.task.download_all.
     */
    public String taskE57PvzCompressorAlreadyActive() {
        return getMessage("msg.e57pvz.task.already_active");
    }

    public String taskDonwloadAllAlreadyActive() {
        return getMessage("msg.task.download_all.already_active");
    }

    /**
     * Cancellation outcomes are separate keys, letting a caller pick sent, refused, not complete
     * or not found without formatting any argument.
     */
    public String taskCancelSent() {
        return getMessage("msg.task.cancel_sent");
    }

    public String taskCancelRefused() {
        return getMessage("msg.task.cancel_refused");
    }

    public String taskCancelNotComplete() {
        return getMessage("msg.task.cancel_not_complete");
    }

    public String taskCancelNotFound() {
        return getMessage("msg.task.cancel_not_found");
    }

    public String iexploreNotFoundError() {
        return getMessage("msg.iexplore.error.not_found");
    }

    /**
     * The message is passed through as the sole argument, unlike iexploreNotFoundError which takes
     * none.
     */
    public String iexploreExploreError(String message) {
        return getMessage("msg.iexplore.error.explore", message);
    }

    /**
     * Storage texts read keys under msg.storage; the project-level ones sit under
     * msg.storage.project, with the locked variants taking the project name.
     */
    public String storageSiteConnected() {
        return getMessage("msg.storage.site.connected");
    }

    public String storageUploadStarted() {
        return getMessage("msg.storage.upload.started");
    }

    public String storageUploadStartGenericError() {
        return getMessage("msg.storage.upload.start.generic_error");
    }

    public String storageDownloadStarted() {
        return getMessage("msg.storage.download.started");
    }

    public String storageDownloadStartGenericError() {
        return getMessage("msg.storage.download.start.generic_error");
    }

    public String storageProjectStateChangedError() {
        return getMessage("msg.storage.project.state.changed");
    }

    public String storageProjectIOGenericException() {
        return getMessage("msg.storage.project.io.generic_error");
    }

    public String storageProjectUploadLocked(String name) {
        return getMessage("msg.storage.project.upload_locked", name);
    }

    public String storageProjectDownloadLocked(String name) {
        return getMessage("msg.storage.project.download_locked", name);
    }

    /**
     * Generic fallback text with no arguments.
     */
    public String somethingWentWrong() {
        return getMessage("msg.error.went.wrong");
    }

    public String scanUpdating() {
        return getMessage("msg.scan.updating");
    }

    /**
     * Build information keys carry no msg. or lbl. prefix, so they are looked up under
     * plantview.build and its name, date and number children.
     */
    public String plantviewBuild() {
        return getMessage("plantview.build");
    }

    public String plantviewBuildName() {
        return getMessage("plantview.build.name");
    }

    public String plantviewBuildDate() {
        return getMessage("plantview.build.date");
    }

    public String plantviewBuildNumber() {
        return getMessage("plantview.build.number");
    }

}
