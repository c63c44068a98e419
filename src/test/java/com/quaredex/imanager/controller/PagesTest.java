/*
 * Checks which Tiles layout each page forwards to, the popup script swap done by MenuViewPreparer,
 * the error definition, and reuse of ThrowableTag. page() issues a GET in the given session,
 * requires status 200 and an existing forwarded JSP, and returns that JSP's path.
 */
package com.quaredex.imanager.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.quaredex.imanager.WebTestSupport;
import com.quaredex.imanager.tag.ThrowableTag;

import java.io.File;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.tiles.Attribute;
import org.apache.tiles.BasicAttributeContext;
import org.apache.tiles.access.TilesAccess;
import org.apache.tiles.request.servlet.ServletApplicationContext;
import org.apache.tiles.request.servlet.ServletRequest;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;

class PagesTest extends WebTestSupport {

	private static final String LAYOUT = "/WEB-INF/html/layout/layout.jsp";

	private String page(MockHttpSession session, String url) throws Exception {
		MockHttpServletResponse response = mvc.perform(get(url).session(session)).andReturn().getResponse();
		assertEquals(200, response.getStatus(), url);
		// Resolving the forwarded URL against the source tree catches a layout name that points at
		// a missing file.
		assertTrue(new File("src/main/webapp" + response.getForwardedUrl()).isFile(), url);
		return response.getForwardedUrl();
	}

	@Test
	void everyPageAnswersItsLayout() throws Exception {
		MockHttpSession session = loginAdmin();
		// All ten editor pages, the privilege popup among them, use the full layout.
		for (String editor : new String[] { "portal", "notice", "privilege", "privilege/popup", "role", "menu", "menuBookmark", "property", "metaHistory", "user" }) {
			assertEquals(LAYOUT, page(session, "/common/" + editor + ".html"));
		}
		// The login and password pages are opened in a fresh session with no login and use the
		// layout without the menu.
		assertEquals("/WEB-INF/html/layout/layout_nomenu.jsp", page(new MockHttpSession(), "/common/auth/login.html"));
		assertEquals("/WEB-INF/html/layout/layout_nomenu.jsp", page(new MockHttpSession(), "/common/user/password.html?userId=admin"));
	}

	@Test
	void clientModesChooseTheirLayouts() throws Exception {
		MockHttpSession session = loginAdmin();

		// _client_mode b selects the body-only layout, and c selects the one without the menu.
		assertEquals("/WEB-INF/html/layout/layout_body.jsp", page(session, "/common/notice.html?_client_mode=b"));
		assertEquals("/WEB-INF/html/layout/layout_nomenu.jsp", page(session, "/common/notice.html?_client_mode=c"));
	}

	@Test
	void popupTakesTheModalScriptThatExists() {
		BasicAttributeContext attributes = new BasicAttributeContext();
		attributes.putAttribute("content_js", new Attribute("/WEB-INF/html/common/editor_js.jsp"));
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("viewMode", "Popup");

		// The preparer runs outside MockMvc, on a Tiles request built over a bare mock request
		// whose viewMode is Popup. It is expected to replace content_js with its modal
		// counterpart.
		context.getBean(MenuViewPreparer.class).execute(new ServletRequest(new ServletApplicationContext(request.getServletContext()), request,
				new MockHttpServletResponse()), attributes);

		String script = attributes.getAttribute("content_js").toString();
		assertEquals("/WEB-INF/html/common/modal/editor_modal_js.jsp", script);
		assertTrue(new File("src/main/webapp" + script).isFile());
	}

	@Test
	void thrownErrorOfAPageShowsTheErrorPage() throws Exception {
		createUser("pageViewer", "secret1!", null);

		// A user with no privilege who opens the edit page lands on the error page, which uses the
		// no-menu layout.
		assertEquals("/WEB-INF/html/layout/layout_nomenu.jsp", page(login("pageViewer", "secret1!"), "/common/user/edit.html"));
		ServletApplicationContext tiles = new ServletApplicationContext(context.getServletContext());
		// Reads the common/error definition straight from the Tiles container to check its
		// content_js value.
		assertEquals("", TilesAccess.getContainer(tiles).getDefinition("common/error",
				new ServletRequest(tiles, new MockHttpServletRequest(), new MockHttpServletResponse())).getAttribute("content_js").getValue());
	}

	@Test
	void reusedThrowableTagWritesTheFormatEachBodyNames() throws Exception {
		MockPageContext pageContext = new MockPageContext();
		ThrowableTag tag = new ThrowableTag();
		tag.setPageContext(pageContext);
		Exception error = new IllegalStateException("broken");
		// One tag instance is reused with fresh setters on each pass, since JSP containers may
		// pool tags. The body text names the output format.
		for (String format : new String[] { "string", "stacktrace" }) {
			tag.setThrowable(error);
			tag.setVar("message");
			tag.setBodyContent(new MockBodyContent(format, new MockHttpServletResponse()));
			tag.doEndTag();
		}

		// Only the last pass, stacktrace, is checked, so the variable must hold the full trace and
		// not what the string pass wrote.
		assertEquals(ExceptionUtils.getStackTrace(error), pageContext.getAttribute("message"));
	}
}
