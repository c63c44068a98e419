/*
 * Checks the portal's JSON endpoints through a logged-in mock session. The administrator gets the
 * full menu tree and the configured title format. A user holding only RoleViewer gets a menu
 * trimmed to what that privilege allows.
 */
package com.quaredex.imanager.common.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.WebTestSupport;

import org.junit.jupiter.api.Test;

class PortalTest extends WebTestSupport {

	@Test
	void menuTreeAndTitleFormat() throws Exception {
		JsonNode menu = perform(loginAdmin(), get("/common/portal/menu.json"));

		assertEquals("admin", menu.get("userId").asText());
		assertEquals("Notice", menu.get("object").get("subMenus").get(0).get("menuName").asText());
		assertEquals("User", menu.get("object").get("subMenus").get(1).get("subMenus").get(0).get("menuName").asText());
		assertEquals("[dev] - {0}", perform(loginAdmin(), get("/common/portal/titleFormat.json")).get("object").asText());
	}

	@Test
	void menuKeepsOnlyWhatThePrivilegesAllow() throws Exception {
		createUser("roleViewer", "secret1!", null, "RoleViewer");
		// The object is turned back into JSON text so the checks below search the tree at any
		// depth. The quotes in each needle match whole names only, so a longer name containing
		// Role cannot satisfy the check.
		String menu = perform(login("roleViewer", "secret1!"), get("/common/portal/menu.json")).get("object").toString();

		assertTrue(menu.contains("\"Notice\""));
		assertTrue(menu.contains("\"Role\""));
		assertFalse(menu.contains("\"User\""));
		assertFalse(menu.contains("\"Privilege\""));
	}
}
