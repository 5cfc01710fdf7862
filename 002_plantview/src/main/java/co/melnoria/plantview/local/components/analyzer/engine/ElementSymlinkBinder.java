/*
 * Links scans to panoramas in memory. bind indexes panorama elements by their scan folder and
 * name, then walks the scans and sets, replaces or clears each scan's symlink. It mutates the
 * elements it is given and returns only those whose link changed, for the caller to persist.
 */
package co.melnoria.plantview.local.components.analyzer.engine;

import co.melnoria.plantview.local.components.io.mimetype.MimeTypes;
import co.melnoria.projects.domain.BucketElement;
import co.melnoria.projects.domain.Scan;
import co.melnoria.projects.domain.Symlink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Links scans to their panoramas. The panoramas of the scans of folder {@code X} sit in folder
 * {@code X.pano}; a panorama belongs to the scan of the same name.
 */
public final class ElementSymlinkBinder {

	public static final String SYMLINK_SUFFIX = ".pano";

	private ElementSymlinkBinder() {
	}

	public static boolean hasSymlinkSuffix(String bucketHash) {
		// The name must be longer than the suffix, so .pano alone is no panorama folder while
		// site.pano is.
		return bucketHash != null && bucketHash.length() > SYMLINK_SUFFIX.length() && bucketHash.endsWith(SYMLINK_SUFFIX);
	}

	/**
	 * The scan folder of a panorama folder; other names are returned as they are.
	 */
	public static String removeSymlinkSuffix(String bucketHash) {
		// site.pano gives site, while site or .pano come back unchanged.
		return hasSymlinkSuffix(bucketHash) ? bucketHash.substring(0, bucketHash.length() - SYMLINK_SUFFIX.length()) : bucketHash;
	}

	/**
	 * Sets on each scan the link to its panorama (or clears a link whose panorama is gone); returns
	 * the scans whose link changed.
	 */
	public static List<BucketElement> bind(Collection<BucketElement> elements) {
		Map<String, BucketElement> panos = new HashMap<>();
		for (BucketElement e : elements) {
			if (MimeTypes.isPano(e) && hasSymlinkSuffix(e.getId().getBucketHash())) {
				// The key is scan folder plus element name, so panorama room in site.pano gives
				// site/room; on a duplicate key the last element wins.
				panos.put(removeSymlinkSuffix(e.getId().getBucketHash()) + "/" + e.getName(), e);
			}
		}
		List<BucketElement> changed = new ArrayList<>();
		for (BucketElement scan : elements) {
			if (!MimeTypes.isScan(scan)) {
				continue;
			}
			// A scan matches by its own folder and name, so scan room in folder site looks up
			// site/room.
			BucketElement pano = panos.get(scan.getId().getBucketHash() + "/" + scan.getName());
			Symlink current = scan.getTruview() == null ? null : scan.getTruview().getSymlink();
			if (pano == null) {
				if (current != null) {
					scan.getTruview().setSymlink(null);
					changed.add(scan);
				}
				continue;
			}
			// An existing link to the same bucket and hash is kept as it is, even if the
			// panorama's dimension changed.
			if (current != null && Objects.equals(current.getBucketHash(), pano.getId().getBucketHash())
					&& Objects.equals(current.getHash(), pano.getId().getHash())) {
				continue;
			}
			Symlink symlink = new Symlink();
			symlink.setBucketHash(pano.getId().getBucketHash());
			symlink.setHash(pano.getId().getHash());
			symlink.setDimension(pano.getDimension());
			if (scan.getTruview() == null) {
				// A scan with no Scan object gets one, so that the link can be stored on it.
				scan.setTruview(new Scan());
			}
			scan.getTruview().setSymlink(symlink);
			changed.add(scan);
		}
		return changed;
	}
}
