/*
 * Keeps locally stored identities, their authorities and per-user settings in step with identities
 * supplied by callers, and deletes a partition's data on request. Class-level @Transactional makes
 * each write method run in one transaction, while the lookups are marked read-only.
 * synchronizeIdentity writes the identity and its authorities, then runs the settings hook and
 * publishes IdentitySynchEvent, in that order.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.time.TimeUtils;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.events.IdentitySynchEvent;
import co.melnoria.plantview.local.components.repository.IdentityRepository;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class IdentityService {

	@Autowired
	private ApplicationEventPublisher publisher;

	@Autowired
	private IdentityRepository identityRepository;

	@Autowired
	private SettingsService settingsService;


	@Autowired
	private ProjectService projectService;

	@Autowired
	private LocalProjectService localProjectService;

	@Transactional(readOnly = true)
	public Identity selectIdentityByUsername(String username) {
		return identityRepository.selectIdentityByUsername(username);
	}

	@Transactional(readOnly = true)
	public Identity selectIdentity(String accountId) {
		return identityRepository.selectIdentity(accountId);
	}

	@Transactional(readOnly = true)
	public List<Identity> listIdentity() {
		return identityRepository.listIdentity();
	}

	@Transactional(readOnly = true)
	public List<String> listIdentityIds() {
		return identityRepository.listIdentityIds();
	}

	/**
	 * Identity rows go first, then authorities, settings and projects for the partition, all
	 * inside the current transaction, so a runtime exception in any step rolls back the earlier
	 * deletes under Spring's default rules.
	 */
	public void truncateIdentity(String partitionKey) {
		identityRepository.truncateIdentity(partitionKey);
		identityRepository.truncateAuthorities(partitionKey);

		settingsService.delete(partitionKey);

		projectService.truncateProjects(partitionKey);
	}

	/**
	 * The account id serves as the partition key for the identity purge, while shared projects and
	 * the project company are removed by bot account id and company id.
	 */
	public void truncateOnlineDemoIdentity(String botAccountId, String accountId, String companyId) {
		truncateIdentity(accountId);
		localProjectService.truncateProjectSharedByOwnerId(botAccountId, companyId);
		localProjectService.deleteProjectCompany(botAccountId, companyId);
	}

	public void synchronizeIdentity(Identity identity) {

		// Existing identities are updated in place; only a new identity gets its
		// last-authentication timestamp set here, before the insert.
		if (identityRepository.existsIdentity(identity.getAccountId())) {

			identityRepository.updateIdentity(identity);

			// Authorities are reconciled against the identity's current list in two calls, removal
			// before insertion, so the same list drives both steps.
			identityRepository.deleteMissingAuthorities(identity.getAccountId(), identity.getAuthorities());
			identityRepository.insertMissingAuthorities(identity.getAccountId(), identity.getAuthorities());
		} else {

			identity.setLastAuthTimestamp(TimeUtils.now());

			identityRepository.insertIdentity(identity);

			identityRepository.bulkInsertAuthorities(identity.getAccountId(), identity.getAuthorities());
		}

		settingsService.handleUser(identity.getAccountId());


		// The event goes out after every repository write and the settings hook, while this
		// method's transaction is still open.
		publisher.publishEvent(new IdentitySynchEvent(this, identity));
	}

	public void updateLastAuthentication(Identity identity) {
		identityRepository.updateLastAuthentication(identity);
	}

	@Transactional(readOnly = true)
	public boolean isAuditingActive(String accountId) {
		// A null result from the repository counts as not active, so a missing value never gets
		// unboxed.
		Boolean auditingActive = identityRepository.isAuditingActive(accountId);

		return Objects.nonNull(auditingActive) && auditingActive;
	}

	public boolean isAuditingNotActive(String accountId) {
		return !isAuditingActive(accountId);
	}
}
