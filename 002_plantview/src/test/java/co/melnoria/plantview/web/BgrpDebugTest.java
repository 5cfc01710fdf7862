package co.melnoria.plantview.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultHandlers.print;

import org.junit.Test;

public class BgrpDebugTest extends WebAppTestSupport {
	@Test
	public void dbg() throws Exception {
		mvc.perform(get("/login")).andDo(print());
	}
}
