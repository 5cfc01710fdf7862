/*
 * Constants for implementing helpers: a thread-safe yyyy-MM-dd formatter and scale 2.
 */
package co.melnoria.plantview.local.web.interceptor;

import org.apache.commons.lang3.time.FastDateFormat;

public interface HasFunctions {
    FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd");

    int SCALE_TWO = 2;
}
