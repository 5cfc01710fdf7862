/*
 * Exchanges a project's hotspots as CSV under /hotspots/csv/exchange through four endpoints: a
 * form-bound upload preview, placement and import of request-body hotspots, and CSV export as a
 * file download. Each endpoint first resolves the project from LocalProjectCache by partition key
 * and path id, then hands the form's data to HotspotImportCSVService or HotspotExportCSVService,
 * logging at the start and end. Preview, place and import return a ResponseWrapper. It starts as
 * OK, becomes a warning when the form carries nothing, and becomes an error carrying the thrown
 * message when the service fails. Export returns either the CSV bytes or an error file built by
 * ResponseEntityError.
 */
package co.melnoria.plantview.local.web.controller.hotspots;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.csv.CSVExportResult;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.components.time.TimeUtils;
import co.melnoria.components.web.util.ResponseEntityError;
import co.melnoria.plantview.local.components.ProjectMerged;
import co.melnoria.plantview.local.components.hotspots.csv.import_.ImportHotspotResult;
import co.melnoria.plantview.local.components.hotspots.csv.import_.PlaceHotspotResult;
import co.melnoria.plantview.local.components.hotspots.csv.preview.HotspotPreviewResult;
import co.melnoria.plantview.local.components.hotspots.service.HotspotExportCSVService;
import co.melnoria.plantview.local.components.hotspots.service.HotspotImportCSVService;
import co.melnoria.plantview.local.components.service.ProjectElementService;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.components.session.LocalProjectCache;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.projects.domain.ProjectElement;

import java.util.Optional;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("/hotspots/csv/exchange")
public class HotspotExchangeCSVController {
  
  protected static final Logger                logger                 = LoggerFactory.getLogger(HotspotExchangeCSVController.class);
  
  /**
   * The pattern renders a timestamp as year-month-day, an underscore, then hours and minutes with
   * no separator. It is used in export file names.
   */
  protected static FastDateFormat              DATETIME_FORMAT        = FastDateFormat.getInstance("yyyy-MM-dd_HHmm");
  
  /**
   * Shared by all four endpoints. It turns the partition key and project id into the merged
   * project that the services work on.
   */
  @Autowired
  private LocalProjectCache                    localProjectcache;

  @Autowired
  private ProjectElementService                elementService;

  @Autowired
  private HotspotImportCSVService              importService;

  @Autowired
  private HotspotExportCSVService              exportService;
  
  @Autowired
  private LocalMessages messages;
  
  @Autowired
  private ServerModeInfoService modeInfoService;

  // ########################################################################################
  // IMPORT PREVIEW
  // ########################################################################################

  @ResponseBody
  @PostMapping("preview/{projectId}")
  public ResponseWrapper<HotspotPreviewResultDTO> importHotspotsPreview(
          @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
          @PathVariable String projectId,
          HotspotPreviewCSVForm importForm) {

    // Starts as OK. The steps below only replace its code and message on the empty or failing
    // paths.
    final ResponseWrapper<HotspotPreviewResultDTO> response = ResponseWrapper.wrapOk();
    // The lookup runs before the form is checked, so it happens even when the upload turns out to
    // be empty.
    final ProjectMerged merged = localProjectcache.getProject(partitionKey, projectId);

    logger.info("{} - preview starts -> {}", projectId, importForm.toString());

    // Only a form whose data is filled in reaches the service. An empty upload produces a warning
    // instead.
    if (importForm.isDataFull()) {
      try {
        // The uploaded data's input stream and the form's import configuration are handed to the
        // service together with the merged project.
        HotspotPreviewResult previewResult = importService.buildHotspotPreview(merged,
                                                              importForm.getData().getInputStream(),
                                                              importForm.getImportConfig());

        response.setResponse( HotspotPreviewResultDTO.from(previewResult) );
      } catch (Throwable t) {
        logger.error(t.getMessage(), t);
        response.setCode(ResponseBase.CODE_ERROR);
        response.setMessage(t.getMessage());
      }
    } else {
      // No response object is set here, so the logging below takes its null branch.
      response.setCode(ResponseBase.CODE_WARNING);
      response.setMessage(messages.projectHotspotImportDataEmpty());
    }

    // A null result means no preview was built, as on the empty or failing paths. Only the
    // wrapper's code and message are then logged.
    HotspotPreviewResultDTO resultDTO = response.getResponse();
    if (resultDTO == null) {
      logger.warn("{} - preview ends - code: {}, error: {}",
                  projectId,
                  response.getCode(),
                  response.getMessage());

    } else {

      logger.info( "{} - preview ends - code: {}, message: {}",
                   projectId,
                   resultDTO.getCode(),
                   resultDTO.getError());

      // A missing list counts as zero. For example, a null refused list with five preview rows
      // logs to import 5, refused 0.
      int toImport = Optional.ofNullable(resultDTO.getPreview())
                             .map(l -> l.size()).orElse(0);
      int refused = Optional.ofNullable(resultDTO.getRefused())
                            .map(l -> l.size()).orElse(0);

      logger.info("{} -              - to import: {}, refused: {}",
                   projectId,
                   toImport,
                   refused);
    }

    return response;
  }

  // ########################################################################################
  // PLACE
  // ########################################################################################

  @ResponseBody
  @PostMapping("place/{projectId}")
  public ResponseWrapper<PlaceHotspotResult> placeHotspots(
          @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
          @PathVariable String projectId,
          @RequestBody HotspotPlaceCSVForm placeHotspotForm) {

    final ResponseWrapper<PlaceHotspotResult> response = ResponseWrapper.wrapOk();
    // The project is resolved up front, as in the preview, and is needed to build the place
    // context.
    final ProjectMerged merged = localProjectcache.getProject(partitionKey, projectId);

    // Uses the form's toStringSafe for the log line, as the import and export endpoints also do.
    logger.info("{} - place starts -> {}", projectId, placeHotspotForm.toStringSafe());

    // A body without hotspots gets the load-data-empty warning and skips the service.
    if (placeHotspotForm.hasHotspots()) {
      try {

        // The form combines its hotspots with the merged project into the context the service
        // consumes.
        var placeContext = placeHotspotForm.getPlaceContext(merged);
        PlaceHotspotResult loadResult = importService.placeHotspot(placeContext);

        response.setResponse(loadResult);
      } catch (Throwable t) {
        // Handled as in the preview: the error is logged, and its message is returned with the
        // error code.
        logger.error(t.getMessage(), t);
        response.setCode(ResponseBase.CODE_ERROR);
        response.setMessage(t.getMessage());
      }
    } else {
      response.setCode(ResponseBase.CODE_WARNING);
      response.setMessage(messages.projectHotspotLoadDataEmpty());
    }

    // A null result marks the empty or failing path. A present result logs its own code and error,
    // plus the inserted, updated and placed counts.
    PlaceHotspotResult result = response.getResponse();
    if (result == null) {
      logger.warn("{} - place ends - code: {}, error: {}",
                  projectId,
                  response.getCode(),
                  response.getMessage());

    } else {

      logger.info( "{} - place ends - code: {}, message: {}",
                   projectId,
                   result.getCode(),
                   result.getError());
      logger.info( "{} -            - inserted: {}, updated: {}, placed: {}",
                   projectId,
                   result.getInserted(),
                   result.getUpdated(),
                   result.getPlaced());
    }

    return response;
  }

  // ########################################################################################
  // IMPORT
  // ########################################################################################

  @ResponseBody
  @PostMapping("import/{projectId}")
  public ResponseWrapper<ImportHotspotResult> importHotspots(
          @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
          @PathVariable String projectId,
          @RequestBody HotspotImportCSVForm importHotspotForm) {

    final ResponseWrapper<ImportHotspotResult> response = ResponseWrapper.wrapOk();
    final ProjectMerged merged = localProjectcache.getProject(partitionKey, projectId);

    logger.info("{} - import starts -> {}", projectId, importHotspotForm.toStringSafe());

    // Uses the same emptiness rule and warning message as the place endpoint.
    if (importHotspotForm.hasHotspots()) {
      try {

        // Builds an import context, not a place context, from the form and the merged project.
        var importContext = importHotspotForm.getImportContext(merged);
        ImportHotspotResult loadResult = importService.importHotspot(importContext);

        response.setResponse(loadResult);
      } catch (Throwable t) {
        // A failure is logged, and its message goes back with the error code.
        logger.error(t.getMessage(), t);
        response.setCode(ResponseBase.CODE_ERROR);
        response.setMessage(t.getMessage());
      }
    } else {
      response.setCode(ResponseBase.CODE_WARNING);
      response.setMessage(messages.projectHotspotLoadDataEmpty());
    }

    // A present result logs its own code, error, inserted and updated counts, and coordinate
    // count.
    ImportHotspotResult result = response.getResponse();
    if (result == null) {
      logger.warn("{} - import ends - code: {}, error: {}",
                  projectId,
                  response.getCode(),
                  response.getMessage());

    } else {

      logger.info( "{} - import ends - code: {}, message: {}",
                   projectId,
                   result.getCode(),
                   result.getError());
      logger.info( "{} -             - inserted: {}, updated: {}, coordsSize: {}",
                   projectId,
                   result.getInserted(),
                   result.getUpdated(),
                   result.getCoordsSize());
    }

    return response;
  }

  // ########################################################################################
  // EXPORT
  // ########################################################################################

  @ResponseBody
  @PostMapping("export/{projectId}")
  public ResponseEntity<?> exportHotspots(
          @PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
          @PathVariable String projectId,
          @RequestBody HotspotExportCSVForm exportForm) {
    
    // ---- exports are denied in demo mode ----
    if(modeInfoService.isDemoMode()) {
      // Answers with the access-denied message through ResponseEntityError.toFile instead of CSV,
      // before any project lookup or logging.
      return ResponseEntityError.toFile(messages.getMessage("msg.error.access.denied.body"));
    }
    
    // Assigned only inside the try. Every failing path of the try returns, so the checks below
    // always see the service's result.
    CSVExportResult exportResult = null;
    final ProjectMerged merged = localProjectcache.getProject(partitionKey, projectId);

    logger.info("{} - export starts -> {}", projectId, exportForm.toStringSafe());

    try {
      // The form builds the export configuration against the merged project.
      exportResult = exportService.export(exportForm.getExportConfig(merged));
    } catch (Throwable e) {
      logger.error(projectId + " - export ends - code: 12, error: " + e.getMessage(), e);
      // A thrown failure ends the export with its stack trace returned as a file in place of the
      // CSV.
      return ResponseEntityError.stackTraceToFile(e);
    }

    // The service can also report a failure inside its result without throwing; that error is
    // returned as a stack-trace file in the same way.
    if (exportResult.getError() != null) {
      logger.error(projectId + " - export ends - code: 8,  error: " + exportResult.getErrorMessage(),
                   exportResult.getError());
      return ResponseEntityError.stackTraceToFile(exportResult.getError());
    }

    // A successful export with no rows is answered with the export-data-empty message as a file,
    // not with an empty CSV.
    if (exportResult.isEmpty()) {
      logger.warn("{} - export ends - code: 4, message: {}",
                  projectId,
                  messages.projectHotspotExportDataEmpty());

      return ResponseEntityError.toFile(messages.projectHotspotExportDataEmpty());
    }

    byte[] csvBuffer = exportResult.getCsvBuffer();
    // The file name is built only once the export has succeeded and is not empty.
    String fileName = resolveFileName(merged, exportForm);

    logger.info( "{} - export ends - total rows: {}, byte size: {}, file name: {}",
                 projectId,
                 exportResult.getExported(),
                 csvBuffer.length,
                 fileName);

    // Sent as a text/csv attachment whose content length equals the CSV buffer's size.
    return ResponseEntity.ok()
                         .contentLength(csvBuffer.length)
                         .header("Content-Disposition", "attachment;filename=" + fileName)
                         .header("Content-Type", "text/csv")
                         .body(csvBuffer);
  }

  /**
   * Builds the download name from fixed parts. For project North Plant, not extended, with HTML
   * notes and tags, the result is Hotspots_North_Plant_ then the timestamp, then
   * _note-html_ctg.csv.
   */
  private String resolveFileName(ProjectMerged merged,
                                 HotspotExportCSVForm exportForm) {

    final StringBuilder builder = new StringBuilder();
    builder.append("Hotspots_");
    // Only spaces in the project name are replaced with underscores; other characters pass through
    // unchanged.
    builder.append(merged.getName().replace(" ", "_")).append("_");

    ProjectElement element = null;

    if(exportForm.isExtended()) {
      // The element is looked up only for an extended export. Its name is appended as is, after
      // the project name.
      element = elementService.selectProjectElementNode(merged,
                                                        exportForm.getElementUuid());

      builder.append(element.getName()).append("_");
    }
    builder.append(DATETIME_FORMAT.format(TimeUtils.now()));
    // Suffixes always come in this order: notes, tags, coordinates, locations. Notes add -text or
    // -html according to the notes format.
    builder.append(exportForm.isIncludeNotes()      ? "_note" + (exportForm.isNotesText() ? "-text" : "-html") : "");
    builder.append(exportForm.isIncludeTags()       ? "_ctg"                                                   : "");
    builder.append(exportForm.isIncludeCoordinates()? "_coords"                                                : "");
    builder.append(exportForm.isIncludeLocations()  ? "_urls"                                                  : "");
    builder.append(".csv");

    return builder.toString();
  }

}
