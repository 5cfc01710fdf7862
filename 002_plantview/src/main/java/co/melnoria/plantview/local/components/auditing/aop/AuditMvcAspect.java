/*
 * Records each audited web controller call. It fills an AuditMvc with method, request and user
 * data, runs the controller, and adds error data if the controller throws. In every case it
 * publishes an AuditMvcEvent, which AuditEventNotifier picks up through its asynchronous MVC
 * listener.
 */
package co.melnoria.plantview.local.components.auditing.aop;

import co.melnoria.components.auditing.domain.AuditMvc;
import co.melnoria.plantview.local.components.auditing.events.AuditMvcEvent;
import co.melnoria.plantview.local.components.auditing.utils.AuditUtils;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

@Aspect
public class AuditMvcAspect {
	
	@Autowired
	ApplicationEventPublisher publisher;
	
	/**
	 * Matches methods of classes under the web.controller and web.ajax.controller packages and
	 * their subpackages, minus the listed methods and BucketElementController. The final exclusion
	 * drops classes directly in web.controller, so only its subpackages are audited there.
	 */
	@Around("("
			+ "execution(* co.melnoria.plantview.local.web.controller..*.*(..))"
			+ " || "
			+ "execution(* co.melnoria.plantview.local.web.ajax.controller..*.*(..))"
			+ ")"
			+ " && "
			+ "!execution(* co.melnoria.plantview.local.web.ajax.controller.ProjectAjaxController.projectListMatches(..))"
			+ " && "
			+ "!execution(* co.melnoria.plantview.local.web.ajax.controller.ProjectAjaxController.hasUnpublishChanges(..))"
			+ " && "
			+ "!execution(* co.melnoria.plantview.local.web.ajax.controller.ProjectTaskAjaxController.snapshot(..))"
			+ " && "
			+ "!execution(* co.melnoria.plantview.local.web.ajax.controller.TaskAjaxController.selectTask(..))"
			+ " && "
			+ "!execution(* co.melnoria.plantview.local.web.ajax.controller.ZoomifyAjaxController.tile(..))"
			+ " && "
			+ "!execution(* co.melnoria.plantview.local.web.ajax.controller.PanoramaAjaxController.tile(..))"
			+ " && "
			+ "!execution(* co.melnoria.plantview.local.web.controller.projects.BucketElementController.*(..))"
			+ " && "
			+ "!execution(* co.melnoria.plantview.local.web.controller.*.*(..))"
			+ "")

	public Object aroundMvcController(ProceedingJoinPoint joinPoint) throws Throwable {
		AuditMvc audit = new AuditMvc();
		// Collected before proceed, so the record carries method, request and user data even when
		// the controller throws.
		AuditUtils.addMethodData(joinPoint, audit);
		AuditUtils.addRequestData(audit);
		AuditUtils.addUserData(audit);
		Object result = null;
		try {
			// start and stop bracket only proceed, so the span between them covers the controller
			// call and not the data collection above.
			audit.start();
			result = joinPoint.proceed();
		} catch (Throwable e) {
			AuditUtils.addErrorData(e, audit);
			// Rethrows the original throwable, so the aspect leaves the controller's outcome
			// unchanged.
			throw e;
		} finally {
			audit.stop();
			// Published in finally, so failed calls are audited as well as successful ones.
			publisher.publishEvent(AuditMvcEvent.buildEvent(this, audit));
		}
		return result;
	}
	
}
