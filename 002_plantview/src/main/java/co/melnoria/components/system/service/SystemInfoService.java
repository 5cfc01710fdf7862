/*
 * Reads this machine's hardware and operating system details through one shared OSHI SystemInfo
 * and derives a stable machine key from hardware identifiers. Every accessor starts from that
 * SystemInfo and goes through its hardware layer or its operating system. getSystemKey builds the
 * SystemKey on first use from a fingerprint of computer system, baseboard and processor
 * identifiers, then keeps it; the key's hex hash and its workspace id both come from that
 * fingerprint. addSystemInfo fills a SystemInfoAware target with the workspace id and, where OSHI
 * can supply them, the OS, host name and processor name.
 */
package co.melnoria.components.system.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.Sensors;
import oshi.software.os.FileSystem;
import oshi.software.os.NetworkParams;
import oshi.software.os.OperatingSystem;

/**
 * Hardware and operating system information of this machine (OSHI), and the machine key derived
 * from the hardware identifiers.
 */
@Service
public class SystemInfoService {

	private static final Logger logger = LoggerFactory.getLogger(SystemInfoService.class);

	/**
	 * Receives the description of this workstation.
	 */
	public interface SystemInfoAware {
		void setWorkspaceId(String workspaceId);
		void setOs(String os);
		void setHostName(String hostName);
		void setProcessor(String processor);
	}

	/**
	 * Key bound to this machine: the same hardware always gives the same key.
	 */
	public static class SystemKey {

		private final String fingerprint;
		private final String systemHexHash;

		SystemKey(String fingerprint) {
			this.fingerprint = fingerprint;
			// The hash is computed once, here, so only the hash and the derived workspace id leave
			// this class, never the raw fingerprint.
			this.systemHexHash = sha256Hex(fingerprint);
		}

		public String getSystemHexHash() {
			return systemHexHash;
		}

		/**
		 * Public identifier of this workstation; it does not reveal the key.
		 */
		public String getWorkspaceId() {
			// nameUUIDFromBytes gives a name-based UUID, so the same fingerprint always gives the
			// same id; the prefixed input differs from the text hashed for getSystemHexHash.
			return UUID.nameUUIDFromBytes(("workspace:" + fingerprint).getBytes(StandardCharsets.UTF_8)).toString();
		}
	}

	private final SystemInfo systemInfo = new SystemInfo();
	/**
	 * Volatile so that the double-checked locking in getSystemKey publishes a fully built key; the
	 * fingerprint is read at most once per service instance.
	 */
	private volatile SystemKey systemKey;

	public HardwareAbstractionLayer getHardware() {
		return systemInfo.getHardware();
	}

	public OperatingSystem getOs() {
		return systemInfo.getOperatingSystem();
	}

	public CentralProcessor getProcessor() {
		return getHardware().getProcessor();
	}

	public GlobalMemory getMemory() {
		return getHardware().getMemory();
	}

	public Sensors getSensors() {
		return getHardware().getSensors();
	}

	public FileSystem getFileSystem() {
		return getOs().getFileSystem();
	}

	public NetworkParams getNetworkParams() {
		return getOs().getNetworkParams();
	}

	public int getMaxNumberOfThreads() {
		// OSHI's logical count includes hyper-threads, so it can exceed the physical core count.
		return getProcessor().getLogicalProcessorCount();
	}

	public SystemKey getSystemKey() {
		if (systemKey == null) {
			synchronized (this) {
				if (systemKey == null) {
					systemKey = new SystemKey(fingerprint());
				}
			}
		}
		return systemKey;
	}

	public void addSystemInfo(SystemInfoAware target) {
		// This call sits outside the try: a RuntimeException while building the key propagates,
		// while one in the three lookups below is only logged, leaving earlier setters applied.
		target.setWorkspaceId(getSystemKey().getWorkspaceId());
		try {
			target.setOs(getOs().toString());
			target.setHostName(getNetworkParams().getHostName());
			target.setProcessor(getProcessor().getProcessorIdentifier().getName());
		} catch (RuntimeException e) {
			logger.warn("System information not available: {}", e.toString());
		}
	}

	/**
	 * Hardware identifiers that do not change between runs: computer system, board and processor.
	 */
	private String fingerprint() {
		ComputerSystem cs = getHardware().getComputerSystem();
		// String.join writes "null" for a missing identifier; changing these fields or their order
		// changes every key and workspace id.
		return String.join("|", cs.getManufacturer(), cs.getModel(), cs.getSerialNumber(), cs.getHardwareUUID(),
				cs.getBaseboard().getSerialNumber(), getProcessor().getProcessorIdentifier().getProcessorID());
	}

	private static String sha256Hex(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// %02x on a byte gives two lowercase hex digits, negative bytes included, so 32
				// bytes become 64 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
