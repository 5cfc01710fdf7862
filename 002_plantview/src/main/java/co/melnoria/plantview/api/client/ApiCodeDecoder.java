/*
 * Turns coded API error responses into exceptions or display text. decodeException checks the code
 * against the ApiCodeSeries ranges. For unauthorized, access-denied or client-session codes it
 * hands off to throwException, which maps known codes to Spring Security or application exceptions
 * carrying text from LocalMessages. The decodeMessage overloads prefer that localized text and
 * fall back to the server's own message.
 */
package co.melnoria.plantview.api.client;

import co.melnoria.components.rest.ResponseBase;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.session.ClientSessionException;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.security.exceptions.RegistrationNotConfirmedException;
import co.melnoria.plantview.local.security.exceptions.UserAccessDeniedException;
import co.melnoria.plantview.local.security.exceptions.UserLicenseExpiredException;
import co.melnoria.plantview.local.security.exceptions.UserLicenseNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.LockedException;
import org.springframework.stereotype.Component;

@Component
public class ApiCodeDecoder {

  @Autowired
  LocalMessages localMessages;

  public void decodeException(ResponseWrapper<?> apiResponse) {
    // Codes outside these three ranges return normally, leaving the caller to handle the response.
    if (ApiCodeSeries.isUnAuthorized(apiResponse.getCode())
      || ApiCodeSeries.isAccessDenied(apiResponse.getCode())
      || ApiCodeSeries.isClientSessionError(apiResponse.getCode())) {
      throwException(apiResponse);
    }
  }

  /**
   * Always throws. For example, 400402 becomes a ClientSessionException, while 401002, though in
   * the unauthorized range, has no case and becomes an InternalAuthenticationServiceException
   * carrying the server's raw message.
   */
  public void throwException(ResponseWrapper<?> apiResponse) {
    int code = apiResponse.getCode();
    String message = apiResponse.getMessage();
    switch (code) {
      case 401001:
          throw new BadCredentialsException(localMessages.messageByCode(code));
      case 401003:
          throw new LockedException(localMessages.messageByCode(code));
      case 401005:
          throw new DisabledException(localMessages.messageByCode(code));
      case 401007:
          throw new AccountExpiredException(localMessages.messageByCode(code));
      case 401013:
          throw new CredentialsExpiredException(localMessages.messageByCode(code));
      case 401101:
          throw new UserLicenseExpiredException(localMessages.messageByCode(code));
      case 401103:
          throw new UserLicenseNotFoundException(localMessages.messageByCode(code));
      case 401111:
          // Also passes the response's moreInfo to the exception.
          throw new RegistrationNotConfirmedException(localMessages.messageByCode(code),
              apiResponse.getMoreInfo());
      case 403001:
        throw new UserAccessDeniedException(localMessages.messageByCode(code));
      case 400401:
      case 400402:
      case 400403:
        throw new ClientSessionException(localMessages.messageByCode(code));
      default:
        throw new InternalAuthenticationServiceException(message);
    }
  }

  public String decodeMessage(ResponseBase apiResponse) {
    return decodeMessage(apiResponse.getCode(), apiResponse.getMessage());
  }

  public String decodeMessage(ResponseWrapper<?> apiResponse) {
    return decodeMessage(apiResponse.getCode(), apiResponse.getMessage());
  }

  /**
   * When LocalMessages has no text for the code and returns null, the server's message is returned
   * as it came, which may itself be null.
   */
  public String decodeMessage(int code, String message) {
    String msg = localMessages.messageByCode(code);
    return msg == null ? message : msg;
  }
}
