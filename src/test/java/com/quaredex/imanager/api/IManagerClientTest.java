/*
 * End-to-end tests of the Java client library against the full web application. The application
 * runs in an embedded Jetty on a loopback port picked at start. Before the tests, the startup
 * method seeds properties and an expired-password user straight into the in-memory H2 database. It
 * also makes the factory create SessionClient instances. Each test builds its own clients through
 * IManagerClientFactory and talks to the service only over HTTP. The one exception is reading the
 * session cookie, which lets a second client resume the first client's login.
 */
package com.quaredex.imanager.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaredex.imanager.example.ClientExample;
import com.quaredex.imanager.password.Password;
import com.quaredex.imanager.repository.meta.Notice;
import com.quaredex.imanager.repository.meta.User;

import java.security.GeneralSecurityException;
import java.sql.Timestamp;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The client library against the service started in an embedded Jetty on a free loopback port, through the
 * client class of the README's example; the subclass only reads the session cookie.
 */
class IManagerClientTest {

	public static class SessionClient extends ClientExample.ExampleClient {
		public SessionClient(String url, int timeout, int connectTimeout, String[] supportedProtocols, String[] supportedCipherSuites,
				boolean acceptUntrustedCerts) throws GeneralSecurityException {
			super(url, timeout, connectTimeout, supportedProtocols, supportedCipherSuites, acceptUntrustedCerts);
		}

		/**
		 * Takes the first cookie in the store. This assumes the only cookie the service sets is
		 * the session cookie.
		 */
		String sessionCookie() {
			return cookieStore.getCookies().get(0).getValue();
		}
	}

	private static Server server;

	private static String url;

	private static JdbcTemplate jdbcTemplate;

	@BeforeAll
	static void startService() throws Exception {
		// No port is set on the connector, so Jetty binds a free one. Its number is only known
		// after start and is read from getLocalPort.
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
		// Loads test-context.xml after the service's own configuration, the same two locations
		// WebTestSupport uses.
		webApp.setInitParameter("contextConfigLocation", "/WEB-INF/applicationContext.xml classpath:test-context.xml");
		// With parent loader priority, the web application uses the classes on the test classpath
		// instead of loading its own copies.
		webApp.setParentLoaderPriority(true);
		server.setHandler(webApp);
		server.start();
		url = "http://127.0.0.1:" + connector.getLocalPort();

		// Opens the in-memory H2 database by name. The tests read these rows back through the
		// service, so they rely on the service using this same database.
		jdbcTemplate = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:imanager", "sa", ""));
		// The keys and values are chosen so that key order and value order differ. By key, a comes
		// before b. By value, b ("one") comes before a ("two"), which is what the false case at
		// getProperties expects.
		jdbcTemplate.update("MERGE INTO IMG_PROPERTY (PROPERTY_ID, PROPERTY_KEY, PROPERTY_VALUE) KEY (PROPERTY_ID, PROPERTY_KEY) VALUES ('client', 'b', 'one'), ('client', 'a', 'two')");
		// The password expired one second before startup, so this user's login takes the
		// expired-password path.
		jdbcTemplate.update("MERGE INTO IMG_USER (USER_ID, USER_NAME, PASSWORD, PASSWORD_EXPIRATION) KEY (USER_ID) VALUES ('clientExpired', 'x', ?, ?)",
				Password.encrypt("secret1!"), new Timestamp(System.currentTimeMillis() - 1000));
		// Set once for the whole class, so every newInstance here returns a SessionClient. The
		// cast to SessionClient in loginResumeAndLogoff depends on this.
		IManagerClientFactory.setIManagerClientClass(SessionClient.class);
	}

	@AfterAll
	static void stopService() throws Exception {
		server.stop();
	}

	private static User user(String userId, String password) {
		User user = new User();
		user.setUserId(userId);
		user.setPassword(password);
		return user;
	}

	private static IManagerClient loggedIn() throws Exception {
		IManagerClient client = IManagerClientFactory.newInstance(url, 10000, 10000, false);
		client.login(user("admin", "admin"));
		return client;
	}

	@Test
	void loginResumeAndLogoff() throws Exception {
		IManagerClient client = IManagerClientFactory.newInstance(url, 10000, 10000, false);
		assertFalse(client.isLogined());
		assertEquals("admin", client.login(user("admin", "admin")).getUserId());
		assertTrue(client.isLogined());
		assertTrue(client.hasSystemPrivilege("NoticeEditor"));
		assertTrue(client.isAdminPrivilege("Administrator"));

		String sessionId = ((SessionClient) client).sessionCookie();
		IManagerClient resumed = IManagerClientFactory.newInstance(url, 10000, 10000, false);
		// A fresh client, handed only the JSESSIONID of the first client, is logged in as the same
		// user.
		assertEquals("admin", resumed.logined("JSESSIONID", sessionId).getUserId());

		// Logging off ends the session on the server, so the resumed client sharing it is logged
		// out as well.
		client.logoff();
		assertThrows(IManagerLogoutedException.class, () -> {
			try {
				resumed.list(new Notice());
			} catch (IManagerException e) {
				// The client raises an IManagerException whose cause is the logout exception, so
				// the cause is rethrown to assert its type.
				throw e.getCause();
			}
		});
	}

	@Test
	void expiredPasswordLogsInAsNull() throws Exception {
		// An expired password does not throw; login answers null. A wrong password throws
		// IManagerException.
		assertNull(IManagerClientFactory.newInstance(url, 10000, 10000, false).login(user("clientExpired", "secret1!")));
		assertThrows(IManagerException.class, () -> IManagerClientFactory.newInstance(url, 10000, 10000, false).login(user("admin", "wrong")));
	}

	@Test
	void titleFormatMenuAndProperties() throws Exception {
		IManagerClient client = loggedIn();

		assertEquals("[dev] - {0}", client.getTitleFormat());
		assertEquals("Notice", client.getMenu().getSubMenus().get(0).getMenuName());
		assertEquals("two", client.getProperty("client", "a").getPropertyValue());
		assertEquals("a", client.getProperties("client", true).get(0).getPk().getPropertyKey());
		assertEquals("b", client.getProperties("client", false).get(0).getPk().getPropertyKey());
	}

	@Test
	void noticeIsInsertedReadUpdatedListedAndDeleted() throws Exception {
		IManagerClient client = loggedIn();
		Notice notice = new Notice();
		notice.setNoticeTitle("client notice");
		notice.setNoticeContent("content");

		notice = client.insert(notice).getObject();
		assertEquals("admin", notice.getUserId());
		notice.setNoticeTitle("client notice changed");
		client.update(notice);
		assertEquals("client notice changed", client.get(notice).getObject().getNoticeTitle());
		Notice where = new Notice();
		where.setNoticeTitle("client notice changed");
		assertEquals(1, client.list(where).size());

		client.delete(notice);
		assertEquals(0, client.list(where).size());
	}

	@Test
	void serverErrorsArriveAsIManagerException() throws Exception {
		IManagerClient client = loggedIn();
		Notice untitled = new Notice();
		untitled.setNoticeContent("content");

		// check does not throw. Its answer carries an exception whose cause holds the field
		// errors, the first naming noticeTitle.
		IManagerException checked = (IManagerException) client.check(untitled).getIManagerException().getCause();
		assertEquals("noticeTitle", checked.errorContexts.get(0).getField());
		// Unlike check, listGroup throws, and the thrown exception also has an IManagerException
		// as its cause.
		IManagerException grouped = assertThrows(IManagerException.class, () -> client.listGroup(new Notice()));
		assertTrue(grouped.getCause() instanceof IManagerException);
	}
}
