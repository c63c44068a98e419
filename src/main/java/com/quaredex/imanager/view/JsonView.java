/*
 * Renders a Spring model as a single JSON object written straight to the response. A first pass
 * turns every binding result into error entries with localized messages and marks it and its
 * command object to be left out. The "error" attribute adds one more entry. The answer is then
 * built in a fixed key order and serialized with the shared JsonMarshaller mapper.
 */
package com.quaredex.imanager.view;

import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.repository.ErrorContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.servlet.view.AbstractView;

/**
 * The JSON answer: "result" (success or error), "object", "error" (a list of ErrorContext) and the other model
 * attributes, less the binding results and the command objects they belong to.
 */
public class JsonView extends AbstractView {

	@Autowired
	@Qualifier("messageSource")
	protected MessageSource messageSource;

	public JsonView() {
		// UTF-8 is fixed in the content type, which is set again on each response before writing.
		setContentType(MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8");
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		List<ErrorContext> errors = new ArrayList<>();
		Set<String> skipped = new HashSet<>();
		for (Map.Entry<String, Object> entry : model.entrySet()) {
			if (entry.getKey().startsWith(BindingResult.MODEL_KEY_PREFIX)) {
				skipped.add(entry.getKey());
				// For "org.springframework.validation.BindingResult.user" this also skips the
				// "user" command object.
				skipped.add(entry.getKey().substring(BindingResult.MODEL_KEY_PREFIX.length()));
				for (ObjectError error : ((BindingResult) entry.getValue()).getAllErrors()) {
					// Field errors keep their field name; global object errors get a null field.
					errors.add(new ErrorContext(error instanceof FieldError ? ((FieldError) error).getField() : null, null,
							messageSource.getMessage(error, RequestContextUtils.getLocale(request))));
				}
			}
		}
		Object error = model.get("error");
		if (error instanceof Throwable) {
			// Authentication failures get a field derived from the class name, e.g.
			// BadCredentialsException gives "BadCredentials"; other throwables get none.
			String field = error instanceof AuthenticationException ? StringUtils.removeEnd(error.getClass().getSimpleName(), "Exception") : null;
			errors.add(new ErrorContext(field, error.getClass().getName(), ((Throwable) error).getMessage()));
		} else if (null != error) {
			// A non-throwable error, such as a plain message string, becomes an entry with its
			// toString text.
			errors.add(new ErrorContext(null, null, error.toString()));
		}

		Map<String, Object> answer = new LinkedHashMap<>();
		// A single binding or model error is enough to mark the whole answer as an error.
		answer.put("result", errors.isEmpty() ? "success" : "error");
		// "object" is always present, null when the model lacks it.
		answer.put("object", model.get("object"));
		if (!errors.isEmpty()) {
			answer.put("error", errors);
		}
		for (Map.Entry<String, Object> entry : model.entrySet()) {
			// Model keys named "result" or "object" never override the values already set. The raw
			// "error" attribute and the skipped binding entries are also left out.
			if (!answer.containsKey(entry.getKey()) && !"error".equals(entry.getKey()) && !skipped.contains(entry.getKey())) {
				answer.put(entry.getKey(), entry.getValue());
			}
		}

		response.setContentType(getContentType());
		JsonMarshaller.objectMapper.writeValue(response.getOutputStream(), answer);
	}
}
