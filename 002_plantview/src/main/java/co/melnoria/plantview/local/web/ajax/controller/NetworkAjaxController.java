/*
 * Reports network reachability for a partition as a ResponseBase. The verify endpoint first reads
 * the soft status from NetworkMonitor. Only when that status is offline does it run verifyNetwork
 * and read the soft status again, then it maps the final status onto a response code and message.
 * The HTTP status stays 200 in every case, so callers must read the outcome from the code field.
 */
package co.melnoria.plantview.local.web.ajax.controller;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.plantview.api.client.network.NetworkMonitor;
import co.melnoria.plantview.api.client.network.NetworkStatus;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@WebController
@RequestMapping("ajax/controller/network")
public class NetworkAjaxController {
    protected static final Logger logger = LoggerFactory.getLogger(NetworkAjaxController.class);

    @Autowired
    NetworkMonitor monitor;

    @Autowired
    LocalMessages messages;

    @RequestMapping(value = "verify", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseBase verify(@PartitionKeyHandlerMethodArgumentResolver.PartitionKey String partitionKey) {
        ResponseBase response = new ResponseBase();
        NetworkStatus networkStatus = monitor.softVerifyAndGetNetworkStatus(partitionKey);
        // The heavier verifyNetwork runs only after an offline first reading, and the re-read
        // status is logged at warn level whatever its value.
        if (networkStatus.isOffline()) {
            monitor.verifyNetwork(partitionKey);
            networkStatus = monitor.softVerifyAndGetNetworkStatus(partitionKey);
            logger.warn("Verify Network status: " + networkStatus.toString());
        }

        // OFFLINE_UNKNOWN gets code -99913 with a localized message and the monitor's own message
        // as the developer message. Online gets CODE_OK and any other status gets -99901, and both
        // of these use the monitor's message as the user message.
        if (networkStatus.status().equals(NetworkStatus.Status.OFFLINE_UNKNOWN)) {
            response.setCode(-99913);
            response.setMessage(messages.getMessage("txt.network.status.OFFLINE_UNKNOWN"));
            response.setDeveloperMessage(networkStatus.message());
        } else {
            if (networkStatus.isOnline())
                response.setCode(ResponseBase.CODE_OK);
            else
                response.setCode(-99901);
            response.setMessage(networkStatus.message());
        }
        response.setStatus(200);
        return response;
    }
}
