/*
 * Stateless helpers that turn a BucketElement into display values: icon classes and markup, type
 * names, dates, altitudes and file paths. Type-dependent answers come from MimeTypes lookups on
 * the element's mime type. Dates and altitudes are layered: a custom value stored on the element
 * overrides an own value read from EXIF data for images and panoramas, or from TruView data for
 * scans. Each has/get pair shares one lookup, so the two always agree.
 */
package co.melnoria.plantview.local.web.interceptor;

import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.projects.domain.BucketElement;

import java.util.Date;
import java.util.Optional;

public class BucketElementFunctions implements HasFunctions {
    /**
     * Handed out by fn(); the class has no instance fields, so one shared instance serves every
     * caller.
     */
    private static final BucketElementFunctions INSTANCE = new BucketElementFunctions();

    public static final BucketElementFunctions fn() {
        return INSTANCE;
    }

    public String iconClass(final BucketElement bucketElement) {
        return iconClass(bucketElement.getMimeType());
    }

    public String iconClass(String mimeType) {
        return MimeTypes.of(mimeType).icon();
    }

    public String iconHtml(final BucketElement bucketElement) {
        return iconHtml(bucketElement.getMimeType());
    }

    /**
     * Wraps the icon class in an empty <i> element, e.g. class "abc" gives <i class="abc"></i>; a
     * type without an icon class gives null rather than an empty tag.
     */
    public String iconHtml(String mimeType) {
        return Optional.ofNullable(iconClass(mimeType))
                .map(clazz -> "<i class=\"".concat(clazz).concat("\"></i>")).orElse(null);
    }

    public String typeName(final BucketElement bucketElement) {
        return typeName(bucketElement.getMimeType());
    }

    public String typeName(String mimeType) {
        return MimeTypes.of(mimeType).typeName();
    }

    /**
     * Each link is null-checked before the next call, so a missing TruView, symlink or dimension
     * yields false instead of throwing; only a present dimension that reports isValid counts.
     */
    public boolean hasSymlink(BucketElement bucketElement) {
        return bucketElement.getTruview() != null &&
                bucketElement.getTruview().getSymlink() != null &&
                bucketElement.getTruview().getSymlink().getDimension() != null &&
                bucketElement.getTruview().getSymlink().getDimension().isValid();
    }

    public boolean noSymlink(final BucketElement bucketElement) {
        return !hasSymlink(bucketElement);
    }

    public boolean hasOwnData(BucketElement bucketElement) {
        // A null offset is treated as 0, and the offset never decides whether a value exists.
        return hasOwnDate(bucketElement) || hasOwnAltitude(bucketElement, null);
    }

    public boolean hasCustomData(BucketElement bucketElement) {
        return hasCustomDate(bucketElement) || hasCustomAltitude(bucketElement);
    }

    public boolean hasCustomDate(BucketElement bucketElement) {
        return getCustomDate(bucketElement) != null;
    }

    public Date getCustomDate(BucketElement bucketElement) {
        return bucketElement.getCustom() != null ? bucketElement.getCustom().getDate() : null;
    }

    /**
     * Uses the yyyy-MM-dd format from HasFunctions, so string order matches date order; the time
     * of day is dropped.
     */
    public String getCustomDateSortable(BucketElement bucketElement) {
        Date date = getCustomDate(bucketElement);
        return date != null ? dateFormat.format(date) : null;
    }

    public boolean hasCustomAltitude(BucketElement bucketElement) {
        return getCustomAltitude(bucketElement) != null;
    }

    public Double getCustomAltitude(BucketElement bucketElement) {
        return bucketElement.getCustom() != null && bucketElement.getCustom().getAltitude() != null ?
                bucketElement.getCustom().getAltitude() : null;
    }

    public boolean hasOwnDate(BucketElement bucketElement) {
        return getOwnDate(bucketElement) != null;
    }

    public Date getOwnDate(BucketElement bucketElement) {
        // Images and panoramas take the EXIF date, and scans take the TruView scan date; other
        // types, or a missing EXIF/TruView block, give null.
        if ((MimeTypes.isImage(bucketElement) || MimeTypes.isPano(bucketElement)) && bucketElement.getExif() != null) {
            return bucketElement.getExif().getDate();
        } else if (MimeTypes.isScan(bucketElement) && bucketElement.getTruview() != null) {
            return bucketElement.getTruview().getScanDate();
        } else {
            return null;
        }
    }

    public boolean hasOwnAltitude(BucketElement bucketElement, Double offset) {
        return getOwnAltitude(bucketElement, offset) != null;
    }

    public Double getOwnAltitude(BucketElement bucketElement, Double offset) {
        if ((MimeTypes.isImage(bucketElement) || MimeTypes.isPano(bucketElement)) && bucketElement.getExif() != null &&
                bucketElement.getExif().getGps() != null && bucketElement.getExif().getGps().getLocation() != null &&
                bucketElement.getExif().getGps().getLocation().getAlt() != null) {
            // Only EXIF GPS altitude is shifted: 120.0 with offset 20.0 gives 100.0, and with a
            // null offset it gives 120.0. The scan Z below is returned unshifted.
            return bucketElement.getExif().getGps().getLocation().getAlt() - (offset != null ? offset : 0);
        } else if (MimeTypes.isScan(bucketElement) && bucketElement.getTruview() != null &&
                bucketElement.getTruview().getCoords() != null && bucketElement.getTruview().getCoords().getZ() != null) {
            return bucketElement.getTruview().getCoords().getZ();
        } else {
            return null;
        }
    }

    public Date getDate(BucketElement bucketElement) {
        Date date = getCustomDate(bucketElement);
        return date != null ? date : getOwnDate(bucketElement);
    }

    public boolean hasDate(BucketElement bucketElement) {
        return getDate(bucketElement) != null;
    }

    public Double getAltitude(BucketElement bucketElement, Double offset) {
        // A custom altitude is returned as stored, so the offset only affects the fallback own
        // altitude.
        Double altitude = getCustomAltitude(bucketElement);
        return altitude != null ? altitude : getOwnAltitude(bucketElement, offset);
    }

    public boolean hasAltitude(BucketElement bucketElement, Double offset) {
        return getAltitude(bucketElement, offset) != null;
    }

    public boolean isBlack(BucketElement bucketElement) {
        // Compares the enum constant's name; the element needs a bucket with a non-null type, or
        // this throws.
        return "BLACK".equals(bucketElement.getBucket().getType().name());
    }

    public boolean isMap(BucketElement bucketElement) {
        return "MAP".equals(bucketElement.getBucket().getType().name());
    }

    public String folder(BucketElement bucketElement) {
        // BLACK and MAP buckets give an empty string; others give a leading slash, e.g. folder
        // "scans" becomes "/scans".
        return isBlack(bucketElement) || isMap(bucketElement) ? "" :
                "/".concat(bucketElement.getBucket().getFolder());
    }

    public boolean isDocument(final BucketElement bucketElement) {
        return MimeTypes.isDocument(bucketElement);
    }

    public boolean isOnlineServiceData(final BucketElement bucketElement) {
        return MimeTypes.isOnlineServingData(bucketElement);
    }

    public boolean isRawLayer(final BucketElement bucketElement) {
        return MimeTypes.isRawLayer(bucketElement);
    }

    public String fullName(final BucketElement bucketElement) {
        // Type branches are checked before the extension, so TruView, Scalypso and CPano names
        // never get the stored extension. Name "site" with ext "pdf" gives "site.pdf", a TruView
        // "site" gives "site/TruView.xml", and a CPano uses its id hash.
        String fullName = bucketElement.getName();
        MimeTypes mimeType = MimeTypes.of(bucketElement);
        if (mimeType.isTruview()) {
            fullName += "/TruView.xml";
        } else if (mimeType.isScalypso()) {
            fullName += ".syo";
        } else if (mimeType.isCPano()) {
            fullName = bucketElement.getId().getHash();
        } else if (bucketElement.getExt() != null && !bucketElement.getExt().isEmpty()) {
            fullName = fullName + '.' + bucketElement.getExt();
        }
        return fullName;
    }

    public String fullPath(final BucketElement bucketElement) {
        // For example, folder "scans", name "a" and ext "e57" give "/scans/a.e57"; BLACK and MAP
        // buckets get an empty path.
        return isBlack(bucketElement) || isMap(bucketElement) ? "" :
                folder(bucketElement) + "/" + fullName(bucketElement);
    }

}
