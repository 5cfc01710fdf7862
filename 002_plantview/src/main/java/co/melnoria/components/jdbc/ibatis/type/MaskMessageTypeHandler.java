/*
 * Stores AbstractIdentity.MaskMessage values as JSON text; @MappedTypes binds this handler to that
 * nested type.
 */
package co.melnoria.components.jdbc.ibatis.type;

import co.melnoria.components.security.domain.AbstractIdentity;
import org.apache.ibatis.type.MappedTypes;

@MappedTypes(AbstractIdentity.MaskMessage.class)
public class MaskMessageTypeHandler extends JsonTypeHandler<AbstractIdentity.MaskMessage> {
	public MaskMessageTypeHandler() {
		super(AbstractIdentity.MaskMessage.class);
	}
}
