/*
 * Turns a HotspotPreviewResult into a shape that can be sent back to the client. It holds a
 * numeric code, a short error text, the rows refused and the hotspots read. The constructor
 * derives code and error from whether the result carries an error; from is a static shortcut for
 * it.
 */
package co.melnoria.plantview.local.web.controller.hotspots;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.hotspots.csv.preview.HotspotPreviewResult;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspot;
import co.melnoria.plantview.local.components.hotspots.domain.ImportedHotspotRefused;

import java.util.List;

/**
 * Preview Hotspot(s) in CSV format result
 */
public class HotspotPreviewResultDTO {

    private int code;
    private String error;
    private List<ImportedHotspotRefused> refused;
    private List<ImportedHotspot> preview;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<ImportedHotspotRefused> getRefused() {
        return refused;
    }

    public void setRefused(List<ImportedHotspotRefused> refused) {
        this.refused = refused;
    }

    public List<ImportedHotspot> getPreview() {
        return preview;
    }

    public void setPreview(List<ImportedHotspot> preview) {
        this.preview = preview;
    }
    
    public HotspotPreviewResultDTO(HotspotPreviewResult previewResult) {
        super();
        // The code is 0 when the preview has no error and 12 when it has one. No other value is
        // set here.
        this.code = previewResult.getError() == null ? 0 : 12;
        // Sends a short printed form of the error, made by ThrowableUtils.prettyPrintShort, not
        // the throwable itself. The field stays null on success.
        this.error = previewResult.getError() != null ? 
            ThrowableUtils.prettyPrintShort(previewResult.getError()) : null;
        // Refused and imported lists are copied by reference from the result and are set even when
        // there is an error.
        this.refused = previewResult.getRefused();
        this.preview = previewResult.getImported();
    }
    
    public static HotspotPreviewResultDTO from(HotspotPreviewResult previewResult) {
        return new HotspotPreviewResultDTO(previewResult);
    }
    
}
