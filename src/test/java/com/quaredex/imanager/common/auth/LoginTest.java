/*
 * Web tests of login, logout, session resumption and the refusal paths, run through MockMvc. They
 * check the user returned at login: no password, the CSRF header and token, merged privileges and
 * the recorded login time. They also check how a role-held Administrator privilege affects the
 * admin flags. Each kind of refusal is checked: bad credentials with the attempt counter, a
 * disabled or expired account, an expired password, and a request with no session. Users are
 * seeded with createUser, and their state is changed and read back directly with JDBC.
 */
package com.quaredex.imanager.common.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.WebTestSupport;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class LoginTest extends WebTestSupport {

	@Test
	void loginAnswersTheUserWithPrivilegesAndCsrfToken() throws Exception {
		MockHttpSession session = new MockHttpSession();
		JsonNode user = perform(session, post("/common/auth/login.json").param("userId", "admin").param("password", "admin")).get("object");

		assertEquals("admin", user.get("userId").asText());
		// The answered user omits the password field but includes the CSRF header name and token
		// the client must send.
		assertNull(user.get("password"));
		assertEquals("X-CSRF-TOKEN", user.get("csrfHeader").asText());
		assertFalse(user.get("csrfToken").asText().isEmpty());
		assertTrue(user.get("totalUserPrivileges").toString().contains("\"privilegeId\":\"NoticeEditor\""));
		// A successful login records LOGIN_TIMESTAMP on the user row.
		assertNotEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM IMG_USER WHERE USER_ID = 'admin' AND LOGIN_TIMESTAMP IS NOT NULL", Integer.class));
	}

	@Test
	void administratorByRoleAdministersEveryPrivilege() throws Exception {
		createUser("roleAdministrator", "secret1!", null, "NoticeEditor");
		// Links the Administrator privilege to the user only through a role granted with ADMIN_YN
		// 'N'. Every privilege in the answer must still be marked admin.
		jdbcTemplate.update("MERGE INTO IMG_ROLE (ROLE_ID, ROLE_DESC) KEY (ROLE_ID) VALUES ('Administrators', 'administrators')");
		jdbcTemplate.update("MERGE INTO IMG_ROLE_PRIVILEGE (ROLE_ID, PRIVILEGE_ID) KEY (ROLE_ID, PRIVILEGE_ID) VALUES ('Administrators', 'Administrator')");
		jdbcTemplate.update("INSERT INTO IMG_USER_ROLE (USER_ID, ROLE_ID, ADMIN_YN) VALUES ('roleAdministrator', 'Administrators', 'N')");
		JsonNode user = perform(new MockHttpSession(), post("/common/auth/login.json").param("userId", "roleAdministrator").param("password", "secret1!")).get("object");

		for (JsonNode privilege : user.get("totalUserPrivileges")) {
			assertTrue(privilege.get("admin").asBoolean(), privilege.toString());
		}
	}

	@Test
	void wrongPasswordIsRefusedAndCounted() throws Exception {
		createUser("wrongPassword", "secret1!", null);
		JsonNode answer = perform(new MockHttpSession(), post("/common/auth/login.json").param("userId", "wrongPassword").param("password", "nope"));

		assertEquals("error", answer.get("result").asText());
		assertEquals("BadCredentials", answer.get("error").get(0).get("field").asText());
		// One failed login counts one attempt in LOGIN_ATTEMPTS.
		assertEquals(1, jdbcTemplate.queryForObject("SELECT LOGIN_ATTEMPTS FROM IMG_USER WHERE USER_ID = 'wrongPassword'", Integer.class));
	}

	@Test
	void disabledAndExpiredUsersAreRefused() throws Exception {
		createUser("disabled", "secret1!", null);
		jdbcTemplate.update("UPDATE IMG_USER SET USER_DISABLE_YN = 'Y' WHERE USER_ID = 'disabled'");
		createUser("expired", "secret1!", null);
		jdbcTemplate.update("UPDATE IMG_USER SET USER_EXPIRATION = ? WHERE USER_ID = 'expired'", new Timestamp(System.currentTimeMillis() - 1000));

		// The error field names the refusal kind: Disabled for USER_DISABLE_YN 'Y', AccountExpired
		// for a past USER_EXPIRATION.
		assertEquals("Disabled", perform(null, post("/common/auth/login.json").param("userId", "disabled").param("password", "secret1!"))
				.get("error").get(0).get("field").asText());
		assertEquals("AccountExpired", perform(null, post("/common/auth/login.json").param("userId", "expired").param("password", "secret1!"))
				.get("error").get(0).get("field").asText());
	}

	@Test
	void expiredPasswordAnswersCredentialsExpiredWithThePasswordPage() throws Exception {
		createUser("oldPassword", "secret1!", new Timestamp(System.currentTimeMillis() - 1000));
		JsonNode answer = perform(null, post("/common/auth/login.json").param("userId", "oldPassword").param("password", "secret1!"));

		assertEquals("CredentialsExpired", answer.get("error").get(0).get("field").asText());
		// Along with CredentialsExpired, the answer gives the password page for that user id.
		assertEquals("/common/user/password.html?userId=oldPassword", answer.get("passwordUrl").asText());
	}

	@Test
	void sessionIsResumedAndEndedByLogout() throws Exception {
		MockHttpSession session = loginAdmin();

		// Both GET login.json and logined.json answer the user of the current session. After
		// logout, logined.json answers no object.
		assertEquals("admin", perform(session, get("/common/auth/login.json")).get("object").get("userId").asText());
		assertEquals("admin", perform(session, get("/common/auth/logined.json")).get("object").get("userId").asText());

		assertEquals("success", perform(session, post("/common/auth/logout.json")).get("result").asText());
		assertNull(perform(session, get("/common/auth/logined.json")).get("object"));
	}

	@Test
	void requestWithoutSessionAnswersInsufficientAuthentication() throws Exception {
		JsonNode answer = perform(null, get("/common/notice/list.json"));

		assertEquals("error", answer.get("result").asText());
		assertEquals("InsufficientAuthentication", answer.get("error").get(0).get("field").asText());
		// The refusal depends on how the request asks. A .json URL answers a JSON error, and a
		// .html URL redirects to the login page. A URL with no suffix also answers a JSON error
		// when the Accept header starts with application/json.
		assertEquals("/common/auth/login.html", mvc.perform(get("/common/notice.html")).andReturn().getResponse().getRedirectedUrl());
		assertEquals("InsufficientAuthentication", perform(null, get("/common/notice/list").header("Accept", "application/json, text/plain, */*"))
				.get("error").get(0).get("field").asText());
	}
}
