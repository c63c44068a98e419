/*
 * Static JSON helpers over one shared ObjectMapper. They write to a string, bytes or a tree, and
 * read from a tree, a string or bytes into a class or a generic type. Write failures become
 * IllegalArgumentException, except in dumpObject, which is meant for display and falls back to
 * toString text.
 */
package com.quaredex.imanager.marshaller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The one ObjectMapper of the service and the client: unknown properties are ignored, nulls are left out and
 * timestamps are written as "yyyy-MM-dd HH:mm:ss.SSS" in the local time zone, the form Timestamp.valueOf binds back.
 */
public class JsonMarshaller {
	public static final ObjectMapper objectMapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"))
			.setTimeZone(TimeZone.getDefault());

	/**
	 * Never throws on a write failure; String.valueOf gives the object's toString instead.
	 */
	public static String dumpObject(Object object) {
		try {
			return objectMapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			return String.valueOf(object);
		}
	}

	public static byte[] marshalToBytes(Object object) {
		try {
			return objectMapper.writeValueAsBytes(object);
		} catch (JsonProcessingException e) {
			// The Jackson message is kept as the message and the original exception as the cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static String marshalToString(Object object) {
		try {
			return objectMapper.writeValueAsString(object);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static JsonNode marshalToJsonNode(Object object) {
		// Conversion errors surface as Jackson's unchecked IllegalArgumentException.
		return objectMapper.valueToTree(object);
	}

	public static <T> T unmarshal(JsonNode jsonNode, Class<T> valueType) throws IOException {
		return objectMapper.treeToValue(jsonNode, valueType);
	}

	public static <T> T unmarshal(JsonNode jsonNode, TypeReference<T> valueType) throws IOException {
		// A TypeReference keeps generic element types, such as a list of users, that a plain Class
		// cannot carry.
		return objectMapper.readerFor(valueType).readValue(jsonNode);
	}

	public static <T> T unmarshal(String json, TypeReference<T> valueType) throws IOException {
		return objectMapper.readValue(json, valueType);
	}

	public static <T> T unmarshal(byte[] json, Class<T> valueType) throws IOException {
		return objectMapper.readValue(json, valueType);
	}
}
