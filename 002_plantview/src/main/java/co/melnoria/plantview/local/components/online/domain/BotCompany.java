/*
 * Extends the project company record with a bot's expiration date, user agent id and disk space,
 * each with a plain getter and setter. pathName hands back the inherited secret unchanged.
 * toString leaves out a null expiration or user agent id but always prints disk space.
 */
package co.melnoria.plantview.local.components.online.domain;

import co.melnoria.projects.domain.ProjectCompany;

import java.util.Date;

public class BotCompany extends ProjectCompany {

    protected Date expiration;

    protected String userAgentId;

    /**
     * A primitive long, so an unset value reads as 0 rather than null.
     */
    protected long diskSpace;

    public BotCompany() {
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public String getUserAgentId() {
        return userAgentId;
    }

    public void setUserAgentId(String userAgentId) {
        this.userAgentId = userAgentId;
    }

    public long getDiskSpace() {
        return diskSpace;
    }

    public void setDiskSpace(long diskSpace) {
        this.diskSpace = diskSpace;
    }

    public String pathName() {
        return this.getSecret();
    }

    @Override
    public String toString() {
        return "BotCompany ["
                + (expiration != null ? "expiration=" + expiration + ", " : "")
                + (userAgentId != null ? "userAgentId=" + userAgentId + ", " : "")
                + "diskSpace=" + diskSpace + "]";
    }
}
