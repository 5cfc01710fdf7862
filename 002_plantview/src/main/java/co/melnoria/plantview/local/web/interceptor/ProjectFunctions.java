/*
 * Exposes bucket element helpers to views as the be property, using its own BucketElementFunctions
 * instance.
 */
package co.melnoria.plantview.local.web.interceptor;

public class ProjectFunctions {
    private BucketElementFunctions be;

    public ProjectFunctions() {
        this.be = new BucketElementFunctions();
    }

    public BucketElementFunctions getBe() {
        return be;
    }
}
