/*
 * Holds one shared client identifier and fills it with system information in an asynchronous
 * start-up call; readers and the filling call lock the same object, so a read waits while filling
 * is in progress.
 */
package co.melnoria.plantview.api.client.session;

import co.melnoria.components.client.session.domain.ClientIdentifier;
import co.melnoria.components.system.service.SystemInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class ClientIdentifierService {

    @Autowired
    SystemInfoService systemInfo;

    private ClientIdentifier identifier = new ClientIdentifier();

    public ClientIdentifier getIdentifier() {
        synchronized (identifier) {
            return identifier;
        }
    }

    @Async
    public void initializeService() throws Exception {
        synchronized (identifier) {
            systemInfo.addSystemInfo(identifier);
        }
    }
}
