/*
 * Guest identity whose username is "Guest-" plus the current time in milliseconds; it turns
 * auditing on and adds ROLE_READER.
 */
package co.melnoria.plantview.local.components.domain;

import co.melnoria.components.time.TimeUtils;

public class DemoIdentity extends Identity {

    static final String GUEST = "Guest";

    public DemoIdentity(final String accountId) {
        setAccountId(accountId);
        setUsername(GUEST.concat("-").concat(String.valueOf(TimeUtils.now().getTime())));
        setAuditingActive(true);
        addAuthority("ROLE_READER");
    }
}
