/*
 * Static helpers for file-serving controllers: one builds a 503 reply telling the client when to
 * retry, the other ties closing a read-permit resource to the end of the current request.
 */
package co.melnoria.plantview.local.web.handler;

import co.melnoria.plantview.local.components.io.update.ReadPermitResource;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public final class FileResponses {

    private static final Logger logger = LoggerFactory.getLogger(FileResponses.class);

    /**
     * Sent as the Retry-After header value, in seconds, with the 503.
     */
    private static final String RETRY_AFTER_SECONDS = "5";

    private FileResponses() {}

    public static <T> ResponseEntity<T> fileUpdating() {
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
            .header(HttpHeaders.RETRY_AFTER, RETRY_AFTER_SECONDS)
            .build();
    }

    /**
     * Must be called on a thread bound to a request, or currentRequestAttributes throws
     * IllegalStateException.
     */
    public static void closeAtRequestEnd(ReadPermitResource resource) {
        RequestContextHolder.currentRequestAttributes()
            .registerDestructionCallback(ReadPermitResource.class.getName(),
                    () -> {
                        try {
                            resource.close();
                        } catch (IOException e) {
                            // Close failures are only logged at debug level, so they do not fail
                            // request teardown.
                            logger.debug("Closing {}: {}", resource.getDescription(), e.getMessage());
                        }
                    },
                    RequestAttributes.SCOPE_REQUEST);
    }
}
