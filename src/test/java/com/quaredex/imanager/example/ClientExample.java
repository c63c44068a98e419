/*
 * Runs a scripted session against a live service with a client subclass. It logs in and prints the
 * user, title format, menu tree and one property. Then it inserts, updates, reads, checks and
 * deletes a notice. Logoff sits in a finally block, so the server session ends even when a call
 * throws.
 */
package com.quaredex.imanager.example;

import com.quaredex.imanager.api.IManagerClient;
import com.quaredex.imanager.api.IManagerClientFactory;
import com.quaredex.imanager.api.IManagerException;
import com.quaredex.imanager.api.ReferenceTree;
import com.quaredex.imanager.api.impl.IManagerClientImpl;
import com.quaredex.imanager.repository.meta.Menu;
import com.quaredex.imanager.repository.meta.Notice;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.User;

import java.security.GeneralSecurityException;

/**
 * The caller's part of the client library: a client class that maps Notice and Property to their handlers, then one
 * round of calls against a running service. Arguments: the service's URL, a user id and its password.
 */
public class ClientExample {

	/**
	 * Each entity class maps to an array of endpoint URLs in urlStdMap.
	 */
	public static class ExampleClient extends IManagerClientImpl {
		public ExampleClient(String url, int timeout, int connectTimeout, String[] supportedProtocols, String[] supportedCipherSuites,
				boolean acceptUntrustedCerts) throws GeneralSecurityException {
			super(url, timeout, connectTimeout, supportedProtocols, supportedCipherSuites, acceptUntrustedCerts);
			urlStdMap.put(Notice.class, urls("/common/notice"));
			urlStdMap.put(Property.class, urls("/common/property"));
		}

		@Override
		public ReferenceTree referenceObjects(Object object) {
			// No references are defined between these entities, so the reference lookup is
			// refused.
			throw new UnsupportedOperationException("no references between these entities");
		}

		private static String[] urls(String uri) {
			// Twelve URLs in fixed positions, several sharing one endpoint: list, object four
			// times, groups, group twice, lock twice, control and check.
			return new String[] { uri + "/list.json", uri + "/object.json", uri + "/object.json", uri + "/object.json", uri + "/object.json",
					uri + "/groups.json", uri + "/group.json", uri + "/group.json", uri + "/lock.json", uri + "/lock.json",
					uri + "/control.json", uri + "/check.json" };
		}
	}

	public static void main(String[] args) throws Exception {
		// Missing arguments fall back to a local service and the admin account.
		String url = 0 < args.length ? args[0] : "http://localhost:8080";
		User login = new User();
		login.setUserId(1 < args.length ? args[1] : "admin");
		login.setPassword(2 < args.length ? args[2] : "admin");

		// The client class is set before newInstance, so the factory builds ExampleClient.
		IManagerClientFactory.setIManagerClientClass(ExampleClient.class);
		IManagerClient client = IManagerClientFactory.newInstance(url, 10000, 10000, false);
		try {
			User user = client.login(login);
			System.out.println("logged in: " + user.getUserId() + " (" + user.getUserName() + ")");
			System.out.println("title format: " + client.getTitleFormat());
			print(client.getMenu(), "");
			Property property = client.getProperty("imanager", "example");
			System.out.println("property imanager/example: " + (null == property ? "(none)" : property.getPropertyValue()));

			System.out.println("notices: " + client.list(new Notice()).size());
			Notice notice = new Notice();
			notice.setNoticeTitle("Hello from the client");
			notice.setNoticeContent("Written by ClientExample");
			// The object returned by the server replaces the local one, so the key it carries is
			// used by the update, get and delete below.
			notice = client.insert(notice).getObject();
			System.out.println("inserted notice " + notice.getPk().getNoticeId());
			notice.setNoticeTitle("Hello again");
			notice = client.update(notice).getObject();
			System.out.println("updated notice title: " + client.get(notice).getObject().getNoticeTitle());

			Notice untitled = new Notice();
			untitled.setNoticeContent("no title");
			// check validates without saving. A null exception means the notice passed; otherwise
			// its cause is cast to IManagerException for the message.
			IManagerException error = client.check(untitled).getIManagerException();
			System.out.println("check without a title: " + (null == error ? "ok" : ((IManagerException) error.getCause()).getStackMessage()));

			client.delete(notice);
			System.out.println("deleted; notices: " + client.list(new Notice()).size());
		} finally {
			client.logoff();
		}
		System.out.println("logged off");
	}

	/**
	 * Walks the menu tree depth first. A node with no name prints nothing and passes its indent on
	 * unchanged, so its children start at the same column, while each named level adds two spaces.
	 */
	private static void print(Menu menu, String indent) {
		if (null != menu.getMenuName()) {
			System.out.println(indent + menu.getMenuName() + (null == menu.getMenuUrl() ? "" : " " + menu.getMenuUrl()));
		}
		if (null != menu.getSubMenus()) {
			for (Menu subMenu : menu.getSubMenus()) {
				print(subMenu, null == menu.getMenuName() ? indent : indent + "  ");
			}
		}
	}
}
