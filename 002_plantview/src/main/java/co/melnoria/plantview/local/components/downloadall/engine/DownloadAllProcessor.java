/*
 * A step applied to the context's current project; throwing skips that project's remaining
 * processors.
 */
package co.melnoria.plantview.local.components.downloadall.engine;

import co.melnoria.plantview.local.components.downloadall.async.service.DownloadAllContext;

public interface DownloadAllProcessor {

  public void process(DownloadAllContext context);

}
