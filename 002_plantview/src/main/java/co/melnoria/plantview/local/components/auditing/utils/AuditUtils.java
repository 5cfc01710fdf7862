/*
 * Fills audit records from an intercepted method call, the request bound to the current thread,
 * the security context and a thrown error. addMethodData stores the target class and method names,
 * then looks through the call's arguments for a project id. addRequestData copies HTTP method,
 * path and query, and for one controller method also stores the forwarded URI as the error. Each
 * helper only sets fields on the audit passed in. addRequestData reads the class and method names
 * back, so addMethodData must run first for that check to match.
 */
package co.melnoria.plantview.local.components.auditing.utils;

import co.melnoria.components.auditing.domain.AbstractAudit;
import co.melnoria.components.auditing.domain.AuditHttpRequest;
import co.melnoria.components.auditing.domain.AuditMvc;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.security.UserPrincipal;
import co.melnoria.projects.domain.BaseBucketElement;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class AuditUtils {

    /**
     * Parameter name that marks the argument holding the project id; matching needs parameter
     * names to be available from the method signature.
     */
    public static final String PARAM_PROJECT_ID = "projectId";

    public static void addMethodData(final ProceedingJoinPoint pjp, final AuditMvc audit) {
        final MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        // Runtime proxy classes carry suffixes after "$$", so "Foo$$Bar" becomes "Foo";
        // Pattern.quote is needed because "$" is a regex anchor.
        final String className = pjp.getTarget().getClass().getSimpleName().split(Pattern.quote("$$"))[0];
        final String methodName = methodSignature.getMethod().getName();

        audit.setClassName(className);
        audit.setMethodName(methodName);

        addProjectId(pjp, audit);
    }

    /**
     * Walks the arguments in declaration order and stops at the first one that yields a project
     * id. Sources are an argument named projectId or any BucketElementId argument. Nothing is read
     * once the audit already has an id, so an earlier match always wins. For arguments (String
     * name, BucketElementId id), the id's project id is used.
     */
    protected static void addProjectId(final ProceedingJoinPoint pjp, final AuditMvc audit) {
        final MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        final String[] parameterNames = methodSignature.getParameterNames();
        for (int i = 0; i < parameterNames.length; i++) {
            final String name = parameterNames[i];
            if (Objects.isNull(audit.getProjectId()) && PARAM_PROJECT_ID.equals(name)) {
                // Arguments and parameter names share positions, so index i picks the value of the
                // parameter that matched.
                final Object projectIdObject = pjp.getArgs()[i];
                String projectId = null;
                if (projectIdObject instanceof Optional) {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    final Optional<Object> projectIdOptional = (Optional) projectIdObject;
                    // An empty Optional gives null, which leaves the id unset and lets the loop
                    // keep searching.
                    projectId = projectIdOptional.map(String::valueOf).orElse(null);
                } else {
                    // String.valueOf turns a null argument into the text "null", which is non-null
                    // and ends the search.
                    projectId = String.valueOf(projectIdObject);
                }
                audit.setProjectId(projectId);
            }
            if (Objects.isNull(audit.getProjectId()) && Objects.nonNull(pjp.getArgs()[i])
                    && pjp.getArgs()[i] instanceof BaseBucketElement.BucketElementId) {
                final BaseBucketElement.BucketElementId bei = (BaseBucketElement.BucketElementId) pjp.getArgs()[i];
                audit.setProjectId(bei.getProjectId());
            }
            // Stops scanning as soon as either source has set an id.
            if (Objects.nonNull(audit.getProjectId())) {
                break;
            }
        }
    }

    /**
     * Outside a request-bound thread the attributes are null and nothing is recorded.
     */
    public static void addRequestData(final AuditMvc audit) {
        final ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (Objects.nonNull(attributes)) {
            final HttpServletRequest request = attributes.getRequest();
            addHttpRequestInfo(audit, request);
            // The 404 handler is reached by a forward, and the path the client asked for is kept
            // in the forward-URI attribute. When that attribute is absent the stored text is
            // "null".
            if ("HttpErrorsController".equals(audit.getClassName()) && "handle404".equals(audit.getMethodName())) {
                audit.setError(String.valueOf(request.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI)));
            }
        }
    }

    public static void addHttpRequestInfo(final AuditHttpRequest audit, final HttpServletRequest request) {
        audit.setHttpMethod(request.getMethod());
        // Drops the context path so the path is relative to the application. With context "/app",
        // "/app/projects/1" becomes "/projects/1".
        audit.setHttpUri(request.getRequestURI().substring(request.getContextPath().length()));
        audit.setHttpQuery(request.getQueryString());
    }

    /**
     * Leaves the account id unset when no principal is resolved.
     */
    public static void addUserData(final AbstractAudit audit) {
        final UserPrincipal principal = UserPrincipal.resolveFromSecurityContext();
        if (Objects.nonNull(principal)) {
            audit.setAccountId(principal.getAccountId());
        }
    }

    public static void addErrorData(final Throwable error, final AuditMvc audit) {
        audit.setError(ThrowableUtils.stackTrace2String(error));
    }

}
