/*
 * Reads and writes the settings of the current partition, and also reads and writes the minimalUi
 * value on its own. The class-level @ResponseBody makes every handler's return value the response
 * body. Each handler passes the partition key straight to SettingsService and wraps the result in
 * a 200 response.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.components.domain.Settings;
import co.melnoria.plantview.local.components.service.SettingsService;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@ResponseBody
@RequestMapping("ajax/controller/settings")
public class SettingsAjaxController {

    protected static final Logger logger = LoggerFactory.getLogger(SettingsAjaxController.class);

    @Autowired
    private SettingsService settingsService;

    @GetMapping
    public ResponseEntity<Settings> get(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey) {
        return ResponseEntity.ok(settingsService.select(partitionKey));
    }

    @PostMapping
    public ResponseEntity<Settings> update(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                           @RequestBody Settings settings) {
        return ResponseEntity.ok(settingsService.update(partitionKey, settings));
    }

    /**
     * Reached by GET on the minimalUi sub-path, whereas the setter below is selected by a query
     * parameter.
     */
    @GetMapping(value = "minimalUi")
    public ResponseEntity<Integer> minimalUi(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey) {
        return ResponseEntity.ok(settingsService.getMinimalUi(partitionKey));
    }

    /**
     * This POST matches only when a minimalUi request parameter is present, and Spring then
     * prefers it over the parameterless update mapping; a POST without that parameter goes to
     * update instead.
     */
    @PostMapping(params = "minimalUi")
    public ResponseEntity<Integer> minimalUi(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
                                             @RequestParam int minimalUi) {
        settingsService.setMinimalUi(partitionKey, minimalUi);
        // Echoes the submitted value instead of reading it back from the service, so a POST with
        // minimalUi=1 answers 1.
        return ResponseEntity.ok(minimalUi);
    }
}
