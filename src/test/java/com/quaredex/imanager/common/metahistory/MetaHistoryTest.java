/*
 * Web tests of the change history kept for meta entities. Notices are created, updated and deleted
 * through the editor. Their history is read through the notice history handler, keyed by the
 * NoticePK text, and restored through the metaHistory handler, keyed by modifyDateTime and
 * modifyId. Other tests cover searching history by entity and time range, and the privilege needed
 * to restore. A unit test checks the repository's copy of an entity. Another runs the delete task
 * with history.count set to 1 so only the newest row remains.
 */
package com.quaredex.imanager.common.metahistory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.WebTestSupport;
import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.NoticePK;

import java.io.Serializable;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

class MetaHistoryTest extends WebTestSupport {

	@Autowired
	private MetaHistoryDeleteTask metaHistoryDeleteTask;

	/**
	 * The answered object includes the pk generated for the notice, which the later history and
	 * update calls use.
	 */
	private JsonNode createNotice(MockHttpSession session, String title) throws Exception {
		return perform(session, post("/common/notice/object.json").param("_method", "PUT").header("X-CLIENT-MODE", "c")
				.param("noticeTitle", title).param("noticeContent", "content")).get("object");
	}

	private JsonNode history(MockHttpSession session, JsonNode notice) throws Exception {
		NoticePK pk = new NoticePK();
		// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.fff] text the answer gives. The
		// entityId must be the text NoticePK.toString produces.
		pk.setCreateTimestamp(Timestamp.valueOf(notice.at("/pk/createTimestamp").asText()));
		pk.setNoticeId(notice.at("/pk/noticeId").asText());
		return perform(session, get("/common/notice/history.json").param("entityId", pk.toString()).param("historyCount", "10")).get("object");
	}

	private JsonNode restore(MockHttpSession session, JsonNode history) throws Exception {
		return perform(session, post("/common/metaHistory/restore.json").param("pk.modifyDateTime", history.at("/pk/modifyDateTime").asText())
				.param("pk.modifyId", history.at("/pk/modifyId").asText()));
	}

	@Test
	void updateIsRecordedReadAndRestored() throws Exception {
		MockHttpSession session = loginAdmin();
		JsonNode notice = createNotice(session, "before");
		perform(session, post("/common/notice/object.json").param("pk.createTimestamp", notice.at("/pk/createTimestamp").asText())
				.param("pk.noticeId", notice.at("/pk/noticeId").asText()).param("noticeTitle", "after").param("noticeContent", "content"));

		// The newest history entry comes first, so after the update, entry 0 is the U row.
		JsonNode updated = history(session, notice).get(0);
		assertEquals("U", updated.get("modifyType").asText());
		assertEquals("admin", updated.get("updateUserId").asText());

		JsonNode opened = perform(session, get("/common/metaHistory/object.json").param("pk.modifyDateTime", updated.at("/pk/modifyDateTime").asText())
				.param("pk.modifyId", updated.at("/pk/modifyId").asText())).get("object");
		assertTrue(opened.get("beforeDataString").asText().contains("\"noticeTitle\":\"before\""));
		assertTrue(opened.get("afterDataString").asText().contains("\"noticeTitle\":\"after\""));

		// Restoring an update writes back the before-data, so the title returns to "before". A new
		// R entry is then recorded as the newest.
		JsonNode restored = restore(session, updated);
		assertEquals("success", restored.get("result").asText(), restored.toString());
		assertEquals("before", jdbcTemplate.queryForObject("SELECT NOTICE_TITLE FROM IMG_NOTICE WHERE NOTICE_ID = ?", String.class, notice.at("/pk/noticeId").asText()));
		assertEquals("R", history(session, notice).get(0).get("modifyType").asText());
	}

	@Test
	void deletedEntityIsRestored() throws Exception {
		MockHttpSession session = loginAdmin();
		JsonNode notice = createNotice(session, "deleted");
		perform(session, post("/common/notice/object.json").param("_method", "DELETE").param("pk.createTimestamp", notice.at("/pk/createTimestamp").asText())
				.param("pk.noticeId", notice.at("/pk/noticeId").asText()));
		JsonNode deleted = history(session, notice).get(0);
		assertEquals("D", deleted.get("modifyType").asText());

		// A restored delete puts the row back with its original title.
		assertEquals("success", restore(session, deleted).get("result").asText());
		assertEquals("deleted", jdbcTemplate.queryForObject("SELECT NOTICE_TITLE FROM IMG_NOTICE WHERE NOTICE_ID = ?", String.class, notice.at("/pk/noticeId").asText()));
	}

	@Test
	void historyIsSearchedByEntityAndTime() throws Exception {
		MockHttpSession session = loginAdmin();
		perform(session, post("/common/property/object.json").param("_method", "PUT").param("pk.propertyId", "searchedHistory").param("pk.propertyKey", "k").param("propertyValue", "v"));

		// Only the insert row exists for this entity. A lower bound in 2000 finds it, and an upper
		// bound in 2000 finds nothing.
		JsonNode page = perform(session, get("/common/metaHistory/search.json").param("entityId", "searchedHistory")
				.param("modifyDateTimeFrom", "2000-01-01 00:00:00.000")).get("object").get("page");
		assertEquals(1, page.size());
		assertEquals("I", page.get(0).get("modifyType").asText());
		assertEquals(0, perform(session, get("/common/metaHistory/search.json").param("entityId", "searchedHistory")
				.param("modifyDateTimeTo", "2000-01-01 00:00:00.000")).get("object").get("page").size());
	}

	@Test
	void restoreNeedsMetaHistoryEditor() throws Exception {
		JsonNode notice = createNotice(loginAdmin(), "guarded");
		JsonNode inserted = history(loginAdmin(), notice).get(0);
		createUser("historyViewer", "secret1!", null, "MetaHistoryViewer");

		// A user holding only MetaHistoryViewer is refused the restore with NoPrivilegeException.
		JsonNode answer = restore(login("historyViewer", "secret1!"), inserted);
		assertEquals("com.quaredex.imanager.controller.NoPrivilegeException", answer.get("error").get(0).get("className").asText());
	}

	/**
	 * The two field names share the prefix code, one being the start of the other. The copy test
	 * checks that each keeps its own value.
	 */
	public static class Prefixed implements Serializable {
		private String codeName;
		private String code;

		public String getCodeName() { return codeName; }
		public void setCodeName(String codeName) { this.codeName = codeName; }
		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
	}

	@Test
	void historyCopyKeepsFieldsWhoseNamesShareAPrefix() {
		Prefixed entity = new Prefixed();
		entity.setCodeName("name");
		entity.setCode("code");
		// The anonymous subclass exposes the protected copy method for a plain Serializable class.
		var repository = new MetaRepository<String, Prefixed>(Prefixed.class) {
			Prefixed copy(Prefixed value) {
				return (Prefixed) getTransientInitializeEntity(Prefixed.class, value);
			}
		};

		Prefixed copy = repository.copy(entity);
		assertEquals("name", copy.getCodeName());
		assertEquals("code", copy.getCode());
	}

	@Test
	void deleteTaskKeepsTheNewestRows() throws Exception {
		createNotice(loginAdmin(), "trimmed");
		String newest = jdbcTemplate.queryForObject("SELECT MAX(MODIFY_DATETIME) FROM IMG_META_HISTORY", String.class);
		// The property is cleared in finally so later tests see the default count even if the task
		// fails.
		System.setProperty("imanager.history.count", "1");
		try {
			metaHistoryDeleteTask.run();
		} finally {
			System.clearProperty("imanager.history.count");
		}

		// queryForObject fails unless exactly one row is left, so this also checks that only the
		// newest row remains.
		assertEquals(newest, jdbcTemplate.queryForObject("SELECT MODIFY_DATETIME FROM IMG_META_HISTORY", String.class));
	}
}
