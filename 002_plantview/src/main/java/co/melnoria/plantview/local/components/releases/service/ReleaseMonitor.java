/*
 * Polls the release API for a newer client build and caches the first positive answer, so callers
 * can ask whether an update exists. checkForUpdates is the only writer of that cache. In online
 * mode it does nothing. When the thread has no network status, or the status is offline, it clears
 * the cache and rearms the timer. Otherwise it calls the API, gated by a shared timestamp so
 * concurrent callers in the same ten-minute window don't repeat the call. getReleaseAvailable and
 * existUpdates only read the shared volatile field.
 */
package co.melnoria.plantview.local.components.releases.service;

import co.melnoria.components.releases.ReleaseAvailable;
import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.ApiCodeDecoder;
import co.melnoria.plantview.api.client.ApiCodeSeries;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.api.client.network.NetworkStatusContextHolder;
import co.melnoria.plantview.api.client.release.ReleaseApi;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.i18n.LocalMessages;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReleaseMonitor {

    protected final static Logger logger = LoggerFactory.getLogger(ReleaseMonitor.class);

    @Autowired
    ReleaseApi releaseApi;

    @Autowired
    ApiCodeDecoder apiCodeDecoder;

    @Autowired
    LocalMessages messages;

    @Autowired
    ServerModeInfoService modeInfoService;

    /**
     * The gap between API calls is 10 minutes (600,000 ms), added to the time of the call that
     * wins the gate.
     */
    private static final long CHECK_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(10);

    /**
     * Holds the cached release, or null when none is known; it is volatile so the value the
     * checking thread writes is seen by readers on other threads.
     */
    private volatile ReleaseAvailable releaseAvailable;
    /**
     * Earliest wall-clock time for the next API call; the initial 0 lets the first eligible call
     * check at once, and resetting it to 0 does the same after the network returns.
     */
    private final AtomicLong nextCheckMillis = new AtomicLong(0);

    public ReleaseAvailable getReleaseAvailable() {
        return releaseAvailable;
    }

    /**
     * True once a check has cached a release; it becomes false again only when checkForUpdates
     * finds no usable network.
     */
    public boolean existUpdates() {
        return Objects.nonNull(releaseAvailable);
    }

    /**
     * Meant to be called repeatedly; each call decides from the mode, the thread's network status,
     * the cache and the timer whether to contact the server.
     */
    public void checkForUpdates(final String partitionKey) {
        // Online mode leaves both the cache and the timer untouched, so an earlier result stays
        // visible.
        if (modeInfoService.isOnlineMode()) {
            // do not check updates while in online mode
            return;
        }
        // A null status and an offline status both take the else branch below.
        final NetworkStatus network = NetworkStatusContextHolder.getNetworkStatus();
        // network may be NULL in case no status is bound to the thread
        if (!Objects.isNull(network) && !network.isOffline()) {
            // A known release stops further polling; nothing refreshes it while the network stays
            // up.
            if (Objects.nonNull(releaseAvailable)) {
                return;
            }
            final long now = System.currentTimeMillis();
            final long nextCheck = nextCheckMillis.get();
            // Only the thread whose compareAndSet moves the value it read wins. Example: at
            // now=1,000,000 with next=0, the winner stores 1,600,000; a thread at 1,000,050 sees
            // now < next and skips. The timestamp moves before the call, so failed calls also wait
            // the full interval.
            if (now >= nextCheck && nextCheckMillis.compareAndSet(nextCheck, now + CHECK_INTERVAL_MILLIS)) {
                final ResponseWrapper<ReleaseAvailable> checkResponse = releaseApi.checkForUpdates(partitionKey, this.messages.getMessage("plantview.build"));
                if (ResponeStatus.isOK(checkResponse)) {
                    // An OK response with a null body leaves the cache null, so another check
                    // happens after the interval.
                    releaseAvailable = checkResponse.getResponse();
                    if (Objects.nonNull(releaseAvailable)) {
                        logger.info("viinplan workspace new version found! " + releaseAvailable);
                    }
                } else if (ApiCodeSeries.isCredentialsError(checkResponse.getCode())) {
                    // Credential errors get a decoded message, which is logged only when it is not
                    // null.
                    final String message = apiCodeDecoder.decodeMessage(checkResponse);
                    logger.error("Check for updates, client version=" + releaseApi.getClientVersion());
                    if (Objects.nonNull(message)) {
                        logger.error(message);
                    }
                } else {
                    logger.error("Check for updates, client version=" + releaseApi.getClientVersion());
                    logger.error("status=" + checkResponse.getStatus() + ", code=" + checkResponse.getCode() + ", message=" + checkResponse.getMessage());
                }
            }
        } else {
            // reset next check time so the check is re-activated
            // as soon as network is restored
            releaseAvailable = null;
            // Clearing the cache too means a release found earlier is looked up again once
            // connectivity returns.
            nextCheckMillis.set(0);
        }
    }
}
