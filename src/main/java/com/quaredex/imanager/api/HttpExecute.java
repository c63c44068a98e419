/*
 * Callback that runs custom requests with a client's shared HttpClient and base URL.
 */
package com.quaredex.imanager.api;

import org.apache.http.client.HttpClient;

@FunctionalInterface
public interface HttpExecute<T> {
	T doHttpExecute(HttpClient httpClient, String baseUrl) throws Exception;
}
