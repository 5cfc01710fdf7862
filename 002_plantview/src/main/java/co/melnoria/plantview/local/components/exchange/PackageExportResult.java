/*
 * Wraps a DataExportResult so that callers read its status and messages unchanged, while the
 * payload is only turned into a package by PackageService when getBuffer is called.
 */
package co.melnoria.plantview.local.components.exchange;

import co.melnoria.projects.data.movement.DataExportResult;

public class PackageExportResult {
    private String projectId;
    private DataExportResult delegate;
    private PackageService packageService;

    public PackageExportResult(DataExportResult delegate, PackageService packageService, String projectId) {
        this.delegate = delegate;
        this.packageService = packageService;
        this.projectId = projectId;
    }

    public boolean isOk() {
        return delegate.isOk();
    }

    public boolean isKo() {
        return delegate.isKo();
    }

    public Throwable getError() {
        return delegate.getError();
    }

    public String getErrorMessage() {
        return delegate.getErrorMessage();
    }

    public String getMessage() {
        return delegate.getMessage();
    }

    /**
     * Builds the package afresh on every call, running the checksum and the ZenPower steps each
     * time, so callers should keep the returned array rather than call this again.
     */
    public byte[] getBuffer() {
        return packageService.buildPackage(projectId, delegate.getBuffer());
    }
}
