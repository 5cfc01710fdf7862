/*
 * Builds classpath resource paths by appending a file name to a fixed package directory.
 */
package co.melnoria.plantview.swingx.appl.impl;

import org.springframework.stereotype.Component;

@Component
public class SwingxResourceHandler {

    /**
     * BASE_PATH has no leading slash; ROOT_PATH has one. getPath("viinplan.png") gives
     * "co/melnoria/plantview/swingx/resources/viinplan.png".
     */
    public static final String BASE_PATH = "co/melnoria/plantview/swingx/resources/";

    public static final String ROOT_PATH = "/co/melnoria/plantview/swingx/resources/";

    public String getPath(String name) {
        return BASE_PATH.concat(name);
    }

    /**
     * getPathRoot("viinplan.png") gives the same path with a leading slash, the absolute form that
     * Class.getResource resolves from the classpath root.
     */
    public String getPathRoot(String name) {
        return ROOT_PATH.concat(name);
    }

}
