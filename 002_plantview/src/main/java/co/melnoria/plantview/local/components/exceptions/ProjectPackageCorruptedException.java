/*
 * Thrown by PackageService.extractPackage when a package fails its length or checksum checks or
 * cannot be read.
 */
package co.melnoria.plantview.local.components.exceptions;

public class ProjectPackageCorruptedException extends ProjectException {

    public ProjectPackageCorruptedException(String msg) {
        super(msg);
    }

    public ProjectPackageCorruptedException(String msg, Throwable t) {
        super(msg, t);
    }
}
