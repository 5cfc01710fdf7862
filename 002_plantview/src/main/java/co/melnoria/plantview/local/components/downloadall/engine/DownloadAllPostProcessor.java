/*
 * A step run after a project's processors, receiving the throwable that stopped them or null;
 * throwing from it ends the whole run in AbstractDownloadAllEngine.
 */
package co.melnoria.plantview.local.components.downloadall.engine;

import co.melnoria.plantview.local.components.downloadall.async.service.DownloadAllContext;

public interface DownloadAllPostProcessor {

  public void process(DownloadAllContext context, Throwable error);

}
