/*
 * Dispatches a GET on an area/applet path pair to an action of the ControlPanel bean. The only
 * pair acted on is folder-options with file-associations.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.plantview.local.components.browser.ControlPanel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@WebController
@RequestMapping("ajax/controller/control-panel")
public class ControlPanelController {
	@Autowired ControlPanel controlPanel;
	
	@RequestMapping(value = "{area}/{applet}", method = RequestMethod.GET)
	@ResponseBody public ResponseBase runApplet(@PathVariable String area, @PathVariable String applet) {
		ResponseBase response = new ResponseBase();
		try {
			
			// An unknown area, like an unknown applet in runFolderOptions, does nothing and leaves
			// the response as constructed. A failure inside an action sets an error message on the
			// response instead.
			switch(area) {
			case "folder-options": runFolderOptions(applet); break;
			default: break;
			}
		} catch (Throwable t) {
			response.setMessageError(t.getMessage());	
		}
		return response;
	}

	/**
	 * Gets the folder options from ControlPanel and runs the applet named by the second path
	 * segment.
	 */
	private void runFolderOptions(String applet) {
		ControlPanel.FolderOptions folderOptions = controlPanel.folderOptions();
		
		switch (applet) {
		case "file-associations": folderOptions.fileAssociations(); break;
		default:
			break;
		}
	}
}
