/*
 * A SecurityEncoder that encrypts and decrypts with a jasypt PBE encryptor keyed by the system key
 * hash from SystemInfoService. The encryptor is created once, on first use, under double-checked
 * locking.
 */
package co.melnoria.plantview.local.security;

import co.melnoria.components.system.service.SystemInfoService;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Production encoder (profile security_production): passwords are encrypted (jasypt PBE, random
 * salt) with the key of this machine, the same key that protects the licence file.
 */
public class EncryptedSecurityEncoder implements SecurityEncoder {

	private static final Logger logger = LoggerFactory.getLogger(EncryptedSecurityEncoder.class);

	@Autowired
	private SystemInfoService systemInfo;

	/**
	 * Volatile, so a thread that sees a non-null value also sees an encryptor whose password is
	 * set and which is initialized.
	 */
	private volatile StandardPBEStringEncryptor encryptor;

	private StandardPBEStringEncryptor encryptor() {
		if (encryptor == null) {
			synchronized (this) {
				if (encryptor == null) {
					StandardPBEStringEncryptor e = new StandardPBEStringEncryptor();
					e.setPassword(systemInfo.getSystemKey().getSystemHexHash());
					// Initialized before it is published, so no thread can reach an encryptor that
					// is only half configured.
					e.initialize();
					encryptor = e;
				}
			}
		}
		return encryptor;
	}

	@Override
	public String encode(String raw) {
		// Null passes through as null in both directions instead of reaching the encryptor.
		return raw == null ? null : encryptor().encrypt(raw);
	}

	@Override
	public String decode(String encoded) {
		return encoded == null ? null : encryptor().decrypt(encoded);
	}

	@Override
	public boolean matches(String raw, String encoded) {
		if (raw == null || encoded == null) {
			return false;
		}
		try {
			// The stored value is decrypted and compared; raw is not encrypted again, because the
			// random salt makes every encryption of the same text differ.
			return raw.equals(decode(encoded));
		} catch (EncryptionOperationNotPossibleException e) {
			logger.warn("Stored password cannot be decrypted with this machine key");
			return false;
		}
	}

}
