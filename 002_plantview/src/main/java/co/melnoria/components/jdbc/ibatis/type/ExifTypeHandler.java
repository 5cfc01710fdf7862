/*
 * Stores Exif values as JSON text; @MappedTypes registers this handler for Exif.
 */
package co.melnoria.components.jdbc.ibatis.type;

import co.melnoria.projects.domain.Exif;
import org.apache.ibatis.type.MappedTypes;

@MappedTypes(Exif.class)
public class ExifTypeHandler extends JsonTypeHandler<Exif> {
	public ExifTypeHandler() {
		super(Exif.class);
	}
}
