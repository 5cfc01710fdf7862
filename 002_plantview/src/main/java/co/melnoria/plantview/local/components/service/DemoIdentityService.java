/*
 * Creates a demo identity on request, but only when a bot account is configured. A fresh company
 * and identity are built, the company is stored under the bot account, and it is given copies of
 * the bot's project shares. Without a bot account id, the Optional returned is empty.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.components.jdbc.factory.UUIDFactory;
import co.melnoria.components.random.RandomUtils;
import co.melnoria.plantview.local.components.domain.DemoIdentity;
import co.melnoria.plantview.local.components.domain.Identity;
import co.melnoria.plantview.local.components.online.BotConfigurationContextFactory;
import co.melnoria.plantview.local.security.SecurityEncoder;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectShared;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DemoIdentityService {

	public static final String TSID_IDENTITY = "iden_";
	public static final String TSID_PROFILE = "prof_";
	public static final String TSID_COMPANY = "comp_";

	@Autowired
	private IdentityService identityService;
	@Autowired
	private LocalProjectService localService;
	@Autowired
	private SecurityEncoder securityEncoder;
	@Autowired
	private BotConfigurationContextFactory botConfiguration;

	public Optional<Identity> createIdentity(HttpServletRequest request) {
		DemoIdentity identity = null;
		Optional<String> botAccountIdOpt = botConfiguration.getBotAccountId();
		if(botAccountIdOpt.isPresent()) {
			String botAccountId = botAccountIdOpt.get();
			String botCompanyId = botConfiguration.getBotCompanyId().get();
			ProjectCompany company = buildProjectCompany();
			identity = buildIdentity(company);
			localService.insertProjectCompany(botAccountId, company);
			identityService.synchronizeIdentity(identity);
			// Every share listed for the bot account and company is copied with the new company as
			// owner and stored in one bulk insert.
			List<ProjectShared> botShares = localService.listProjectSharedByOwnerId(botAccountId, botCompanyId);
			List<ProjectShared> shares = botShares.stream()
					.map(s -> cloneProjectShared(s, company.getId()))
					.collect(Collectors.toList());
			localService.bulkInsertProjectShared(botAccountId, shares);
		}
		return Optional.ofNullable(identity);
	}

	/**
	 * Order matters here. The company name is set from the generated username before it is copied
	 * into the identity, and the company gets the profile id only after the identity has one.
	 */
	private DemoIdentity buildIdentity(ProjectCompany company) {
		DemoIdentity identity = new DemoIdentity(UUIDFactory.tsid(TSID_IDENTITY));
		company.setName(identity.getUsername());
		// The random eight-character password is stored only in encoded form, and its plain value
		// is not kept.
		identity.setPassword(securityEncoder.encode(RandomUtils.alphanumeric(8)));
		identity.setProfileId(UUIDFactory.tsid(TSID_PROFILE));
		identity.setCompanyId(company.getId());
		identity.setCompanySecret(company.getSecret());
		identity.setCompanyName(company.getName());
		company.setProfileId(identity.getProfileId());
		return identity;
	}

	/**
	 * Ids use the prefixed tsid generator and the secret is eight random alphanumerics. Name and
	 * profile id stay null until buildIdentity fills them.
	 */
	private ProjectCompany buildProjectCompany() {
		ProjectCompany company = new ProjectCompany();
		company.setId(UUIDFactory.tsid(TSID_COMPANY));
		company.setName(null);
		company.setEnabled(true);
		company.setSecret(RandomUtils.alphanumeric(8));
		company.setProfileId(null);
		company.setShareOut(Boolean.FALSE);
		company.setExpiredLock(Boolean.FALSE);
		company.setUserAgent(Boolean.FALSE);
		return company;
	}

	/**
	 * The copy keeps the share's id, date and share account, and replaces the owner with
	 * newOwnerId. It is always active, with download and owner change turned off.
	 */
	private ProjectShared cloneProjectShared(ProjectShared inShare, String newOwnerId) {
		ProjectShared share = new ProjectShared();
		share.setId(inShare.getId());
		share.setActive(Boolean.TRUE);
		share.setChangeOwner(Boolean.FALSE);
		share.setDownloadAvailable(Boolean.FALSE);
		share.setShareDate(inShare.getShareDate());
		share.setShareAccountId(inShare.getShareAccountId());
		share.getId().setOwnerId(newOwnerId);
		return share;
	}

}
