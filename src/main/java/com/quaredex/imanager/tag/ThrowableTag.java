/*
 * Renders a throwable held by a JSP custom tag as its message, its toString form or its full stack
 * trace, and either writes the text to the page or stores it in a scoped attribute. The container
 * sets attributes through the setters, doEndTag picks the form and emits the text, and release
 * resets every field through init.
 */
package com.quaredex.imanager.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ThrowableTag extends BodyTagSupport {
	private static final long serialVersionUID = 1928654354829281725L;

	private Object throwable;

	private String name;

	private String var;

	private int scope;

	public ThrowableTag() {
		init();
	}

	public void setThrowable(Object throwable) {
		this.throwable = throwable;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVar(String var) {
		this.var = var;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	@Override
	public int doEndTag() throws JspException {
		String message = null;
		String attributeName = this.name;

		// The trimmed body text picks the form only when no name attribute was given, and
		// "message" is the fallback when neither exists.
		if ((null == this.name) && (null != this.bodyContent) && (null != this.bodyContent.getString())) {
			this.name = this.bodyContent.getString().trim();
		}

		if (null == this.name) {
			this.name = "message";
		}

		// A value that is not a Throwable, including null, leaves message null, so nothing is
		// printed or stored.
		if (this.throwable instanceof Throwable) {
			message = this.toMessage((Throwable) this.throwable);
		}
		// Puts back the attribute value, so a form taken from the body or the default does not
		// carry over if the container reuses this tag instance.
		this.name = attributeName;

		if (null != message) {
			if (null != this.var) {
				this.pageContext.setAttribute(var, message, this.scope);
			} else {
				try {
					this.pageContext.getOut().print(message);
				} catch (IOException ioe) {
					throw new JspTagException(ioe.toString(), ioe);
				}
			}
		}

		return super.doEndTag();
	}

	@Override
	public void release() {
		this.init();

		super.release();
	}

	protected void init() {
		this.throwable = null;

		this.name = null;

		this.var = null;

		this.scope = PageContext.PAGE_SCOPE;
	}

	protected String toMessage(Throwable throwableObject) {
		// Forms match ignoring case, so "StackTrace" works; any other name returns null and the
		// tag emits nothing, as does a throwable whose getMessage is null.
		if (StringUtils.equalsIgnoreCase("message", this.name)) {
			return throwableObject.getMessage();
		} else if (StringUtils.equalsIgnoreCase("string", this.name)) {
			return throwableObject.toString();
		} else if (StringUtils.equalsIgnoreCase("stacktrace", this.name)) {
			return ExceptionUtils.getStackTrace(throwableObject);
		} else {
			return null;
		}
	}
}
