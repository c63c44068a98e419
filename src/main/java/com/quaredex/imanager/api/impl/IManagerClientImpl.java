/*
 * Base implementation of IManagerClient that sends requests through RestTemplateExt on one Apache
 * HttpClient with a single cookie store, so every later call, httpExecute included, reuses the
 * session cookie from login. Login or logined stores the CSRF header and token, which the request
 * factory adds to each request, and fills the privilege sets through initialize; logoff clears
 * cookies and CSRF state. Record operations pick their endpoint from urlStdMap or urlExtMap by the
 * object's runtime class and an index, so subclasses must fill these maps. A registered extended
 * URL takes precedence and receives the object as JSON bytes.
 */
package com.quaredex.imanager.api.impl;

import com.fasterxml.jackson.core.JsonEncoding;
import com.quaredex.imanager.api.HttpExecute;
import com.quaredex.imanager.api.IManagerClient;
import com.quaredex.imanager.api.IManagerException;
import com.quaredex.imanager.api.ResponseObject;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.repository.meta.Menu;
import com.quaredex.imanager.repository.meta.Privilege;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.TotalUserPrivilege;
import com.quaredex.imanager.repository.meta.User;
import com.quaredex.imanager.utils.HttpClientUtils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

abstract public class IManagerClientImpl implements IManagerClient {
	/**
	 * Query string appended to the login and menu URLs, in addition to the X-CLIENT-MODE header
	 * set on every request.
	 */
	final static protected String MODE_QUERY = "_client_mode=c";

	/**
	 * Slots in a urlStdMap array; the array must be longer than the slot used, e.g. control needs
	 * at least 11 elements.
	 */
	final static protected int IDX_STD_LIST = 0;
	final static protected int IDX_STD_GET = 1;
	final static protected int IDX_STD_INSERT = 2;
	final static protected int IDX_STD_UPDATE = 3;
	final static protected int IDX_STD_DELETE = 4;
	final static protected int IDX_STD_LIST_GROUP = 5;
	final static protected int IDX_STD_GET_GROUP = 6;
	final static protected int IDX_STD_UPDATE_GROUP = 7;
	final static protected int IDX_STD_LOCK = 8;
	final static protected int IDX_STD_UNLOCK = 9;
	final static protected int IDX_STD_CONTROL = 10;
	final static protected int IDX_STD_CHECK = 11;

	/**
	 * Slots in a urlExtMap array, separate from the standard ones; a missing or short entry makes
	 * getUrl return null, and the standard endpoint is used instead.
	 */
	final static protected int IDX_EXT_INSERT = 0;
	final static protected int IDX_EXT_UPDATE = 1;
	final static protected int IDX_EXT_CHECK = 2;


	protected final CookieStore cookieStore;
	protected final HttpClient httpClient;

	protected final RestTemplateExt restTemplate;

	/**
	 * Keyed by exact runtime class: getUrl uses HashMap.get, so a subclass of a registered class
	 * finds no entry.
	 */
	protected final Map<Class<?>, String[]> urlStdMap = new HashMap<>();
	protected final Map<Class<?>, String[]> urlExtMap = new HashMap<>();

	/**
	 * Set from the login response; null before login and after logoff, and then no CSRF header is
	 * sent.
	 */
	protected String csrfHeader;
	protected String csrfToken;

	protected String userId;

	/**
	 * Null until initialize runs after a successful login, so the privilege checks need a prior
	 * login.
	 */
	protected Set<String> systemPrivileges;
	protected Set<String> businessPrivileges;
	protected Set<String> adminPrivileges;

	public IManagerClientImpl(String url, int timeout, int connectTimeout, String[] supportedProtocols, String[] supportedCipherSuites, boolean acceptUntrustedCerts) throws GeneralSecurityException, KeyManagementException {
		cookieStore = new BasicCookieStore();

		// Making the store the default means cookies from responses, and those that logined adds,
		// go out with every request through this client.
		httpClient = createHttpClientBuilder(supportedProtocols, supportedCipherSuites, acceptUntrustedCerts).setDefaultCookieStore(cookieStore)
				.setDefaultRequestConfig(createRequestConfigBuilder(timeout, connectTimeout).build())
				.build();

		// Read once at construction; later changes to the default locale do not change the
		// Accept-Language header.
		String targetLanguage = Locale.getDefault().getLanguage();
		restTemplate = createRestTemplate(url,
				new HttpComponentsClientHttpRequestFactory(httpClient) {
					// Runs for each request and reads the CSRF fields at that moment, so values
					// set after construction apply without rebuilding the template.
					@Override
					protected void postProcessHttpRequest(HttpUriRequest request) {
						super.postProcessHttpRequest(request);
						request.setHeader("Accept-Language", targetLanguage);
						request.setHeader("Cache-Control", "no-cache");
						request.setHeader("X-CLIENT-MODE", "c");
						if (null != csrfHeader) {
							request.setHeader(csrfHeader, csrfToken);
						}
					}
				});
	}

	protected HttpClientBuilder createHttpClientBuilder(String[] supportedProtocols, String[] supportedCipherSuites, boolean acceptUntrustedCerts) throws GeneralSecurityException, KeyManagementException {
		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
		// Installs a custom SSL socket factory only when protocols or ciphers are given or
		// untrusted certificates are accepted; otherwise the builder keeps its default TLS setup.
		if (ArrayUtils.isNotEmpty(supportedProtocols) || ArrayUtils.isNotEmpty(supportedCipherSuites) || acceptUntrustedCerts) {
			httpClientBuilder.setSSLSocketFactory(HttpClientUtils.createLayeredConnectionSocketFactory(supportedProtocols, supportedCipherSuites, acceptUntrustedCerts));
		}
		return httpClientBuilder;
	}

	protected RequestConfig.Builder createRequestConfigBuilder(int timeout, int connectTimeout) {
		return HttpClientUtils.createRequestConfigBuilder(timeout, connectTimeout);
	}

	/**
	 * RestTemplate uses the first converter that can handle a type, so form data and byte arrays
	 * are served before ResultConverter.
	 */
	protected RestTemplateExt createRestTemplate(String url, ClientHttpRequestFactory requestFactory) {
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<>(3);
		messageConverters.add(new FormHttpMessageConverter());
		messageConverters.add(new ByteArrayHttpMessageConverter());
		messageConverters.add(new ResultConverter());
		return new RestTemplateExt(url, requestFactory, messageConverters);
	}

	@Override
	public String getURL() {
		return restTemplate.url;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public boolean isAdminPrivilege(String privilegeId) {
		return adminPrivileges.contains(privilegeId);
	}

	@Override
	public boolean hasSystemPrivilege(String privilegeId) {
		return systemPrivileges.contains(privilegeId);
	}

	@Override
	public Collection<String> getBusinessPrivileges () {
		return businessPrivileges;
	}


	@Override
	public User login(User user) throws Exception {
		ResponseObject<User> result;
		try {
			result = restTemplate.postForObject(HttpMethod.POST, "/common/auth/login.json?" + MODE_QUERY, user);

			// The CSRF values must be stored before any later call, because postProcessHttpRequest
			// reads them on every request.
			csrfHeader = result.getObject().getCsrfHeader();
			csrfToken = result.getObject().getCsrfToken();

			initialize(result.getObject());
		} catch (IManagerException e) {
			if (null != e.getCause()) {
				Throwable cause = e.getCause();
				if (cause instanceof IManagerException) {
					IManagerException imanagerException = (IManagerException)cause;
					if ((null != imanagerException.errorContexts)
							&& "CredentialsExpired".equals(imanagerException.errorContexts.get(0).getField())) {
						return null;
					}
					throw imanagerException;
				} else if (cause instanceof Exception) {
					throw (Exception)cause;
				} else {
					throw (Error)cause;
				}
			} else {
				throw e;
			}
		}

		return result.getObject();
	}

	@Override
	public User logined(String sessionId, String sessionValue) throws Exception {
		// The cookie is scoped to the base URL's host and path; e.g. a base URL with host h and
		// path /app gives domain h and path /app.
		URL url = new URL(getURL());

		BasicClientCookie cookie = new BasicClientCookie(sessionId, sessionValue);
		cookie.setDomain(url.getHost());
		cookie.setPath(url.getPath());
		cookieStore.addCookie(cookie);

		// A GET to the login endpoint returns the user for the reused session; CSRF values and
		// privileges are then set as in login.
		ResponseObject<User> result = restTemplate.getForObject("/common/auth/login.json?" + MODE_QUERY, null, User.class);

		csrfHeader = result.getObject().getCsrfHeader();
		csrfToken = result.getObject().getCsrfToken();

		initialize(result.getObject());

		return result.getObject();
	}

	@Override
	public boolean isLogined() throws IManagerException {
		// A null object in the response means there is no active session.
		ResponseObject<User> result = restTemplate.getForObject("/common/auth/logined.json", null, User.class);

		return null != result.getObject();
	}

	@Override
	public void logoff() {
		try {
			// Errors are swallowed, even Throwable, so the local cookies and CSRF values are
			// cleared whatever the server does.
			restTemplate.postForLocation(restTemplate.url + "/common/auth/logout.json", null);
		} catch (Throwable e) {}

		cookieStore.clear();

		csrfToken = null;
		csrfHeader = null;
	}


	@Override
	public String getTitleFormat() throws IManagerException {
		return (String) restTemplate.getForObject("/common/portal/titleFormat.json", null, String.class).getObject();
	}

	@Override
	public Menu getMenu() throws IManagerException {
		return (Menu) restTemplate.getForObject("/common/portal/menu.json?" + MODE_QUERY, null, Menu.class).getObject();
	}


	@Override
	public Property getProperty(String propertyId, String propertyKey) throws IManagerException {
		MultiValueMap<String, String> request = new LinkedMultiValueMap<String, String>();
		request.add("propertyId", propertyId);
		request.add("propertyKey", propertyKey);

		// Only the first matching property is returned; a null or empty list gives null.
		List<Property> properties = restTemplate.getForList("/common/property/properties.json", request, Property.class).getObject();

		return (null != properties) && !properties.isEmpty() ? properties.get(0) : null;
	}

	@Override
	public List<Property> getProperties(String propertyId, boolean orderByKey) throws IManagerException {
		MultiValueMap<String, String> request = new LinkedMultiValueMap<String, String>();
		request.add("propertyId", propertyId);
		// Sent as the string "true" or "false".
		request.add("orderByKey", Boolean.toString(orderByKey));

		return restTemplate.getForList("/common/property/properties.json", request, Property.class).getObject();
	}


	@Override
	public <T> List<T> list(T object) throws IManagerException {
		// Throws UnsupportedOperationException when the object's class has no standard list URL.
		return restTemplate.getForList(getUrl(false, object.getClass(), IDX_STD_LIST), object).getObject();
	}

	@Override
	public <T> ResponseObject<T> get(T object) throws IManagerException {
		return restTemplate.getForObject(getUrl(false, object.getClass(), IDX_STD_GET), object);
	}

	@Override
	public <T> ResponseObject<T> insert(T object) throws IManagerException {
		// With an extended URL, the object is marshalled to JSON bytes and its class is passed
		// along for the response; otherwise the standard URL receives the object itself.
		String url = getUrl(true, object.getClass(), IDX_EXT_INSERT);
		if (null != url) {
			return restTemplate.postForObject(HttpMethod.PUT, url, JsonMarshaller.marshalToBytes(object), object.getClass());
		} else {
			return restTemplate.postForObject(HttpMethod.PUT, getUrl(false, object.getClass(), IDX_STD_INSERT), object);
		}
	}

	@Override
	public <T> ResponseObject<T> update(T object) throws IManagerException {
		// Same extended-then-standard choice as insert, but sent with POST instead of PUT.
		String url = getUrl(true, object.getClass(), IDX_EXT_UPDATE);
		if (null != url) {
			return restTemplate.postForObject(HttpMethod.POST, url, JsonMarshaller.marshalToBytes(object), object.getClass());
		} else {
			return restTemplate.postForObject(HttpMethod.POST, getUrl(false, object.getClass(), IDX_STD_UPDATE), object);
		}
	}

	@Override
	public <T> ResponseObject<T> delete(T object) throws IManagerException {
		return restTemplate.postForObject(HttpMethod.DELETE, getUrl(false, object.getClass(), IDX_STD_DELETE), object);
	}

	@Override
	public <T> List<String> listGroup(T object) throws IManagerException {
		return restTemplate.getForList(getUrl(false, object.getClass(), IDX_STD_LIST_GROUP), object, String.class).getObject();
	}

	@Override
	public <T> List<T> getGroup(T object) throws IManagerException {
		return restTemplate.getForList(getUrl(false, object.getClass(), IDX_STD_GET_GROUP), object).getObject();
	}

	@Override
	public <T> ResponseObject<T> updateGroup(T object) throws IManagerException {
		return restTemplate.postForObject(HttpMethod.POST, getUrl(false, object.getClass(), IDX_STD_UPDATE_GROUP), object);
	}

	@Override
	public <T> ResponseObject<T> lock(T object) throws IManagerException {
		return restTemplate.getForObject(getUrl(false, object.getClass(), IDX_STD_LOCK), object);
	}

	@Override
	public <T> ResponseObject<T> unlock(T object) throws IManagerException {
		return restTemplate.postForObject(HttpMethod.POST, getUrl(false, object.getClass(), IDX_STD_UNLOCK), object);
	}

	@Override
	public <T> ResponseObject<T> check(T object) throws IManagerException {
		// Same extended-then-standard choice as update.
		String url = getUrl(true, object.getClass(), IDX_EXT_CHECK);
		if (null != url) {
			return restTemplate.postForObject(HttpMethod.POST, url, JsonMarshaller.marshalToBytes(object), object.getClass());
		} else {
			return restTemplate.postForObject(HttpMethod.POST, getUrl(false, object.getClass(), IDX_STD_CHECK), object);
		}
	}

	@Override
	public <T> ResponseObject<T> control(T object, String command, String instance) throws IManagerException, UnsupportedEncodingException {
		String url = getUrl(false, object.getClass(), IDX_STD_CONTROL);
		if (null != url) {
			// Joins with "&" when the URL already has a query, else with "?"; e.g. "/x.json?a=1"
			// becomes "/x.json?a=1&command=start". Values are URL-encoded as UTF-8.
			url += ((0 <= url.indexOf("?"))? "&": "?") + "command=" + URLEncoder.encode(command, JsonEncoding.UTF8.getJavaName());

			// The instance parameter is optional and is added only when it is non-null.
			if (null != instance) {
				url += "&instance=" + URLEncoder.encode(instance, JsonEncoding.UTF8.getJavaName());
			}

			return restTemplate.postForObject(HttpMethod.POST, url, object);
		} else {
			throw new UnsupportedOperationException();
		}
	}


	@Override
	public <T> T httpExecute(HttpExecute<T> httpExecute) throws Exception {
		// Passes the same HttpClient, so the callback shares this client's cookies, timeouts and
		// SSL setup, but not the headers the request factory adds.
		return httpExecute.doHttpExecute(httpClient, restTemplate.url);
	}


	/**
	 * Sorts each privilege id into the system or business set by its type; ids of other types go
	 * into neither. Any privilege flagged admin also goes into the admin set, whatever its type.
	 * TreeSets collapse duplicates, and the fields are replaced only after the loop ends.
	 */
	protected void initialize(User user) {
		TreeSet<String> sys = new TreeSet<>();
		TreeSet<String> biz = new TreeSet<>();
		TreeSet<String> adm = new TreeSet<>();

		for (TotalUserPrivilege totalUserPrivilege : user.getTotalUserPrivileges()) {
			if (Privilege.TYPE_SYSTEM == totalUserPrivilege.getPrivilegeType()) {
				sys.add(totalUserPrivilege.getPrivilegeId());
			} else if (Privilege.TYPE_BUSINESS == totalUserPrivilege.getPrivilegeType()) {
				biz.add(totalUserPrivilege.getPrivilegeId());
			}

			if (totalUserPrivilege.isAdmin()) {
				adm.add(totalUserPrivilege.getPrivilegeId());
			}
		}

		userId = user.getUserId();

		systemPrivileges = sys;
		businessPrivileges = biz;
		adminPrivileges = adm;
	}

	/**
	 * Extended lookups return null when the class, slot or URL is missing, so callers can fall
	 * back; standard lookups throw UnsupportedOperationException with the class name instead. E.g.
	 * asking IDX_STD_LOCK (8) of a class whose standard array has 3 elements throws.
	 */
	private String getUrl(boolean isExtend, Class<?> clazz, int index) {
		String[] urls = isExtend? urlExtMap.get(clazz): urlStdMap.get(clazz);

		if ((null != urls) && (urls.length > index)) {
			String url = urls[index];
			if (null != url) {
				return url;
			} else if (isExtend) {
				return null;
			} else {
				throw new UnsupportedOperationException(clazz.getName());
			}
		} else if (isExtend) {
			return null;
		} else {
			throw new UnsupportedOperationException(clazz.getName());
		}
	}
}
