/*
 * Redirects to the path in the to parameter only when that path stays within this application; any
 * other target is sent to the root.
 */
package co.melnoria.plantview.local.web.controller;

import co.melnoria.components.annotations.web.WebController;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@WebController
@RequestMapping("redirect")
public class RedirectController {
  
  @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST})
  public String redirectTo(@RequestParam String to) {
    if(! isLocalPath(to)) {
      return "redirect:/";
    }
    return "redirect:" + to;
  }
  
  private static boolean isLocalPath(String to) {
    if(to == null) {
      return false;
    }
    // Strips control characters and spaces and turns backslashes into slashes before checking. For
    // example, \\host/x becomes //host/x, which a browser would read as another host, so it is
    // refused.
    String normalized = to.replaceAll("[\\x00-\\x20\\x7F]", "").replace('\\', '/');
    if(normalized.startsWith("//")) {
      return false;
    }
    UriComponents uri;
    try {
      uri = UriComponentsBuilder.fromUriString(normalized).build();
    } catch (IllegalArgumentException e) {
      return false;
    }
    return uri.getScheme() == null && uri.getHost() == null;
  }

}
