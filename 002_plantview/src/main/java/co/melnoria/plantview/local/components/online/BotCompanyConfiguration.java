/*
 * Extends a BotCompany with the bot configuration, an expired flag and a company folder path. The
 * private constructor means instances can only be made through Builder. The class resolves which
 * folder is current, either the plain path or a sibling with the _expired suffix, and checks used
 * space against the company's disk quota.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.components.number.ByteSizes;
import co.melnoria.plantview.local.components.online.domain.BotCompany;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class BotCompanyConfiguration extends BotCompany {
	
	public static final String EXPIRED_SUFFIX = "expired";
	
	private BotConfiguration config;
	private boolean expired;
	private Path path;
	boolean deleted;
	
	public BotConfiguration getConfig() {
		return config;
	}
	
	/**
	 * The comm code is the inherited secret.
	 */
	public String getCommCode() {
		return getSecret();
	}
	
	public Path getPath() {
		return path;
	}
	
	/**
	 * Requires path to be set and to have a parent; for example, /data/c1 gives /data/c1_expired.
	 */
	public Path getLockedPath() {
		String lockedName = path.getFileName().toString().concat("_").concat(EXPIRED_SUFFIX);
		return path.getParent().resolve(lockedName);
	}

	public boolean existsPath() {
		return Files.exists(getPath());
	}

	public boolean existsLockedPath() {
		return Files.exists(getLockedPath());
	}
	
	/**
	 * Prefers the plain path if it exists, then the expired one, and otherwise returns empty. Both
	 * checks query the file system on each call.
	 */
	public Optional<Path> getActivePath() {
		return Optional.ofNullable(existsPath() ? 
				getPath() : existsLockedPath() ? getLockedPath() : null);
	}
	
	public long getMaxSpace() {
		return getDiskSpace();
	}
	
	public long getMaxSpaceInBytes() {
		return ByteSizes.giga(getDiskSpace());
	}
	
	public boolean isMaxSpaceActive() {
		return getMaxSpace() > 0;
	}
	
	/**
	 * A disk space of zero or less disables the limit, so this returns false whatever usedSpace
	 * is. Otherwise the quota is passed through ByteSizes.giga before the comparison.
	 */
	public boolean isSpaceExhausted(long usedSpace) {
		return isMaxSpaceActive() && usedSpace > getMaxSpaceInBytes();
	}
	
	public boolean isExpired() {
		return expired;
	}
	
	public boolean isDeleted() {
		return deleted;
	}

	public boolean notDeleted() {
		return !isDeleted();
	}

	private BotCompanyConfiguration() {
		
	}
	
	public String getLogMessage(String message) {
		return String.valueOf(getId()).concat(" - ").concat(message);
	}

	/**
	 * Does not print the secret, and skips null expiration, userAgentId, config and path.
	 */
	@Override
	public String toString() {
		return "BotCompanyConfiguration [" + (expiration != null ? "expiration=" + expiration + ", " : "")
				+ (userAgentId != null ? "userAgentId=" + userAgentId + ", " : "") + "diskSpace=" + diskSpace
				+ ", " + (config != null ? "config=" + config + ", " : "") + "expired=" + expired + ", "
				+ (path != null ? "path=" + path + ", " : "") + "]";
	}

	/**
	 * Fills a single instance, and build returns that same object, so builder calls made after
	 * build still change it. local copies the company fields, while expired and path stay false
	 * and null unless set.
	 */
	public static class Builder {
		
		private BotCompanyConfiguration instance;
		
		public Builder local(BotCompany local) {
			instance.setId(local.getId());
			instance.setName(local.getName());
			instance.setEnabled(local.isEnabled());
			instance.setSecret(local.getSecret());
			instance.setShareOut(local.isShareOut());
			instance.setExpiredLock(local.isExpiredLock());
			instance.setUserAgentId(local.getUserAgentId());
			instance.setExpiration(local.getExpiration());
			instance.setDiskSpace(local.getDiskSpace());
			return this;
		}
		
		private Builder(BotConfiguration config) {
			instance = new BotCompanyConfiguration();
			instance.config = config;
		}
		
		public Builder expired(boolean expired) {
			instance.expired = expired;
			return this;
		}
		
		public Builder path(Path path) {
			instance.path = path;
			return this;
		}
		
		public BotCompanyConfiguration build() {
			return instance;
		}
		
	}
	
	public static Builder builder(BotConfiguration config) {
		return new Builder(config);
	}

}
