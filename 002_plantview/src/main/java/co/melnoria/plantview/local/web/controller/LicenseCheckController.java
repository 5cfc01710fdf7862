/*
 * Checks whether a bearer credential posted by a client of version 1.0 grants the scan-module
 * role. In online mode the endpoint answers 400 with no body. Otherwise it always answers 200 with
 * a ResponseBase, and a failure is reported only through that object's error message.
 * LicenseHelper does the authentication. Two private helpers turn caught exceptions into messages:
 * authentication failures become localized or passed-through text, and other throwables become a
 * decryption message or a logged internal-error message.
 */
package co.melnoria.plantview.local.web.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.exceptions.UserLicenseExpiredException;
import co.melnoria.plantview.local.security.license.LicenseHelper;

import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("license")
public class LicenseCheckController {
  
  /**
   * Request body bound by Spring's message conversion. It carries only the bearer value handed to
   * LicenseHelper.
   */
  public static class LicenseAuthentication {
    
    private String bearer;

    public String getBearer() {
      return bearer;
    }

    public void setBearer(String bearer) {
      this.bearer = bearer;
    }

    @Override
    public String toString() {
      return "LicenseAuthentication [" + (bearer != null ? "bearer=" + bearer : "") + "]";
    }
    
  }
  
  protected static final Logger logger = LoggerFactory.getLogger(LicenseCheckController.class);

  @Autowired
  private LicenseHelper licenseHelper;
  
  @Autowired
  private LocalMessages localMessages;
  
  @Autowired
  private ServerModeInfoService serverMode;
  
  @ResponseBody
  @ResponseStatus(HttpStatus.OK)
  @PostMapping(value = "scan_module/{version:.+}")
  public ResponseEntity<ResponseBase> scanModuleAuth(@PathVariable String version,
                                                     @RequestBody LicenseAuthentication authentication) {
    
    // Returns 400 with an empty body and never reaches LicenseHelper.
    if(serverMode.isOnlineMode()) {
      // not supported
      return ResponseEntity.badRequest().build();
    }
    
    // Starts as OK; the branches and handlers below only ever switch it to an error message, so a
    // client must read the message rather than the HTTP status.
    final var response = ResponseBase.ok();
    try {      
      // A prefix test: 1.0 and 1.0.7 go on to authentication, while 1.1 or 2.0 get the
      // invalid-version message without any credential check.
      if(version.startsWith("1.0")) {
        // The outer class reads the private field directly. A false result means the credential
        // authenticated but lacks the role; a rejected credential surfaces instead as an
        // AuthenticationException.
        boolean authorized = licenseHelper.authenticate(authentication.bearer, "ROLE_PROJECT_SCAN_MODULE");
        if(! authorized) {          
          response.setMessageError(localMessages.getMessage("msg.security.license.scan_module.missing_role"));
        }
      } else {
        response.setMessageError(localMessages.getMessage("msg.security.license.scan_module.invalid_version"));
      }
    } catch (AuthenticationException ae) {
      // This catch must stay before the Throwable catch, or authentication failures would be
      // reported as internal errors.
      handleAuthenticationException(response, ae);
    } catch (Throwable error) {
      handleInternalError(response, error);
    }
    
    return ResponseEntity.ok(response);
  }

  /**
   * Searches the exception's cause chain in a fixed order, and the first match wins. An unknown
   * user and any unmatched type get localized text. Bad, expired-license, expired-account and
   * expired-credential failures pass the exception's own message through. None of these cases is
   * logged.
   */
  private void handleAuthenticationException(ResponseBase response, AuthenticationException error) {
    if(ThrowableUtils.isInstanceOfCause(error, UsernameNotFoundException.class)) {
      response.setMessageError(localMessages.getMessage("msg.security.license.credentials.username_not_found"));
    } else if(ThrowableUtils.isInstanceOfCause(error, BadCredentialsException.class)) {
      response.setMessageError(error.getMessage());
    } else if(ThrowableUtils.isInstanceOfCause(error, UserLicenseExpiredException.class)) {
      response.setMessageError(error.getMessage());
    } else if(ThrowableUtils.isInstanceOfCause(error, AccountExpiredException.class)) {
      response.setMessageError(error.getMessage());
    } else if(ThrowableUtils.isInstanceOfCause(error, CredentialsExpiredException.class)) {
      response.setMessageError(error.getMessage());
    } else {
      response.setMessageError(localMessages.getMessage("msg.security.license.unhandled_authentication_error"));
    }
  }

  /**
   * A cause from jasypt failing to decrypt gets a fixed localized message without logging. Any
   * other error is pretty-printed into the internal-error message, logged with its stack trace,
   * and that same text is returned to the client.
   */
  private void handleInternalError(ResponseBase response, Throwable error) {
    if(ThrowableUtils.isInstanceOfCause(error, EncryptionOperationNotPossibleException.class)) {
      response.setMessageError(localMessages.getMessage("msg.security.license.credentials.not_decrypted"));
    } else {
      String message = localMessages.getMessage("msg.security.license.internal_error", ThrowableUtils.prettyPrint(error));
      logger.error(message, error);
      response.setMessageError(message);
    }
  }

}
