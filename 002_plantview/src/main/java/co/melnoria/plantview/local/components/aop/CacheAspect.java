/*
 * Wraps every public get method of the classes in the session package whose names match
 * Local*Cache. It runs the real lookup first, then logs the short signature with hit or miss at
 * trace level, and returns the value unchanged.
 */
package co.melnoria.plantview.local.components.aop;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traces the lookups of the local caches (LocalProjectCache, LocalTaskCache): each get reports a hit
 * or a miss at trace level.
 */
@Aspect
public class CacheAspect {

	private static final Logger logger = LoggerFactory.getLogger(CacheAspect.class);

	@Around("execution(public * co.melnoria.plantview.local.components.session.Local*Cache.get*(..))")
	public Object traceLookup(ProceedingJoinPoint pjp) throws Throwable {
		Object result = pjp.proceed();
		// A null result counts as a miss. An exception from the lookup passes through without a
		// log line.
		if (logger.isTraceEnabled()) {
			logger.trace("{} {}", pjp.getSignature().toShortString(), result == null ? "miss" : "hit");
		}
		return result;
	}
}
