package co.melnoria.plantview.web.content;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultHandlers.print;

import org.junit.Test;

public class ElementTreeTest extends ContentTestSupport {

	@Test
	public void browse() throws Exception {
		Thread.sleep(3000);
		mvc.perform(get("/ajax/controller/bucket/elements/bucketList/" + projectId).session(session)).andDo(print());
	}
}
