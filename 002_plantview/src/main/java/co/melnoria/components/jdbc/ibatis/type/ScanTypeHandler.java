/*
 * Stores Scan values as JSON text; @MappedTypes registers this handler for Scan.
 */
package co.melnoria.components.jdbc.ibatis.type;

import co.melnoria.projects.domain.Scan;
import org.apache.ibatis.type.MappedTypes;

@MappedTypes(Scan.class)
public class ScanTypeHandler extends JsonTypeHandler<Scan> {
	public ScanTypeHandler() {
		super(Scan.class);
	}
}
