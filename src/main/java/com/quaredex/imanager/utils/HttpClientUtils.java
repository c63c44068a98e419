/*
 * Builds Apache HttpClient pieces: a TLS socket factory that either uses the JVM default trust and
 * host name checks or accepts any certificate, and a request config builder that sets only
 * positive timeouts.
 */
package com.quaredex.imanager.utils;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

public class HttpClientUtils {
	public static LayeredConnectionSocketFactory createLayeredConnectionSocketFactory(String[] supportedProtocols, String[] supportedCipherSuites, boolean acceptUntrustedCerts) throws GeneralSecurityException, KeyManagementException {
		SSLSocketFactory socketfactory;

		HostnameVerifier verifier;

		if (acceptUntrustedCerts) {
			// Accepts every certificate chain and skips host name checks
			socketfactory = new SSLContextBuilder().loadTrustMaterial((KeyStore) null, new TrustStrategy() {
				@Override
				public boolean isTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
					return true;
				}
			}).build().getSocketFactory();

			verifier = NoopHostnameVerifier.INSTANCE;
		} else {
			// Uses the JVM's default TLS socket factory, paired with the library's default host
			// name verifier.
			socketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

			verifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
		}

		// The protocol and cipher suite arrays are passed to the factory as given, to limit what
		// connections negotiate.
		return new SSLConnectionSocketFactory(socketfactory, supportedProtocols, supportedCipherSuites, verifier);
	}

	public static RequestConfig.Builder createRequestConfigBuilder(int timeout, int connectTimeout) {
		RequestConfig.Builder builder = RequestConfig.custom();

		// Zero or negative values leave the library default in place; for example timeout 0 and
		// connectTimeout 5000 set only a five-second connect timeout.
		if (0 < connectTimeout) {
			builder.setConnectTimeout(connectTimeout);
		}

		if (0 < timeout) {
			builder.setSocketTimeout(timeout);
		}

		return builder;
	}
}
