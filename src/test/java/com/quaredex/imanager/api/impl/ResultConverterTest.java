/*
 * Unit tests for ResultConverter reading raw JSON answers into ResponseObject. These are the same
 * answers the service writes, with no server involved. They cover how each answer is turned into
 * the object, a field error or a logout. A success answer keeps its object. An error answer
 * becomes an IManagerException built from the error list. An error whose field is
 * InsufficientAuthentication becomes the logout subclass instead.
 */
package com.quaredex.imanager.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.api.IManagerLogoutedException;
import com.quaredex.imanager.api.ResponseObject;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.http.MockHttpInputMessage;

class ResultConverterTest {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ResponseObject<JsonNode> read(String json) throws Exception {
		// The raw Class cast is needed because ResponseObject.class cannot be written as
		// ResponseObject<JsonNode>. The mock input message supplies the JSON bytes as an HTTP
		// body.
		return new ResultConverter().read((Class) ResponseObject.class, new MockHttpInputMessage(json.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void successAnswerCarriesTheObject() throws Exception {
		ResponseObject<JsonNode> answer = read("{\"result\":\"success\",\"object\":{\"noticeTitle\":\"t\"},\"viewMode\":\"Open\"}");

		assertEquals("t", answer.getObject().get("noticeTitle").asText());
		assertNull(answer.getIManagerException());
	}

	@Test
	void errorAnswerBecomesIManagerException() throws Exception {
		ResponseObject<JsonNode> answer = read("{\"result\":\"error\",\"error\":[{\"field\":\"noticeTitle\",\"message\":\"[EMC00020] noticeTitle is required\"}]}");

		assertFalse(answer.getIManagerException() instanceof IManagerLogoutedException);
		assertEquals("noticeTitle", answer.getIManagerException().errorContexts.get(0).getField());
		// The exception message joins each error as field = message.
		assertEquals("noticeTitle = [EMC00020] noticeTitle is required", answer.getIManagerException().getMessage());
	}

	@Test
	void insufficientAuthenticationBecomesIManagerLogoutedException() throws Exception {
		ResponseObject<JsonNode> answer = read("{\"result\":\"error\",\"error\":[{\"field\":\"InsufficientAuthentication\",\"message\":\"Full authentication is required\"}]}");

		assertTrue(answer.getIManagerException() instanceof IManagerLogoutedException);
		// The InsufficientAuthentication marker is not kept as a field: the error context's field
		// is null.
		assertNull(answer.getIManagerException().errorContexts.get(0).getField());
	}
}
