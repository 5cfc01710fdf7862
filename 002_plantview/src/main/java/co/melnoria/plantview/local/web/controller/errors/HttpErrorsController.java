/*
 * Renders the error views under /errors. Each handler accepts GET and POST and maps its path to a
 * view of the same name. Every handler calls addHeaderError, which stamps the response with a
 * PAGE_ERROR header holding the current request URL. The 404 and 500 handlers also put the URI the
 * request was forwarded from into the model as origin, for the view to show.
 */
package co.melnoria.plantview.local.web.controller.errors;

import co.melnoria.components.annotations.web.WebController;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@WebController
@RequestMapping("/errors")
public class HttpErrorsController {
  
  /**
   * Generic error page with no origin in the model, unlike the 404 and 500 pages.
   */
  @RequestMapping(value = "/error", method = {RequestMethod.GET, RequestMethod.POST})
  public String handle(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    addHeaderError(response);
    return "error";
  }
  
  @RequestMapping(value = "/error404", method = {RequestMethod.GET, RequestMethod.POST})
  public String handle404(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    // The servlet container sets this attribute only when the request reached this handler by a
    // forward. On a direct request it is null, and the view receives a null origin.
    String originalUri = (String) request.getAttribute("javax.servlet.forward.request_uri");
    model.addAttribute("origin", originalUri);
    addHeaderError(response);
    return "error404";
  }
  
  @RequestMapping(value = "/error500", method = {RequestMethod.GET, RequestMethod.POST})
  public String handle500(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    // Same origin lookup as the 404 page, with the same null result on a direct request.
    String originalUri = (String) request.getAttribute("javax.servlet.forward.request_uri");
    model.addAttribute("origin", originalUri);
    addHeaderError(response);
    return "error500";
  }
  
  /**
   * This handler and those below it differ only in the path and view name; none of them adds model
   * data.
   */
  @RequestMapping(value = "/errorNetwork", method = {RequestMethod.GET, RequestMethod.POST})
  public String handleErrorNetwork(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    addHeaderError(response);
    return "errorNetwork";
  }
  
  @RequestMapping(value = "/errorAccessDenied", method = {RequestMethod.GET, RequestMethod.POST})
  public String handleAccessDenied(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    addHeaderError(response);
    return "errorAccessDenied";
  }
  
  @RequestMapping(value = "/errorDataAccess", method = {RequestMethod.GET, RequestMethod.POST})
  public String handleDataAccess(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    addHeaderError(response);
    return "errorDataAccess";
  }
  
  @RequestMapping(value = "/errorShareOut", method = {RequestMethod.GET, RequestMethod.POST})
  public String handleShareOut(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    addHeaderError(response);
    return "errorShareOut";
  }
  
  @RequestMapping(value = "/errorNotAvailableOnline", method = {RequestMethod.GET, RequestMethod.POST})
  public String handleNotAvailableOnline(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    addHeaderError(response);
    return "errorNotAvailableOnline";
  }
  
  @RequestMapping(value = "/errorProjectNotFound", method = {RequestMethod.GET, RequestMethod.POST})
  public String handleProjectNotFound(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    addHeaderError(response);
    return "errorProjectNotFound";
  }
  
  @RequestMapping(value = "/errorBucketElementNotFound", method = {RequestMethod.GET, RequestMethod.POST})
  public String handleBucketElementNotFound(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    addHeaderError(response);
    return "errorBucketElementNotFound";
  }
  
  @RequestMapping(value = "/errorProjectListUnavailable", method = {RequestMethod.GET, RequestMethod.POST})
  public String handleProjectListUnavailable(HttpServletRequest request, HttpServletResponse response, ModelMap model) {
    addHeaderError(response);
    return "errorProjectListUnavailable";
  }
  
  /**
   * ServletUriComponentsBuilder.fromCurrentRequest reads the request bound to the current thread,
   * so this must run inside request handling. The header value is the full URL of the error page
   * itself, including scheme, host, path and query.
   */
  protected void addHeaderError(HttpServletResponse response) {
    response.addHeader("PAGE_ERROR", ServletUriComponentsBuilder.fromCurrentRequest().build().toString());
  }

}
