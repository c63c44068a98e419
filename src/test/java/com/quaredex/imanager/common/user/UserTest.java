/*
 * Drives the user editor end to end through MockMvc and checks the database with JdbcTemplate. It
 * covers create, open, update, search, count and delete, the password needed for new users,
 * own-info and expired-password changes, and what limited privileges allow. Posts go to edit.json:
 * _method PUT creates, DELETE removes, and no _method updates. The tests always open the record
 * with a GET in the same session before posting it. Membership travels as indexed form fields
 * whose index is looked up in the form just opened.
 */
package com.quaredex.imanager.common.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.WebTestSupport;
import com.quaredex.imanager.password.Password;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

class UserTest extends WebTestSupport {

	/**
	 * Finds the position of a privilege or role in the form's totalUserPrivileges list, which
	 * gives i in a totalUserPrivileges[i].member parameter. An id that is not in the list throws
	 * IllegalArgumentException naming it.
	 */
	private static int indexOf(JsonNode user, String privilegeId) {
		JsonNode privileges = user.get("totalUserPrivileges");
		for (int i = 0; i < privileges.size(); i++) {
			if (privilegeId.equals(privileges.get(i).get("privilegeId").asText())) {
				return i;
			}
		}
		throw new IllegalArgumentException(privilegeId);
	}

	private String firstError(JsonNode answer) {
		// Returns the exception class name of the first error in the answer.
		return answer.get("error").get(0).get("className").asText();
	}

	@Test
	void userIsCreatedOpenedUpdatedSearchedCountedAndDeleted() throws Exception {
		// MERGE with KEY adds the Readers role only when it is missing, so the test also runs
		// where the role already exists. Roles appear in the same membership list as privileges.
		jdbcTemplate.update("MERGE INTO IMG_ROLE (ROLE_ID, ROLE_DESC) KEY (ROLE_ID) VALUES ('Readers', 'readers')");
		MockHttpSession session = loginAdmin();

		// A GET without userId returns an empty form. Here it serves only to find the list
		// positions for the new user.
		JsonNode blank = perform(session, get("/common/user/edit.json")).get("object");
		JsonNode created = perform(session, post("/common/user/edit.json").param("_method", "PUT").param("userId", "lee").param("userName", "Lee")
				.param("passwordNew", "Lee#Pass12").param("totalUserPrivileges[" + indexOf(blank, "NoticeEditor") + "].member", "true")
				.param("totalUserPrivileges[" + indexOf(blank, "Readers") + "].member", "true"));
		assertEquals("success", created.get("result").asText(), created.toString());

		JsonNode opened = perform(session, get("/common/user/edit.json").param("userId", "lee")).get("object");
		assertEquals("Lee", opened.get("userName").asText());
		// The opened user carries no password field.
		assertNull(opened.get("password"));
		assertTrue(opened.get("totalUserPrivileges").get(indexOf(opened, "NoticeEditor")).get("member").asBoolean());
		assertTrue(opened.get("totalUserPrivileges").get(indexOf(opened, "Readers")).get("member").asBoolean());
		// A session with attributes shows the new user can log in with the password given at
		// creation.
		assertTrue(login("lee", "Lee#Pass12").getAttributeNames().hasMoreElements());

		// Posting without _method updates the user. Only NoticeEditor is sent, set to false.
		JsonNode updated = perform(session, post("/common/user/edit.json").param("userId", "lee").param("userName", "Lee Changed")
				.param("totalUserPrivileges[" + indexOf(opened, "NoticeEditor") + "].member", "false"));
		assertEquals("success", updated.get("result").asText(), updated.toString());
		JsonNode reopened = perform(session, get("/common/user/edit.json").param("userId", "lee")).get("object");
		assertEquals("Lee Changed", reopened.get("userName").asText());
		assertFalse(reopened.get("totalUserPrivileges").get(indexOf(reopened, "NoticeEditor")).get("member").asBoolean());

		assertEquals("lee", perform(session, get("/common/user/search.json").param("userName", "Lee Changed")).get("object").get("page").get(0).get("userId").asText());
		assertEquals(1, perform(session, get("/common/user/rowCount.json").param("userId", "lee")).get("object").asInt());

		// Opens the user again right before the DELETE, as each post here does.
		perform(session, get("/common/user/edit.json").param("userId", "lee"));
		assertEquals("success", perform(session, post("/common/user/edit.json").param("_method", "DELETE").param("userId", "lee")).get("result").asText());
		// Deleting the user leaves no role rows behind.
		assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM IMG_USER_ROLE WHERE USER_ID = 'lee'", Integer.class));
		assertEquals(0, perform(session, get("/common/user/rowCount.json").param("userId", "lee")).get("object").asInt());
	}

	@Test
	void creatingAUserNeedsANewPassword() throws Exception {
		MockHttpSession session = loginAdmin();
		perform(session, get("/common/user/edit.json"));
		// A PUT without passwordNew fails, and the first error names the password field.
		JsonNode answer = perform(session, post("/common/user/edit.json").param("_method", "PUT").param("userId", "nopassword").param("userName", "x"));

		assertEquals("password", answer.get("error").get(0).get("field").asText());
	}

	@Test
	void ownInfoIsUpdatedOnlyWithTheOldPassword() throws Exception {
		createUser("park", "Park#Old12", null);
		MockHttpSession session = login("park", "Park#Old12");

		perform(session, get("/common/user/edit.json").param("userId", "park"));
		// myInfo marks an edit of one's own record, and a wrong passwordOld is refused.
		JsonNode refused = perform(session, post("/common/user/edit.json").param("userId", "park").param("userName", "Park").param("myInfo", "true")
				.param("passwordOld", "wrong").param("passwordNew", "Park#New34"));
		assertEquals("[EMC00012] This password is incorrect", refused.get("error").get(0).get("message").asText());
		perform(session, get("/common/user/edit.json").param("userId", "park"));
		// Leaving out myInfo and passwordOld brings back the same refusal.
		JsonNode withoutMyInfo = perform(session, post("/common/user/edit.json").param("userId", "park").param("userName", "Park").param("passwordNew", "Park#New34"));
		assertEquals("[EMC00012] This password is incorrect", withoutMyInfo.get("error").get(0).get("message").asText());
		// This user holds no privilege, so the user count is refused.
		assertEquals("com.quaredex.imanager.controller.NoPrivilegeException", firstError(perform(session, get("/common/user/rowCount.json"))));

		perform(session, get("/common/user/edit.json").param("userId", "park"));
		JsonNode accepted = perform(session, post("/common/user/edit.json").param("userId", "park").param("userName", "Park").param("myInfo", "true")
				.param("passwordOld", "Park#Old12").param("passwordNew", "Park#New34"));
		assertEquals("success", accepted.get("result").asText(), accepted.toString());
		// Password.encrypt always gives the same output for the same input, so the stored column
		// can be compared with a fresh encryption of the new password.
		assertEquals(Password.encrypt("Park#New34"), jdbcTemplate.queryForObject("SELECT PASSWORD FROM IMG_USER WHERE USER_ID = 'park'", String.class));
	}

	@Test
	void passwordIsChangedWithoutASessionAfterItExpired() throws Exception {
		// An expiration one second in the past makes the password already expired.
		createUser("choi", "Choi#Old12", new Timestamp(System.currentTimeMillis() - 1000));

		// password.json is called with no session. A wrong old password and, below, a too-short
		// new one are both reported under the BadCredentials field.
		assertEquals("BadCredentials", perform(null, post("/common/user/password.json").param("userId", "choi").param("passwordOld", "wrong")
				.param("passwordNew", "Choi#New34")).get("error").get(0).get("field").asText());
		assertEquals("BadCredentials", perform(null, post("/common/user/password.json").param("userId", "choi").param("passwordOld", "Choi#Old12")
				.param("passwordNew", "short")).get("error").get(0).get("field").asText());

		JsonNode changed = perform(null, post("/common/user/password.json").param("userId", "choi").param("passwordOld", "Choi#Old12").param("passwordNew", "Choi#New34"));
		assertEquals("success", changed.get("result").asText(), changed.toString());
		// A successful change moves the expiration into the future.
		assertTrue(jdbcTemplate.queryForObject("SELECT PASSWORD_EXPIRATION FROM IMG_USER WHERE USER_ID = 'choi'", Timestamp.class).getTime() > System.currentTimeMillis());
		// Logging in with the new password is the last check.
		login("choi", "Choi#New34");
	}

	@Test
	void userViewerCannotCreateUsers() throws Exception {
		createUser("viewer", "secret1!", null, "UserViewer");
		MockHttpSession session = login("viewer", "secret1!");

		// A UserViewer gets the list page in View mode but can neither open nor create a record.
		assertEquals("View", perform(session, get("/common/user.json")).get("viewMode").asText());
		assertEquals("com.quaredex.imanager.controller.NoPrivilegeException", firstError(perform(session, get("/common/user/edit.json"))));
		assertEquals("com.quaredex.imanager.controller.NoPrivilegeException",
				firstError(perform(session, post("/common/user/edit.json").param("_method", "PUT").param("userId", "viewerMade"))));
	}

	@Test
	void administratorOfAPrivilegeChangesOnlyThatMembership() throws Exception {
		createUser("member", "secret1!", null, "PropertyViewer");
		createUser("subAdmin", "secret1!", null);
		// ADMIN_YN 'Y' makes this user administrator of NoticeEditor, and it is given no other
		// privilege.
		jdbcTemplate.update("INSERT INTO IMG_USER_PRIVILEGE (USER_ID, PRIVILEGE_ID, ADMIN_YN) VALUES ('subAdmin', 'NoticeEditor', 'Y')");
		MockHttpSession session = login("subAdmin", "secret1!");

		JsonNode opened = perform(session, get("/common/user/edit.json").param("userId", "member")).get("object");
		// Entries this editor does not administer come back readOnly, while the administered one
		// is editable.
		assertTrue(opened.get("totalUserPrivileges").get(indexOf(opened, "PropertyViewer")).get("readOnly").asBoolean());
		assertFalse(opened.get("totalUserPrivileges").get(indexOf(opened, "NoticeEditor")).get("readOnly").asBoolean());

		// A new userName is sent, but only the membership change is stored. NoticeEditor is added,
		// PropertyViewer stays although it was not sent, and the name is unchanged.
		JsonNode saved = perform(session, post("/common/user/edit.json").param("userId", "member").param("userName", "renamed")
				.param("totalUserPrivileges[" + indexOf(opened, "NoticeEditor") + "].member", "true"));
		assertEquals("success", saved.get("result").asText(), saved.toString());
		assertEquals("[NoticeEditor, PropertyViewer]", jdbcTemplate.queryForList("SELECT PRIVILEGE_ID FROM IMG_USER_PRIVILEGE WHERE USER_ID = 'member' ORDER BY PRIVILEGE_ID", String.class).toString());
		assertEquals("member", jdbcTemplate.queryForObject("SELECT USER_NAME FROM IMG_USER WHERE USER_ID = 'member'", String.class));
	}

	@Test
	void administratorOfARoleGivesThatRole() throws Exception {
		createUser("roleMaker", "secret1!", null, "RoleEditor");
		createUser("roleTaker", "secret1!", null);
		// The RoleEditor creates MadeRole through the role endpoint with X-CLIENT-MODE c, then
		// logs in again to assign it.
		JsonNode created = perform(login("roleMaker", "secret1!"), post("/common/role/object.json").param("_method", "PUT").header("X-CLIENT-MODE", "c")
				.param("roleId", "MadeRole").param("roleDesc", "made"));
		assertEquals("success", created.get("result").asText(), created.toString());
		MockHttpSession session = login("roleMaker", "secret1!");

		JsonNode opened = perform(session, get("/common/user/edit.json").param("userId", "roleTaker")).get("object");
		// The role's creator sees it as editable and can grant it to another user.
		assertFalse(opened.get("totalUserPrivileges").get(indexOf(opened, "MadeRole")).get("readOnly").asBoolean());
		JsonNode saved = perform(session, post("/common/user/edit.json").param("userId", "roleTaker").param("userName", "roleTaker")
				.param("totalUserPrivileges[" + indexOf(opened, "MadeRole") + "].member", "true"));
		assertEquals("success", saved.get("result").asText(), saved.toString());
		assertEquals("[MadeRole]", jdbcTemplate.queryForList("SELECT ROLE_ID FROM IMG_USER_ROLE WHERE USER_ID = 'roleTaker'", String.class).toString());
	}
}
