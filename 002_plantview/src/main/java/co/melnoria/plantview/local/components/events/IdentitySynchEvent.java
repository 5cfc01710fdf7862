/*
 * Spring application event that carries an Identity to its listeners; the publisher passes itself
 * as the source, and the identity is fixed at construction.
 */
package co.melnoria.plantview.local.components.events;

import co.melnoria.plantview.local.components.domain.Identity;

import org.springframework.context.ApplicationEvent;

public class IdentitySynchEvent extends ApplicationEvent {
    private Identity identity;

    public Identity getIdentity() {
        return identity;
    }

    public IdentitySynchEvent(Object source, Identity identity) {
        super(source);
        this.identity = identity;
    }
}
