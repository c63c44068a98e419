/*
 * A Spring message converter that reads JSON replies into a ResponseObject and keeps the raw
 * "object" subtree as a JsonNode for later typed unmarshalling. A reply whose "result" is "error"
 * is turned into an exception that is stored on the response rather than thrown. Writing is
 * refused, so the converter serves only for reading replies.
 */
package com.quaredex.imanager.api.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.quaredex.imanager.api.IManagerException;
import com.quaredex.imanager.api.IManagerLogoutedException;
import com.quaredex.imanager.api.ResponseObject;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.repository.ErrorContext;

import java.io.IOException;
import java.util.List;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

public class ResultConverter
    extends
        AbstractHttpMessageConverter<ResponseObject<JsonNode>> {
    public ResultConverter() {
        // Registers application/json as the only supported media type.
        super(MediaType.APPLICATION_JSON);
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // The class must match exactly, so subclasses of ResponseObject are not read by this
        // converter.
        return(clazz.equals(ResponseObject.class));
    }

    @Override
    protected ResponseObject<JsonNode> readInternal(Class<? extends ResponseObject<JsonNode>> clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        // The body is parsed once into a tree, which serves both the envelope mapping and the
        // payload.
        JsonNode jsonNode = JsonMarshaller.objectMapper.readTree(inputMessage.getBody());

        ResponseObject<JsonNode> responseObject = JsonMarshaller.unmarshal(jsonNode, clazz);
        // Replaces whatever the envelope mapping put in object with the raw "object" node, which
        // is null when the field is missing.
        responseObject.setObject(jsonNode.get("object"));

        JsonNode result = jsonNode.get("result");
        // Only the exact text "error" marks a failure, and the "error" field is then read as a
        // list of ErrorContext.
        if (null != result && "error".equals(result.asText())) {
            List<ErrorContext> errorContexts = JsonMarshaller.unmarshal(jsonNode.get("error"), new TypeReference<List<ErrorContext>>() {});

            // Only the first entry is inspected, so the error list must hold at least one context.
            // Its field is cleared before it is wrapped in the logged-out exception.
            if ("InsufficientAuthentication".equals(errorContexts.get(0).getField())) {
                errorContexts.get(0).setField(null);
                responseObject.setIManagerException(new IManagerLogoutedException(errorContexts));
            } else {
                responseObject.setIManagerException(new IManagerException(errorContexts));
            }
        }

        return(responseObject);
    }

    @Override
    protected void writeInternal(ResponseObject<JsonNode> responseObject, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        // Always throws, because requests are never written with this converter.
        throw(new HttpMessageNotWritableException("Not supported"));
    }
}
