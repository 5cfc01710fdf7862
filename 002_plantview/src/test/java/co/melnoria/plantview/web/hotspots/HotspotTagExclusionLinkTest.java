/*
 * Runs the hotspot tag, company exclusion and file link endpoints against a project seeded with
 * two tags. Tags are added and removed per hotspot and in batches. Exclusions need a company and
 * an active share, both inserted through the repository. Links attach bucket files to a hotspot,
 * are listed and searched, and feed the slider, which opens on the hotspot's linked images.
 */
package co.melnoria.plantview.web.hotspots;

import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import co.melnoria.plantview.local.components.repository.LocalProjectRepository;
import co.melnoria.projects.data.movement.DataSet;
import co.melnoria.projects.data.movement.DataType;
import co.melnoria.projects.domain.ProjectCompany;
import co.melnoria.projects.domain.ProjectShared;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.JsonNode;

/** Hotspot tags, company exclusions and links to files. */
public class HotspotTagExclusionLinkTest extends HotspotTestSupport {

	@Before
	public void project() throws Exception {
		session = anonymousSession();
		// Seeds tags t-red and t-blue into the imported package.
		DataSet tags = new DataSet();
		tags.put(DataType.PROJECT_TAG, Arrays.asList(row("tag_id", "t-red", "name", "Red"), row("tag_id", "t-blue", "name", "Blue")));
		pid = importProject(session, tags);
	}

	/**
	 * Sends body as JSON and unwraps the answer with ok. A null body is written by Jackson as the
	 * JSON null.
	 */
	private JsonNode send(MockHttpServletRequestBuilder request, Object body) throws Exception {
		return ok(request.session(session).with(csrf()).contentType(MediaType.APPLICATION_JSON).content(json(body)));
	}

	private JsonNode hotspot(String id) throws Exception {
		return ok(get("/ajax/controller/project/hotspots/" + pid + "/" + id).session(session));
	}

	@Test
	public void tagsExclusionsAndLinks() throws Exception {
		String a = createHotspot("Valve A");
		String b = createHotspot("Pump B");
		String tags = "/ajax/controller/project/hotspot/tags/" + pid;

		// PUT adds both tags and answers with the hotspot's tags.
		assertEquals(2, send(put(tags + "/" + a), list("t-red", "t-blue")).size());
		assertEquals(2, hotspot(a).path("tags").size());
		// Deleting t-blue leaves a with one tag.
		assertEquals(1, send(delete(tags + "/" + a), list("t-blue")).size());
		assertEquals(1, hotspot(a).path("tags").size());
		// One batch call adds t-blue to b and removes t-red from a, using composite ids.
		send(post(tags), row("toadd", list(row("id", row("projectId", pid, "hotspotId", b, "tagId", "t-blue"))),
				"toremove", list(row("id", row("projectId", pid, "hotspotId", a, "tagId", "t-red")))));
		assertEquals(0, hotspot(a).path("tags").size());
		assertEquals("t-blue", hotspot(b).path("tags").get(0).path("id").path("tagId").asText());
		// Deleting on the tags path with a list of hotspot ids clears every tag of those hotspots.
		send(delete(tags), list(b));
		assertEquals(0, hotspot(b).path("tags").size());

		// a company the project is shared with may be kept from seeing a hotspot
		String company = "c-" + pid;
		ProjectCompany c = new ProjectCompany();
		c.setId(company);
		c.setName("Partner");
		c.setEnabled(true);
		LocalProjectRepository companies = wac.getBean(LocalProjectRepository.class);
		String partitionKey = partitionKey();
		companies.insertProjectCompany(partitionKey, c);
		// The share names the company as owner of an active share of this project, alongside the
		// company record inserted above.
		ProjectShared share = new ProjectShared();
		share.setId(new ProjectShared.ProjectSharedId());
		share.getId().setProjectId(pid);
		share.getId().setOwnerId(company);
		share.setActive(true);
		companies.bulkInsertProjectShared(partitionKey, Collections.singletonList(share));
		String exclusions = "/ajax/controller/project/hotspot/exclusions/" + pid;
		// Excluding the company answers with the excluded companies, including their names.
		assertEquals("Partner", send(put(exclusions + "/" + a), list(company)).get(0).path("name").asText());
		assertEquals(1, send(delete(exclusions + "/" + a), list(company)).size());
		// A repeated delete answers an empty list instead of failing.
		assertEquals(0, send(delete(exclusions + "/" + a), list(company)).size());
		// A batch add answers with the affected hotspots under projectHotspots.
		assertEquals(b, send(post(exclusions), row("toadd", list(row("projectId", pid, "hotspotId", b, "shareOwnerId", company))))
				.path("projectHotspots").get(0).path("id").path("hotspotId").asText());
		assertEquals(1, send(delete(exclusions + "/" + b), list(company)).size());

		String links = "/ajax/controller/project/hotspot/links/" + pid;
		// A link is the composite id of a bucket element: project, bucket hash and element hash.
		send(put(links + "/" + a), list(row("projectId", pid, "bucketHash", BUCKET, "hash", "e-plan")));
		JsonNode linked = send(post("/ajax/controller/project/hotspot/links/list/" + pid + "/" + a), null);
		assertEquals("plan.png", linked.get(0).path("bucketElement").path("name").asText());
		// Searching by name "pano" finds only e-pano.
		JsonNode found = send(post("/ajax/controller/project/hotspot/links/search/" + pid), row("hotspotId", a, "name", "pano"));
		assertEquals(1, found.size());
		assertEquals("e-pano", found.get(0).path("id").path("hash").asText());
		send(delete(links + "/" + a), list(row("projectId", pid, "bucketHash", BUCKET, "hash", "e-plan")));
		assertEquals(0, send(post("/ajax/controller/project/hotspot/links/list/" + pid + "/" + a), null).size());
	}

	@Test
	public void searchGroupsByFolderAndLinkedImagesOpenInTheSlider() throws Exception {
		String a = createHotspot("Gauge C");
		// Grouped by folder, the answer is keyed by bucket hash, and b1 holds both imported files.
		JsonNode grouped = send(post("/ajax/controller/project/hotspot/links/search/" + pid).param("groupBy", "folder"), row("hotspotId", a));
		assertEquals(2, grouped.path(BUCKET).size());
		send(put("/ajax/controller/project/hotspot/links/" + pid + "/" + a), list(row("projectId", pid, "bucketHash", BUCKET, "hash", "e-pano"),
				row("projectId", pid, "bucketHash", BUCKET, "hash", "e-plan")));
		// With origin HS and the hotspot id as payload, the slides are the hotspot's two linked
		// files, and startIndex points at e-pano.
		JsonNode slider = JSON.readTree(mvc.perform(get("/ajax/slider/" + pid + "/" + BUCKET + "/e-pano/configure").param("origin", "HS")
				.param("originPayload", a).session(session)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
		assertEquals(2, slider.path("slides").size());
		assertEquals("e-pano", slider.path("slides").get(slider.path("startIndex").asInt()).path("id").path("hash").asText());
	}
}
