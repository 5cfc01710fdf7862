/*
 * Shared cache of scaled images. Each URI and size pair is loaded and scaled once, then served
 * from memory to every caller, from any thread.
 */
package co.melnoria.plantview.swingx;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

/**
 * Images loaded once per URI and size. The owner argument is unused (callers pass null).
 */
public class ImageCache {

	private static final ImageCache INSTANCE = new ImageCache();

	private final Map<String, ImageIcon> icons = new ConcurrentHashMap<>();

	public static ImageCache getInstance() {
		return INSTANCE;
	}

	public ImageIcon getImageIcon(Object owner, URI uri, int w, int h) {
		// The key joins URI and size, so file:/a.png at 32 by 16 becomes "file:/a.png@32x16".
		// computeIfAbsent runs the loader at most once per key, and stores nothing if the loader
		// throws.
		return icons.computeIfAbsent(uri + "@" + w + "x" + h, k -> {
			try {
				Image image = new ImageIcon(uri.toURL()).getImage();
				return new ImageIcon(image.getScaledInstance(w, h, Image.SCALE_SMOOTH));
			} catch (MalformedURLException x) {
				// The mapping function cannot throw checked exceptions, so a URL that cannot be
				// built is rethrown unchecked and the key stays uncached.
				throw new IllegalArgumentException(x);
			}
		});
	}

	public Image getImage(Object owner, URI uri, int w, int h) {
		return getImageIcon(owner, uri, w, h).getImage();
	}
}
