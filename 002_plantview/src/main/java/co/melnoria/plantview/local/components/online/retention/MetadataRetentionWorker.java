/*
 * Contract for one retention pass, run on behalf of a bot identity.
 */
package co.melnoria.plantview.local.components.online.retention;

import co.melnoria.plantview.local.components.domain.Identity;

public interface MetadataRetentionWorker {
	
	void work(Identity botIdentity);
	
}
