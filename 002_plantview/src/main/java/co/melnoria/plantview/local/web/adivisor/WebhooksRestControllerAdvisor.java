/*
 * Handles errors from the webhooks controller package, only when the "online" profile is active. A
 * request with an unsupported HTTP method or an unreadable body gets the same reply: an HTTP 400
 * whose ResponseBase holds status 400, code 12 and the exception message.
 */
package co.melnoria.plantview.local.web.adivisor;

import co.melnoria.components.rest.ResponseBase;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@Profile("online")
@RestControllerAdvice("co.melnoria.plantview.local.web.controller.webhooks")
public class WebhooksRestControllerAdvisor {

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResponseEntity<ResponseBase> handle(HttpRequestMethodNotSupportedException ex) {
        // Both handlers share the same status and code, so a webhook caller cannot tell the two
        // failures apart except by the message text.
        return new ResponseEntity<>(ResponseBase.of(HttpStatus.BAD_REQUEST.value(), 12, ex.getMessage()), HttpStatus.BAD_REQUEST);
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<ResponseBase> handle(HttpMessageNotReadableException ex) {
        return new ResponseEntity<>(ResponseBase.of(HttpStatus.BAD_REQUEST.value(), 12, ex.getMessage()), HttpStatus.BAD_REQUEST);
    }

}
