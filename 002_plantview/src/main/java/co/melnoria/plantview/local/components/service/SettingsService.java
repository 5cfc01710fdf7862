/*
 * Provides per-partition access to UI and storage settings through SettingsRepository. Most
 * methods delegate directly. The handle methods adjust the minimal UI level through a
 * read-modify-write cycle. Touch clients are raised to at least level 1. Online desktop clients
 * below level 2 are reset to 0, and levels of 2 and above are left as they are. handleUser inserts
 * default settings when the partition has none.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.domain.Settings;
import co.melnoria.plantview.local.components.repository.SettingsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SettingsService {

    @Autowired
    private SettingsRepository settingsRepository;

    public boolean isScalypsoUseModeler(String partitionKey) {
        return settingsRepository.isScalypsoUseModeler(partitionKey);
    }

    public boolean isSimpleStorage(String partitionKey) {
        // Calling equals on the SIMPLE constant means a null stored mode simply gives false.
        return Settings.StorageMode.SIMPLE.equals(settingsRepository.getStorage(partitionKey));
    }

    public int getStorageNumberOfThreads(String partitionKey) {
        return settingsRepository.getStorageNumberOfThreads(partitionKey);
    }

    public int getMinimalUi(String partitionKey) {
        return settingsRepository.getMinimalUi(partitionKey);
    }

    public void setMinimalUi(String partitionKey, int minimalUi) {
        settingsRepository.setMinimalUi(partitionKey, minimalUi);
    }

    public Settings select(String partitionKey) {
        return settingsRepository.select(partitionKey);
    }

    public Settings update(String partitionKey, Settings settings) {
        settingsRepository.update(partitionKey, settings);
        // Returns the argument as passed, not a re-read of the stored row.
        return settings;
    }

    public void delete(String partitionKey) {
        settingsRepository.delete(partitionKey);
    }

    public void handleTouch(String partitionKey) {
        // Expects a stored row to exist; handleUser is what creates one for a new partition.
        Settings settings = settingsRepository.select(partitionKey);

        // Example: level 0 becomes 1, while 1 and 2 are kept; the row is written back even when
        // unchanged.
        if (settings.getMinimalUi() < 1) {
            settings.setMinimalUi(1);
        }

        settingsRepository.update(partitionKey, settings);
    }

    public void handleOnlineDesktop(String partitionKey) {
        final Settings settings = settingsRepository.select(partitionKey);

        // Example: level 1 becomes 0 and level 2 stays 2; the row is always written back.
        if (settings.getMinimalUi() < 2) {
            settings.setMinimalUi(0); //disable minimal UI (if enabled)
        }

        settingsRepository.update(partitionKey, settings);
    }

    /**
     * Transactional, so the existence check and the insert run in one transaction.
     */
    @Transactional
    public void handleUser(String partitionKey) {
        if (settingsRepository.select(partitionKey) == null) {
            settingsRepository.insert(partitionKey, Settings.defaultSettings());
        }
    }
}
