/*
 * Sends the root, /home and /dashboard paths to the owned-projects list through a Spring MVC
 * redirect view name.
 */
package co.melnoria.plantview.local.web.controller;

import co.melnoria.components.annotations.web.WebController;

import org.springframework.web.bind.annotation.RequestMapping;

@WebController
public class HomeController {
  
  @RequestMapping(value = { "/", "/home", "/dashboard" })
  public String index() {
    return "redirect:/projects/list_owned";
  }
  
}
