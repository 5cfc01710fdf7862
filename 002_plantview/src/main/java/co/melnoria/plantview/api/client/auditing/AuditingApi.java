/*
 * Sends audit records to the server as POST requests, one method per record type, each returning
 * the server's ResponseBase. Every call picks a RestTemplate for the record's account and posts
 * the entity from buildRequestEntity to a path under /auditing. Phased records also fill the
 * {phase} placeholder from the given phase. When the error handler wraps a 401, 403 or 400 in
 * RestClientErrorException, the parsed error body is returned like a normal reply; any other
 * exception reaches the caller. Login and MVC audits go through resolveRestTemplate so that demo
 * mode can swap the account.
 */
package co.melnoria.plantview.api.client.auditing;

import co.melnoria.components.auditing.domain.Audit;
import co.melnoria.components.auditing.domain.AuditAnalyzer;
import co.melnoria.components.auditing.domain.AuditAnalyzerElement;
import co.melnoria.components.auditing.domain.AuditCleaner;
import co.melnoria.components.auditing.domain.AuditDownloadAllProject;
import co.melnoria.components.auditing.domain.AuditE57Pvz;
import co.melnoria.components.auditing.domain.AuditE57PvzElement;
import co.melnoria.components.auditing.domain.AuditLogin;
import co.melnoria.components.auditing.domain.AuditMvc;
import co.melnoria.components.auditing.domain.AuditRecapConverter;
import co.melnoria.components.auditing.domain.AuditRecapConverterElement;
import co.melnoria.components.auditing.domain.AuditStorage;
import co.melnoria.components.auditing.domain.AuditStorageElement;
import co.melnoria.components.rest.ResponseBase;
import co.melnoria.plantview.api.client.AbstractApi;
import co.melnoria.plantview.api.client.RestResponseErrorHandler;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class AuditingApi extends AbstractApi {

	/**
	 * Read only by resolveRestTemplate, to tell whether demo mode is on.
	 */
	@Autowired
	private ServerModeInfoService modeInfoService;
	/**
	 * Supplies the bot account id that replaces iden_ account ids in demo mode.
	 */
	@Autowired
	private BotConfigurationContextFactory botConfiguration;

	/**
	 * Login audits are sent with the account chosen by resolveRestTemplate, which is not always
	 * the record's own account.
	 */
	public ResponseBase auditLogin(AuditLogin auditLogin) {

		RestTemplate restTemplate = resolveRestTemplate(auditLogin.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			// The anonymous ParameterizedTypeReference subclass tells RestTemplate to read the
			// reply body as ResponseBase through the configured message converters.
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/login"),
					HttpMethod.POST,
					buildRequestEntity(auditLogin),
					new ParameterizedTypeReference<ResponseBase>() {
					}
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			// A wrapped 401, 403 or 400 yields the server's error body instead of an exception, so
			// such a failure shows only in the returned ResponseBase.
			return c.getResponseBase();
		}
		// Reached only when exchange returned normally, so responseEntity is set here; the body
		// itself is null if the server sent none.
		return responseEntity.getBody();
	}

	/**
	 * Same flow as auditLogin, including the demo-mode account swap, but posted to /auditing/mvc.
	 */
	public ResponseBase auditMvc(AuditMvc auditMvc) {

		RestTemplate restTemplate = resolveRestTemplate(auditMvc.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/mvc"),
					HttpMethod.POST,
					buildRequestEntity(auditMvc),
					new ParameterizedTypeReference<ResponseBase>() {
					}
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			return c.getResponseBase();
		}
		return responseEntity.getBody();
	}

	/**
	 * Uses the record's own account through template directly, with no demo-mode swap.
	 */
	public ResponseBase auditAnalyzer(AuditAnalyzer auditAnalyzer, Audit.Phases phase) {

		RestTemplate restTemplate = this.template(auditAnalyzer.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			// The trailing phase argument is a URI variable that RestTemplate expands into
			// {phase}, so each phase posts to a different path.
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/analyzer/{phase}"),
					HttpMethod.POST,
					buildRequestEntity(auditAnalyzer),
					new ParameterizedTypeReference<ResponseBase>() {
					},
					phase
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			return c.getResponseBase();
		}
		return responseEntity.getBody();
	}

	/**
	 * Per-element counterpart of auditAnalyzer, posted under analyzer/element for the same phase.
	 */
	public ResponseBase auditAnalyzerElement(AuditAnalyzerElement auditAnalyzerElement, Audit.Phases phase) {

		RestTemplate restTemplate = this.template(auditAnalyzerElement.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/analyzer/element/{phase}"),
					HttpMethod.POST,
					buildRequestEntity(auditAnalyzerElement),
					new ParameterizedTypeReference<ResponseBase>() {
					},
					phase
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			return c.getResponseBase();
		}
		return responseEntity.getBody();
	}

	/**
	 * Follows the auditAnalyzer pattern: the record's own account, the phase in the path, and
	 * wrapped client errors returned as the body.
	 */
	public ResponseBase auditRecapConverter(AuditRecapConverter auditRecapConverter, Audit.Phases phase) {

		RestTemplate restTemplate = this.template(auditRecapConverter.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/recap-converter/{phase}"),
					HttpMethod.POST,
					buildRequestEntity(auditRecapConverter),
					new ParameterizedTypeReference<ResponseBase>() {
					},
					phase
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			return c.getResponseBase();
		}
		return responseEntity.getBody();
	}

	/**
	 * Per-element counterpart of auditRecapConverter, posted under recap-converter/element.
	 */
	public ResponseBase auditRecapConverterElement(AuditRecapConverterElement auditRecapConverterElement, Audit.Phases phase) {

		RestTemplate restTemplate = this.template(auditRecapConverterElement.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/recap-converter/element/{phase}"),
					HttpMethod.POST,
					buildRequestEntity(auditRecapConverterElement),
					new ParameterizedTypeReference<ResponseBase>() {
					},
					phase
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			return c.getResponseBase();
		}
		return responseEntity.getBody();
	}

	/**
	 * Same pattern as auditAnalyzer, posted under e57pvz with the phase as the last path segment.
	 */
	public ResponseBase auditE57Pvz(AuditE57Pvz auditE57Pvz, Audit.Phases phase) {

		RestTemplate restTemplate = this.template(auditE57Pvz.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/e57pvz/{phase}"),
					HttpMethod.POST,
					buildRequestEntity(auditE57Pvz),
					new ParameterizedTypeReference<ResponseBase>() {
					},
					phase
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			return c.getResponseBase();
		}
		return responseEntity.getBody();
	}

	/**
	 * Per-element counterpart of auditE57Pvz, posted under e57pvz/element.
	 */
	public ResponseBase auditE57PvzElement(AuditE57PvzElement auditE57PvzElement, Audit.Phases phase) {

		RestTemplate restTemplate = this.template(auditE57PvzElement.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/e57pvz/element/{phase}"),
					HttpMethod.POST,
					buildRequestEntity(auditE57PvzElement),
					new ParameterizedTypeReference<ResponseBase>() {
					},
					phase
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			return c.getResponseBase();
		}
		return responseEntity.getBody();
	}

	/**
	 * Storage audits use the record's own account; only login and MVC audits pass through
	 * resolveRestTemplate.
	 */
	public ResponseBase auditStorage(AuditStorage auditStorage, Audit.Phases phase) {

		RestTemplate restTemplate = this.template(auditStorage.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/storage/{phase}"),
					HttpMethod.POST,
					buildRequestEntity(auditStorage),
					new ParameterizedTypeReference<ResponseBase>() {
					},
					phase
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			return c.getResponseBase();
		}
		return responseEntity.getBody();
	}

	/**
	 * Per-element counterpart of auditStorage, posted under storage/element.
	 */
	public ResponseBase auditStorageElement(AuditStorageElement auditStorageElement, Audit.Phases phase) {

		RestTemplate restTemplate = this.template(auditStorageElement.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/storage/element/{phase}"),
					HttpMethod.POST,
					buildRequestEntity(auditStorageElement),
					new ParameterizedTypeReference<ResponseBase>() {
					},
					phase
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			return c.getResponseBase();
		}
		return responseEntity.getBody();
	}

	/**
	 * Same pattern as the other phased audits, posted under cleaner/{phase}.
	 */
	public ResponseBase auditCleaner(AuditCleaner auditCleaner, Audit.Phases phase) {

		RestTemplate restTemplate = this.template(auditCleaner.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/cleaner/{phase}"),
					HttpMethod.POST,
					buildRequestEntity(auditCleaner),
					new ParameterizedTypeReference<ResponseBase>() {
					},
					phase
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			return c.getResponseBase();
		}
		return responseEntity.getBody();
	}

	/**
	 * The path segment here is downall, which differs from the record's type name.
	 */
	public ResponseBase auditDownloadAllProject(AuditDownloadAllProject auditDownloadAllProject, Audit.Phases phase) {

		RestTemplate restTemplate = this.template(auditDownloadAllProject.getAccountId());

		ResponseEntity<ResponseBase> responseEntity = null;
		try {
			responseEntity = restTemplate.exchange(
					endpointURL("/auditing/downall/{phase}"),
					HttpMethod.POST,
					buildRequestEntity(auditDownloadAllProject),
					new ParameterizedTypeReference<ResponseBase>() {
					},
					phase
			);
		} catch (RestResponseErrorHandler.RestClientErrorException c) {
			return c.getResponseBase();
		}
		return responseEntity.getBody();
	}

	/**
	 * Swaps the account only when demo mode is on and the id starts with iden_. For example,
	 * iden_42 in demo mode is sent with the bot account, while iden_42 outside demo mode, or
	 * user_7 in any mode, keeps its own id. A null auditAccountId in demo mode throws
	 * NullPointerException at startsWith.
	 */
	private RestTemplate resolveRestTemplate(String auditAccountId) {
		// In demo mode, audits of "iden_" accounts are sent with the bot account
		if (modeInfoService.isDemoMode() && auditAccountId.startsWith("iden_")) {
			auditAccountId = botConfiguration.getBotAccountId().get();
		}
		return template(auditAccountId);
	}

}
