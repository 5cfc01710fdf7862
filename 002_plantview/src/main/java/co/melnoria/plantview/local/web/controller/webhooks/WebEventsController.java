/*
 * Receives webhook events by HTTP POST and passes each one to its listener: project events at
 * "web-events/project" and system events at "web-events/system". The controller exists only when
 * the "online" profile is active. Each handler answers with ResponseBase.ok() once the listener
 * returns, and an exception from a listener propagates to Spring instead of producing that reply.
 */
package co.melnoria.plantview.local.web.controller.webhooks;

import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.webhooks.events.domain.ProjectWebEvent;
import co.melnoria.components.webhooks.events.domain.SystemWebEvent;
import co.melnoria.plantview.local.components.webhooks.ProjectWebEventsListener;
import co.melnoria.plantview.local.components.webhooks.SystemWebEventsListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Profile("online")
@RestController
@RequestMapping("web-events")
public class WebEventsController {

    @Autowired
    private ProjectWebEventsListener projectWebEventListener;

    @Autowired
    private SystemWebEventsListener sysWebEventListener;

    /**
     * Both handlers are named publish. Spring tells them apart by their paths, and the body type
     * decides how the JSON is bound.
     */
    @PostMapping("project")
    public ResponseBase publish(@RequestBody ProjectWebEvent event) {
        projectWebEventListener.listen(event);
        return ResponseBase.ok();
    }

    @PostMapping("system")
    public ResponseBase publish(@RequestBody SystemWebEvent event) {
        sysWebEventListener.listen(event);
        return ResponseBase.ok();
    }

}
