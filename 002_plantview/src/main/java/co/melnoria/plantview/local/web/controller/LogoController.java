/*
 * Serves the logo image at GET /logo. It returns the company logo stored on the authenticated
 * user's identity when there is one, and otherwise a bundled PNG. The PNG's URL is resolved once
 * in afterPropertiesSet, after the servlet context has been injected, and a fresh stream is opened
 * on it for each request.
 */
package co.melnoria.plantview.local.web.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.plantview.local.security.UserPrincipal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@WebController
@RequestMapping("logo")
public class LogoController implements InitializingBean {
  
  @Autowired
  ServletContext servletContext;
  
  /**
   * Set only by afterPropertiesSet. Each request reads from it through a new stream.
   */
  protected URL defaultLogo;
  
  @RequestMapping(method = RequestMethod.GET)
  public ResponseEntity<?> serveLogo(@AuthenticationPrincipal UserPrincipal principal) throws IOException {
    
    // The principal is null for an unauthenticated request, which then falls through to the
    // default image. The content type comes from the stored MIME type string, and the length comes
    // from the raw byte array.
    if(principal != null && principal.identity().hasLogo()) {
      return ResponseEntity.ok()
                           .contentType(MediaType.valueOf(principal.identity().getCompanyLogoMimeType()))
                           .contentLength(principal.identity().getCompanyLogoRaw().length)
                           .body(new InputStreamResource(
                                   new ByteArrayInputStream(principal.identity().getCompanyLogoRaw())
                                 ));
    }
    // The default image is streamed from the URL with no content length set.
    return ResponseEntity.ok()
                         .contentType(MediaType.IMAGE_PNG)
                         .body(
                                 new InputStreamResource(defaultLogo.openStream())
                         );
  }
  
  @Override
  public void afterPropertiesSet() throws Exception {
    // Runs after field injection, so servletContext is available here. The path is resolved inside
    // the web application's root.
    defaultLogo = servletContext.getResource("/img/plantview_white.png");
  }

}
