/*
 * Serves endpoints to read a single task by id and to request that a task in a project be
 * cancelled. Both load the task through TaskService. Cancellation is forwarded to
 * TaskCancelService only for tasks whose name is one of five fixed values. The returned
 * CancelResponse is mapped to a response code and a localized message. Exceptions raised inside
 * the try blocks are returned in the response body, and the HTTP status stays 200.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.local.components.service.TaskCancelService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.tasks.domain.Task;
import co.melnoria.tasks.service.TaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Task related components.
 * 
 * 	- select task
 * 	- cancel task
 * 
 * 
 */
@WebController
@RequestMapping(value = "ajax/controller/tasks")
public class TaskAjaxController {
	
	protected static final Logger logger = LoggerFactory.getLogger(TaskAjaxController.class);
	
	@Autowired
	private TaskService taskService;
	@Autowired
	private TaskCancelService taskCancelService;
	@Autowired
	private LocalMessages messages;

    @ResponseBody
    @ResponseStatus(HttpStatus.OK)
    @GetMapping("{id}")
    public ResponseWrapper<Task> selectTask(@PathVariable String id) {
    	// Starts as an OK wrapper; an unknown id leaves the response data empty and only adds a
    	// localized warning.
    	ResponseWrapper<Task> response = ResponseWrapper.wrapOk();
    	try {
    		Task task = taskService.selectTask(id);
    		if (task != null) {
    			response.setResponse(task);
    		}
    		else {
    			response.setMessageWarning(messages.taskNotFound());
    		}
        }
        catch (Throwable t) {
        	// On failure the exception's raw message is returned, and it may be null.
        	response.setCode(ResponseBase.CODE_ERROR);
        	response.setMessage(t.getMessage());
        }
    	return response;
    }

	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	@DeleteMapping("{projectId}/{taskId}")
	public ResponseBase cancelTask(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey,
									@PathVariable String projectId,
									@PathVariable String taskId) {

		ResponseBase response = ResponseBase.ok();

		// Defaults to NOT_FOUND, so an unknown task, or a name outside the switch below, is
		// reported as not found without calling the cancel service.
		TaskCancelService.CancelResponse cancelResponse = TaskCancelService.CancelResponse.NOT_FOUND;

		// This lookup sits outside the try, so an exception here leaves the handler instead of
		// being turned into an error response.
		Task task = taskService.selectTask(taskId);

		try {
			if (task != null) {
				// A String switch throws NullPointerException when the name is null; the catch
				// below reports that case as an error.
				switch (task.getName()) {
					case "STORE":
					case "RETRIEVE":
					case "ANALYZER":
					case "RECAPCONV":
					case "E57PVZ":
						cancelResponse = taskCancelService.cancelTask(partitionKey, projectId, taskId);
						break;
				}
			}

			switch (cancelResponse) {
				case SENT:
					response.setMessage(messages.taskCancelSent());
					break;
				case REFUSED:
					response.setCode(4);
					response.setMessage(messages.taskCancelRefused());
					break;
				case NOT_COMPLETE:
					response.setCode(ResponseBase.CODE_WARNING);
					response.setMessage(messages.taskCancelNotComplete());
					break;
				case NOT_FOUND:
					response.setCode(ResponseBase.CODE_ERROR);
					response.setMessage(messages.taskCancelNotFound());
					break;
			}
		}
		catch (Throwable t) {
			// The log line guards against a null task so that the logging itself cannot fail.
			logger.error("Cancel task, name=" + (task == null ? "?" : task.getName()) + ", projectId=" + projectId + ", taskId=" + taskId, t);
			response.setCode(ResponseBase.CODE_ERROR);
			response.setMessage(t.getMessage());
		}

		return response;
	}

}
