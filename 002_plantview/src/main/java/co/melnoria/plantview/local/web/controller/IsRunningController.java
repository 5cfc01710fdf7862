/*
 * Answers any request under the health path with an empty 200 response, so a caller can check that
 * the application is up and dispatching requests.
 */
package co.melnoria.plantview.local.web.controller;

import co.melnoria.components.annotations.web.WebController;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;

@WebController
@RequestMapping("health")
public class IsRunningController {

  @RequestMapping
  public ResponseEntity<Void> isRunning(HttpServletRequest request) {
    return ResponseEntity.ok(null);
  }

}
