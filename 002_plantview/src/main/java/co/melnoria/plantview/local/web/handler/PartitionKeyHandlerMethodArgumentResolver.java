/*
 * Lets controller methods receive the signed-in user's account id by marking a String parameter
 * with the nested PartitionKey annotation; the value comes from the security context, not from the
 * request.
 */
package co.melnoria.plantview.local.web.handler;

import co.melnoria.plantview.local.security.UserPrincipal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Objects;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

public class PartitionKeyHandlerMethodArgumentResolver implements HandlerMethodArgumentResolver {


    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // Both conditions are required: an annotated parameter of another type, e.g. Long, is left
        // to other resolvers.
        return (Objects.nonNull(parameter.getParameterAnnotation(PartitionKey.class))
                && (parameter.getParameterType().equals(String.class)));
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
                                  WebDataBinderFactory binderFactory) throws Exception {

        UserPrincipal principal = UserPrincipal.resolveFromSecurityContext();
        // No principal in the security context yields a null argument instead of an error.
        if (Objects.isNull(principal)) {
            return null;
        }
        return principal.getAccountId();
    }

    /**
     * Runtime retention is needed so getParameterAnnotation can find it when supportsParameter
     * runs.
     */
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface PartitionKey {
    }
}
