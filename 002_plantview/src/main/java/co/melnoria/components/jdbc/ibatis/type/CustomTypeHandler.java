/*
 * Reads and writes Custom values as JSON text; @MappedTypes registers this handler for that type.
 */
package co.melnoria.components.jdbc.ibatis.type;

import co.melnoria.projects.domain.Custom;
import org.apache.ibatis.type.MappedTypes;

@MappedTypes(Custom.class)
public class CustomTypeHandler extends JsonTypeHandler<Custom> {
	public CustomTypeHandler() {
		super(Custom.class);
	}
}
