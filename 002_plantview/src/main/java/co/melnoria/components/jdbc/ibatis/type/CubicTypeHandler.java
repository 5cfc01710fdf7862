/*
 * Reads and writes Cubic values as JSON text; @MappedTypes registers this handler for that type.
 */
package co.melnoria.components.jdbc.ibatis.type;

import co.melnoria.projects.domain.Cubic;
import org.apache.ibatis.type.MappedTypes;

@MappedTypes(Cubic.class)
public class CubicTypeHandler extends JsonTypeHandler<Cubic> {
	public CubicTypeHandler() {
		super(Cubic.class);
	}
}
