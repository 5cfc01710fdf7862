package co.melnoria.plantview.swingx;

import java.awt.Image;
import java.net.URISyntaxException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ImageHelper {
	
	/**
	 * Create a 16x16 icon from a classpath resource path
	 * @param path of the resource
	 * @return the icon created
	 */
	public static Icon createIcon16x16(String path)
	{
		// Icon sizes are in pixels, 16 wide and 16 high.
		return createImageIcon(path, 16, 16);
	}
	
	/**
	 * Create an icon from a classpath resource path in the dimension specified
	 * @param path of the resource
	 * @param w width
	 * @param h height
	 * @return the icon created
	 */
	public static Icon createIcon(String path, int w, int h){
		return createImageIcon(path, w, h);
	}
	
	/**
	 * Create an image from a classpath resource path
	 * @param path of the resource
	 * @return the image created
	 */
	public static Image createImage(String path) {
		// The path is relative to the classpath root, with no leading slash.
		return new ImageIcon( ImageHelper.class.getClassLoader().getResource(path) ).getImage();
	}
	
	/**
	 * Create an image from a classpath resource path in the dimension specified
	 * @param path of the resource
	 * @param w width
	 * @param h height
	 * @return the image created
	 */
	public static Image createImage(String path, int w, int h) {
		Image image = null;
		
		try {
			// A URI conversion failure yields null. A missing resource makes getResource return
			// null, and the failure happens before the cache is reached.
			image = ImageCache.getInstance().getImage(null, ImageHelper.class.getClassLoader().getResource(path).toURI(), w, h);
		} catch (URISyntaxException ignore) {
			image = null;
		}
		return image;
	}

	public static ImageIcon createImageIcon(String path, int w, int h) {
		ImageIcon imageIcon = null;
		
		try {
			imageIcon = ImageCache.getInstance().getImageIcon(null, ImageHelper.class.getClassLoader().getResource(path).toURI(), w, h);
		} catch (URISyntaxException ignore) {
			imageIcon = null;
		}
		
		return imageIcon;
	}
	
	/**
	 * Only static methods are meant to be used, so no instances are made.
	 */
	private ImageHelper(){
		
	}

}
