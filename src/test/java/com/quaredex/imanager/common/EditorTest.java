/*
 * Web tests of the editors behind the common pages and of the property service, run through
 * MockMvc. Six editors each go through the full assertEditor round trip. Other tests cover check,
 * privilege checks, who administers newly created privileges and roles, paging, encrypted cached
 * properties and property lookups. Most tests log in as admin and use that session for every
 * request. Some seed their own users through createUser and verify the result directly with JDBC.
 */
package com.quaredex.imanager.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.WebTestSupport;
import com.quaredex.imanager.common.property.PropertyService;
import com.quaredex.imanager.password.Password;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

class EditorTest extends WebTestSupport {

	@Autowired
	private PropertyService propertyService;

	/**
	 * Reads the arguments as name, value pairs. An odd count fails on the missing last value.
	 */
	private static MultiValueMap<String, String> entity(String... nameValues) {
		MultiValueMap<String, String> entity = new LinkedMultiValueMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			entity.add(nameValues[i], nameValues[i + 1]);
		}
		return entity;
	}

	@Test
	void notices() throws Exception {
		assertEditor("/common/notice", entity("noticeTitle", "First notice", "noticeContent", "Hello"), "noticeTitle", "Changed notice");
	}

	@Test
	void privileges() throws Exception {
		assertEditor("/common/privilege", entity("privilegeId", "Editable", "privilegeDesc", "one"), "privilegeDesc", "Changed privilege");
	}

	@Test
	void roles() throws Exception {
		// The role is created with one nested privilege, sent in the indexed form that fields
		// produces.
		assertEditor("/common/role", entity("roleId", "EditableRole", "roleDesc", "one", "rolePrivileges[0].pk.privilegeId", "NoticeEditor"),
				"roleDesc", "Changed role");
	}

	@Test
	void menus() throws Exception {
		// The new menu is placed under parent menu 20, which must already exist.
		assertEditor("/common/menu", entity("menuId", "99", "menuName", "Extra", "parentMenuId", "20"), "menuName", "Changed menu");
	}

	@Test
	void menuBookmarks() throws Exception {
		// Both fields of a bookmark are its key, so the update sets pk.menuId to the value it
		// already has.
		assertEditor("/common/menuBookmark", entity("pk.userId", "admin", "pk.menuId", "10"), "pk.menuId", "10");
	}

	@Test
	void properties() throws Exception {
		assertEditor("/common/property", entity("pk.propertyId", "editor", "pk.propertyKey", "key", "propertyValue", "one"), "propertyValue", "Changed property");
	}

	@Test
	void checkReportsAMissingField() throws Exception {
		JsonNode answer = perform(loginAdmin(), post("/common/notice/check.json").param("noticeContent", "no title"));

		assertEquals("error", answer.get("result").asText());
		assertEquals("noticeTitle", answer.get("error").get(0).get("field").asText());
		// The message carries the code EMC00020 ahead of the field name.
		assertEquals("[EMC00020] noticeTitle is required", answer.get("error").get(0).get("message").asText());
	}

	@Test
	void creatorAdministersNewPrivilegeAndRole() throws Exception {
		createUser("creator", "secret1!", null, "PrivilegeEditor", "RoleEditor");
		MockHttpSession session = login("creator", "secret1!");

		// A user holding only the editor privileges creates a privilege and a role. The test then
		// checks that the creator is recorded as their administrator with ADMIN_YN 'Y'.
		perform(session, post("/common/privilege/object.json").param("_method", "PUT").param("privilegeId", "Created").param("privilegeType", "b"));
		perform(session, post("/common/role/object.json").param("_method", "PUT").param("roleId", "CreatedRole"));

		assertEquals("Y", jdbcTemplate.queryForObject("SELECT ADMIN_YN FROM IMG_USER_PRIVILEGE WHERE USER_ID = 'creator' AND PRIVILEGE_ID = 'Created'", String.class));
		assertEquals("Y", jdbcTemplate.queryForObject("SELECT ADMIN_YN FROM IMG_USER_ROLE WHERE USER_ID = 'creator' AND ROLE_ID = 'CreatedRole'", String.class));
	}

	@Test
	void writeWithoutTheEditorPrivilegeIsRefused() throws Exception {
		createUser("reader", "secret1!", null);
		MockHttpSession session = login("reader", "secret1!");

		// A user without NoticeEditor may open the page, which answers View mode. A write answers
		// NoPrivilegeException whose message names the missing privilege.
		assertEquals("View", perform(session, get("/common/notice.json")).get("viewMode").asText());
		JsonNode answer = perform(session, post("/common/notice/object.json").param("_method", "PUT").param("noticeTitle", "t").param("noticeContent", "c"));
		assertEquals("com.quaredex.imanager.controller.NoPrivilegeException", answer.get("error").get(0).get("className").asText());
		assertEquals("NoticeEditor", answer.get("error").get(0).get("message").asText());
	}

	@Test
	void searchPagesAcrossPages() throws Exception {
		MockHttpSession session = loginAdmin();
		for (int i = 0; i < 5; i++) {
			perform(session, post("/common/property/object.json").param("_method", "PUT").param("pk.propertyId", "paging").param("pk.propertyKey", "k" + i).param("propertyValue", "v" + i));
		}

		JsonNode first = perform(session, get("/common/property/search.json").param("pk.propertyId", "paging").param("_pageSize", "2")).get("object");
		// Five rows at page size 2 make ceil(5 / 2) = 3 pages. Page 1 starts with k0, and page 3
		// holds only k4.
		assertEquals(3, first.get("pages").size());
		assertEquals("k0", first.get("page").get(0).get("pk").get("propertyKey").asText());

		String keyURI = first.get("pages").get(2).get("keyURI").asText();
		// The keyURI of a page entry carries the search parameters for that page. It is appended
		// after _pageNo to fetch the third page.
		JsonNode third = perform(session, get("/common/property/search.json?_pageNo=3&" + keyURI)).get("object");
		assertEquals(1, third.get("page").size());
		assertEquals("k4", third.get("page").get(0).get("pk").get("propertyKey").asText());
	}

	@Test
	void cipheredCachedPropertyIsStoredEncryptedAndReadBackDecrypted() throws Exception {
		perform(loginAdmin(), post("/common/property/object.json").param("_method", "PUT").param("pk.propertyId", "cipher").param("pk.propertyKey", "key")
				.param("propertyValue", "plain secret").param("cipherYn", "Y").param("cacheYn", "Y"));

		// The stored column holds the encrypted text, which Password.decrypt turns back into the
		// plain value. The service's cached lookup answers the plain value, not the default.
		String stored = jdbcTemplate.queryForObject("SELECT PROPERTY_VALUE FROM IMG_PROPERTY WHERE PROPERTY_ID = 'cipher'", String.class);
		assertEquals("plain secret", Password.decrypt(stored));
		assertEquals("plain secret", propertyService.getProperty("cipher", "key", "default"));
	}

	@Test
	void propertyIdsAndProperties() throws Exception {
		MockHttpSession session = loginAdmin();
		perform(session, post("/common/property/object.json").param("_method", "PUT").param("pk.propertyId", "lookup").param("pk.propertyKey", "b").param("propertyValue", "1"));
		perform(session, post("/common/property/object.json").param("_method", "PUT").param("pk.propertyId", "lookup").param("pk.propertyKey", "a").param("propertyValue", "2"));

		assertTrue(perform(session, get("/common/property/propertyIds.json")).get("object").toString().contains("\"lookup\""));
		// Keys b→1 and a→2 are chosen so that the two orders differ. orderByKey puts a first.
		// Without it, b comes first, since "1" sorts before "2". Adding propertyKey narrows the
		// result to one row.
		JsonNode byKey = perform(session, get("/common/property/properties.json").param("propertyId", "lookup").param("orderByKey", "true")).get("object");
		assertEquals("a", byKey.get(0).get("pk").get("propertyKey").asText());
		JsonNode byValue = perform(session, get("/common/property/properties.json").param("propertyId", "lookup")).get("object");
		assertEquals("b", byValue.get(0).get("pk").get("propertyKey").asText());
		JsonNode one = perform(session, get("/common/property/properties.json").param("propertyId", "lookup").param("propertyKey", "a")).get("object");
		assertEquals(1, one.size());
	}
}
