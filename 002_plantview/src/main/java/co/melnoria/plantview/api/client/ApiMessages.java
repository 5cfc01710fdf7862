/*
 * Supplies localized text for API result codes through the I18nMessages lookup. messageByCode maps
 * each known code to its own msg_ method, and each of those reads one message key. Unmapped codes
 * yield null, which the overload that takes a status replaces with a network-status message.
 */
package co.melnoria.plantview.api.client;

import co.melnoria.components.i18n.I18nMessages;
import co.melnoria.plantview.api.client.network.NetworkStatus;

import org.springframework.stereotype.Component;

@Component
public class ApiMessages extends I18nMessages {


  /**
   * {@link BadCredentialsException}
   */
  public String msg_401_001() {
    return getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials", new Object[]{"Bad credentials"});
  }

  /**
   * {@link LockedException}
   */
  public String msg_401_003() {
    return getMessage("msg.security.user_account.locked", new Object[]{"User account is locked"});
  }

  /**
   * {@link DisabledException}
   */
  public String msg_401_005() {
    return getMessage("AbstractUserDetailsAuthenticationProvider.disabled", new Object[]{"User is disabled"});
  }

  /**
   * {@link AccountExpiredException}
   */
  public String msg_401_007() {
    return getMessage("AbstractUserDetailsAuthenticationProvider.expired", new Object[]{"User account has expired"});
  }

  /**
   * {@link CredentialsExpiredException}
   */
  public String msg_401_013() {
    return getMessage("AbstractUserDetailsAuthenticationProvider.credentialsExpired", new Object[]{"User credentials have expired"});
  }

  /**
   * msg_401_101={@link UserLicenseExpiredException}
   */
  public String msg_401_101() {
    return getMessage("msg.security.license_expired", new Object[]{"Your company license is expired"});
  }

  /**
   * {@link UserLicenseNotFoundException}
   */
  public String msg_401_103() {
    return getMessage("msg.security.license_not_found", new Object[]{"Your company has no license"});
  }

  /**
   *{@link RegistrationNotConfirmedException}
   */
  public String msg_401_111() {
    return getMessage("msg.security.registration_not_confirmed", new Object[]{"Your account registration is not complete"});
  }

  /**
   * {@link UserAccessDeniedException}
   */
  public String msg_403_001() {
    return getMessage("AbstractAccessDecisionManager.accessDenied", new Object[]{"Access is denied"});
  }


  /**
   * {@link ClientSessionException}
   */
  public String msg_400_401() {
    // Codes 400401 to 400403 all lead to ClientSessionException in ApiCodeDecoder, but each has
    // its own message key here.
    return getMessage("msg.client.session.expired", new Object[]{"Your client session is expired"});
  }

  /**
   * {@link ClientSessionException}
   */
  public String msg_400_402() {
    return getMessage("msg.client.session.in_use", new Object[]{"Your workspace session is in use. Force login"});
  }

  /**
   * {@link ClientSessionException}
   */
  public String msg_400_403() {
    return getMessage("msg.client.session.not_found", new Object[]{"Your workspace session was not found"});
  }

  /**
   * For example, code 500001 has no case, so its text comes from networkStatus for the given
   * status.
   */
  public String messageByCode(final int code, NetworkStatus.Status status) {
    String message = messageByCode(code);
    return message == null ? networkStatus(status) : message;
  }

  public String networkStatus(NetworkStatus.Status status) {
    // The key is "msg.network.status." followed by the status's string form, so each status value
    // is looked up under its own key.
    return getMessage("msg.network.status." + status);
  }

  /**
   * Only the listed codes return text. Every other code, including other codes in the same ranges,
   * returns null, which the status overload treats as having no local text.
   */
  public String messageByCode(final int code) {
    switch (code) {
      case 401001:
        return msg_401_001();
      case 401003:
        return msg_401_003();
      case 401005:
        return msg_401_005();
      case 401007:
        return msg_401_007();
      case 401013:
        return msg_401_013();
      case 401101:
        return msg_401_101();
      case 401103:
        return msg_401_103();
      case 401111:
        return msg_401_111();
      case 403001:
        return msg_403_001();

      case 400401:
        return msg_400_401();
      case 400402:
        return msg_400_402();
      case 400403:
        return msg_400_403();

      default:
        return null;
    }
  }


}
