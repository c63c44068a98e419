/*
 * Base class for the web tests. It builds a MockMvc over the loaded Spring context and puts the
 * same request filters in front of it. It also gives subclasses JSON-answering request helpers,
 * direct JDBC seeding of users, and a round trip through every editor handler. Each test first
 * logs in with login or loginAdmin and then passes the returned session to perform. Requests made
 * that way share one authenticated server session, while a null session makes each request
 * anonymous.
 */
package com.quaredex.imanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.filter.SuffixRequestFilter;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.password.Password;

import java.sql.Timestamp;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.HiddenHttpMethodFilter;

/**
 * MockMvc over the service's own XML configuration and the filters of web.xml, in their order.
 */
@SpringJUnitWebConfig(locations = { "file:src/main/webapp/WEB-INF/applicationContext.xml", "classpath:test-context.xml" })
public abstract class WebTestSupport {
	static {
		// Set in the static initializer so the value is present when the class is initialized. It
		// is set once for all subclasses. The pattern names the package that holds the meta
		// entities such as Notice and User, whose change history MetaHistoryTest reads.
		System.setProperty("imanager.history.save", "com.quaredex.imanager.repository.meta.*");
	}

	@Autowired
	protected WebApplicationContext context;

	protected MockMvc mvc;

	protected JdbcTemplate jdbcTemplate;

	@BeforeEach
	void setUpMockMvc() {
		// The JdbcTemplate shares the context's DataSource, so rows seeded or queried here are the
		// same rows the handlers see.
		jdbcTemplate = new JdbcTemplate(context.getBean(DataSource.class));
		// Filter order matters. HiddenHttpMethodFilter turns a POST carrying _method into PUT or
		// DELETE before Spring Security sees the request, so security rules apply to the converted
		// method.
		mvc = MockMvcBuilders.webAppContextSetup(context)
				.addFilters(new SuffixRequestFilter(), new HiddenHttpMethodFilter(), context.getBean("springSecurityFilterChain", Filter.class)).build();
	}

	/** A user straight into the database, holding the given privileges. */
	protected void createUser(String userId, String password, Timestamp passwordExpiration, String... privileges) {
		// Privileges are deleted first and the user row is merged on USER_ID. Calling this twice
		// for one id therefore replaces the privileges rather than adding duplicate rows.
		jdbcTemplate.update("DELETE FROM IMG_USER_PRIVILEGE WHERE USER_ID = ?", userId);
		jdbcTemplate.update("MERGE INTO IMG_USER (USER_ID, USER_NAME, PASSWORD, PASSWORD_EXPIRATION) KEY (USER_ID) VALUES (?, ?, ?, ?)",
				userId, userId, Password.encrypt(password), passwordExpiration);
		for (String privilege : privileges) {
			// Each privilege is granted with ADMIN_YN 'N', so the user may use it but not
			// administer it.
			jdbcTemplate.update("INSERT INTO IMG_USER_PRIVILEGE (USER_ID, PRIVILEGE_ID, ADMIN_YN) VALUES (?, ?, 'N')", userId, privilege);
		}
	}

	protected JsonNode perform(MockHttpSession session, MockHttpServletRequestBuilder request) throws Exception {
		if (null != session) {
			request.session(session);
		}
		// The CSRF token goes in a header, as the JS client sends it. The body is parsed as JSON
		// whatever the status, so error answers can be inspected as well.
		return JsonMarshaller.objectMapper.readTree(mvc.perform(request.with(csrf().asHeader())).andReturn().getResponse().getContentAsByteArray());
	}

	/** The form fields of an answered object, as the client writes them. */
	protected static MultiValueMap<String, String> fields(JsonNode node, String name, MultiValueMap<String, String> fields) {
		// Flattens nested JSON into request parameter names. For example
		// {"pk":{"userId":"admin","menuId":10}} gives pk.userId=admin and pk.menuId=10, and an
		// array element under roles gives roles[0]. Call with an empty name so top-level keys get
		// no leading dot.
		if (node.isObject()) {
			node.fields().forEachRemaining(entry -> fields(entry.getValue(), name.isEmpty() ? entry.getKey() : name + "." + entry.getKey(), fields));
		} else if (node.isArray()) {
			for (int index = 0; index < node.size(); index++) {
				fields(node.get(index), name + "[" + index + "]", fields);
			}
		} else {
			fields.add(name, node.asText());
		}
		return fields;
	}

	/** Creates, opens, updates, searches, lists, counts and deletes one entity through an editor's handlers. */
	protected void assertEditor(String uri, MultiValueMap<String, String> entity, String field, String changed) throws Exception {
		MockHttpSession session = loginAdmin();
		// Every field of the created answer becomes the key for later requests, not only the
		// primary key fields. The updated value must be unique among stored rows, because list and
		// rowCount expect exactly one match.
		JsonNode created = perform(session, post(uri + "/object.json").param("_method", "PUT").header("X-CLIENT-MODE", "c").params(entity));
		assertEquals("success", created.get("result").asText(), created.toString());
		MultiValueMap<String, String> key = fields(created.get("object"), "", new LinkedMultiValueMap<>());

		JsonNode opened = perform(session, get(uri + "/object.json").params(key));
		assertEquals("Open", opened.get("viewMode").asText());
		key.set(field, changed);
		assertEquals("success", perform(session, post(uri + "/object.json").params(key)).get("result").asText());
		// A dotted field name becomes a JSON pointer: pk.menuId reads /pk/menuId.
		assertEquals(changed, perform(session, get(uri + "/object.json").params(key)).get("object").at("/" + field.replace('.', '/')).asText());

		assertTrue(perform(session, get(uri + "/search.json").param(field, changed)).get("object").get("page").toString().contains(changed));
		assertEquals(1, perform(session, get(uri + "/list.json").param(field, changed)).get("object").size());
		assertEquals(1, perform(session, get(uri + "/rowCount.json").param(field, changed)).get("object").asInt());

		assertEquals("success", perform(session, post(uri + "/object.json").param("_method", "DELETE").params(key)).get("result").asText());
		// Once the entity is deleted, opening it again answers an error whose first entry names
		// the Hibernate not-found exception.
		assertEquals("org.hibernate.ObjectNotFoundException", perform(session, get(uri + "/object.json").params(key)).get("error").get(0).get("className").asText());
	}

	protected MockHttpSession login(String userId, String password) throws Exception {
		MockHttpSession session = new MockHttpSession();
		JsonNode answer = perform(session, post("/common/auth/login.json").param("userId", userId).param("password", password));
		// A failed login throws with the whole answer as its message, so a test that cannot log in
		// shows the server's error.
		if (!"success".equals(answer.get("result").asText())) {
			throw new IllegalStateException(answer.toString());
		}
		return session;
	}

	protected MockHttpSession loginAdmin() throws Exception {
		// Relies on the seeded admin account with password admin.
		return login("admin", "admin");
	}
}
