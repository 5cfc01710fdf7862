/*
 * Checks three ways the web app deals with the central server: SystemConfigService fetches system
 * parameters and the web layer exposes them to views as a request attribute, ReleaseApi returns a
 * release only to a client with an older version, and RestResponseErrorHandler turns a 500 answer
 * into an exception that carries the parsed body. Each test takes its beans from the shared
 * context wac and sends requests through mvc, both from WebAppTestSupport.
 */
package co.melnoria.plantview.web.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import co.melnoria.components.releases.ReleaseAvailable;
import co.melnoria.components.rest.ResponeStatus;
import co.melnoria.components.rest.ResponseWrapper;
import co.melnoria.plantview.api.client.RestResponseErrorHandler;
import co.melnoria.plantview.api.client.release.ReleaseApi;
import co.melnoria.plantview.local.components.system.service.SystemConfig;
import co.melnoria.plantview.local.components.system.service.SystemConfigService;
import co.melnoria.plantview.web.WebAppTestSupport;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.test.util.ReflectionTestUtils;

/** System parameters and the new-release check against the central server stand-in. */
public class ServerParametersAndReleaseTest extends WebAppTestSupport {

	@Test
	public void systemParametersAreFetchedAndExposedToViews() throws Exception {
		SystemConfigService service = wac.getBean(SystemConfigService.class);
		// Clearing the cached field makes the assertions below depend on what updateParameters
		// fetches, not on values already held by this shared bean.
		ReflectionTestUtils.setField(service, "systemParameters", null);
		service.updateParameters();
		assertEquals("http://127.0.0.1/support", service.getSystemParameters().get("supportLink"));
		// The /login request is made only to read the SYSTEM_PARAMETERS attribute the web layer
		// sets on it; the rendered view is not checked.
		SystemConfig exposed = (SystemConfig) mvc.perform(get("/login")).andReturn().getRequest().getAttribute("SYSTEM_PARAMETERS");
		assertEquals("http://127.0.0.1/forgot-password", exposed.getForgotPasswordUrl());
		assertEquals("+00 000 000", exposed.getSupportPhone());
	}

	@Test
	public void releaseCheckReportsOnlyANewerVersion() {
		StubAccount.store(wac, false);
		ReleaseApi api = wac.getBean(ReleaseApi.class);
		// A 0.9 client is offered release 1.0, while a 1.0 client gets an OK answer with a null
		// response, so "no update" is not reported as an error.
		ResponseWrapper<ReleaseAvailable> older = api.checkForUpdates(StubAccount.ID, "0.9");
		assertTrue(ResponeStatus.isOK(older));
		assertEquals("1.0", older.getResponse().getVersion());
		ResponseWrapper<ReleaseAvailable> same = api.checkForUpdates(StubAccount.ID, "1.0");
		assertTrue(ResponeStatus.isOK(same));
		assertNull(same.getResponse());
	}

	@Test
	public void aServerErrorCarriesTheServersAnswer() throws Exception {
		// The handler must parse this JSON body and keep its message, "disk full", on the thrown
		// exception.
		MockClientHttpResponse answer = new MockClientHttpResponse(
				"{\"status\":500,\"code\":500000,\"message\":\"disk full\"}".getBytes(), HttpStatus.INTERNAL_SERVER_ERROR);
		try {
			wac.getBean(RestResponseErrorHandler.class).handleError(answer);
		} catch (RestResponseErrorHandler.RestClientErrorException e) {
			assertEquals("disk full", e.getResponseBase().getMessage());
			return;
		}
		// Reached only if handleError returned without throwing.
		throw new AssertionError("no answer read");
	}
}
