/*
 * Identity with the fixed account id "anonymous". Its username and company name are held in its
 * own fields and returned by overriding getters.
 */
package co.melnoria.plantview.local.components.domain;

public class MockIdentity extends Identity {

    public static final String ACCOUNT_ID = "anonymous";
    private static final long serialVersionUID = -3308988939619256643L;

    private String username;
    private String companyName;

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getCompanyName() {
        return companyName;
    }

    /**
     * ROLE_READER and ROLE_SHOW_CONTROLS are always added, and ROLE_MOCK_EDIT only when edit is
     * true. Company and profile ids are set explicitly rather than left unset.
     */
    public MockIdentity(final String username, final String companyName, final boolean edit) {
        this.username = username;
        this.companyName = companyName;
        setAccountId(ACCOUNT_ID);
        addAuthority("ROLE_READER");
        addAuthority("ROLE_SHOW_CONTROLS");
        if (edit) {
            addAuthority("ROLE_MOCK_EDIT");
        }
        setCompanyId("");
        setProfileId("");
    }
}
