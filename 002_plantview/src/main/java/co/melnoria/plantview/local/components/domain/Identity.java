/*
 * Concrete identity type with no members beyond those it inherits.
 */
package co.melnoria.plantview.local.components.domain;

import co.melnoria.components.security.domain.AbstractIdentity;

public class Identity extends AbstractIdentity {

}
