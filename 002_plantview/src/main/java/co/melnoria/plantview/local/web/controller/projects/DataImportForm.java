/*
 * Binds an uploaded data file and an import type for a project data import, and the import type
 * defaults to REPLACE when the request leaves it unset.
 */
package co.melnoria.plantview.local.web.controller.projects;

import co.melnoria.projects.data.movement.ImportType;

import org.springframework.web.multipart.MultipartFile;

public class DataImportForm {


    protected MultipartFile data;
    protected ImportType importType = ImportType.REPLACE;

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public MultipartFile getData() {
        return data;
    }

    public void setData(MultipartFile data) {
        this.data = data;
    }

    /**
     * This checks only for null, so an uploaded file with zero bytes still counts as present.
     */
    public boolean isDataEmpty() {
        return data == null;
    }

    public boolean isDataFull() {
        return !isDataEmpty();
    }

    /**
     * Returns false when importType has been set to null.
     */
    public boolean isReplaceData() {
        return ImportType.REPLACE.equals(importType);
    }
}
