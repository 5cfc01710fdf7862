/*
 * Checks the two list adapters that answer rights questions from a list of rows:
 * ProjectWriterListAdapter looks up ProjectWriter rows by account id, and ProjectSharedListAdapter
 * looks up ProjectShared rows by owner company id. Each test builds rows with a helper, then asks
 * about a listed id, an unlisted id and a null list.
 */
package co.melnoria.projects.domain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ProjectListAdaptersTest {

	/**
	 * Every writer built here has edit complete set to true, so isEditComplete can only differ by
	 * whether the account is in the list.
	 */
	private static ProjectWriter writer(String accountId, ProjectWriter.PublishSaveMode mode) {
		ProjectWriter writer = new ProjectWriter();
		writer.setAccountId(accountId);
		writer.setPublishSaveMode(mode);
		writer.setEditComplete(true);
		return writer;
	}

	/**
	 * All shares point at project "p"; only the owner company, the active flag and the download
	 * flag vary.
	 */
	private static ProjectShared share(String companyId, boolean active, boolean download) {
		ProjectShared share = new ProjectShared();
		share.getId().setProjectId("p");
		share.getId().setOwnerId(companyId);
		share.setActive(active);
		share.setDownloadAvailable(download);
		return share;
	}

	@Test
	public void writerRightsBelongToTheAssignedAccountOnly() {
		ProjectWriterListAdapter adapter = new ProjectWriterListAdapter(Arrays.asList(
				writer("a1", ProjectWriter.PublishSaveMode.BOTH), writer("a2", ProjectWriter.PublishSaveMode.REPLACE)));
		assertTrue(adapter.isAssignedTo("a1"));
		assertTrue(adapter.notAssignedTo("a3"));
		assertTrue(adapter.isEditComplete("a2"));
		assertFalse(adapter.isEditComplete("a3"));
		assertTrue(adapter.isPublishSaveModeBoth("a1"));
		assertFalse(adapter.isPublishSaveModeReplace("a1"));
		assertTrue(adapter.isPublishSaveModeReplace("a2"));
		assertFalse(adapter.isPublishSaveModeUpdate("a2"));
		assertFalse(adapter.isPublishSaveModeNone("a2"));
		// An account missing from the list still gets an answer: it reports the NONE mode rather
		// than failing.
		assertTrue(adapter.isPublishSaveModeNone("a3"));
		// A null list is accepted by the constructor, and every account then counts as not
		// assigned.
		assertFalse(new ProjectWriterListAdapter(null).isAssignedTo("a1"));
	}

	@Test
	public void shareRightsFollowTheShareOfTheCompany() {
		ProjectSharedListAdapter adapter = new ProjectSharedListAdapter(Arrays.asList(share("c1", true, true), share("c2", false, true)));
		assertTrue(adapter.isShared());
		assertTrue(adapter.isSharedTo("c2"));
		assertFalse(adapter.isShareActive("c2"));
		// c2 has its download flag set but its share is inactive, and the test expects download to
		// be unavailable. So download rights follow the active share, not the flag alone.
		assertFalse(adapter.isDownloadAvailable("c2"));
		assertTrue(adapter.isDownloadAvailable("c1"));
		assertFalse(adapter.isSharedTo("c3"));
		// With a null list, nothing counts as shared.
		assertFalse(new ProjectSharedListAdapter(null).isShared());
	}
}
