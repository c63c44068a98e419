/*
 * Lets a client choose the response type through a URL suffix. A request ending in .json or .html
 * goes down the filter chain with the suffix cut from its URI and its Accept header replaced by
 * the matching media type. Other requests pass through untouched. getRequestSuffix reads the
 * choice back: it prefers the Accept header and falls back to the URI suffix, so code behind the
 * filter sees json or html either way.
 */
package com.quaredex.imanager.filter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.web.savedrequest.Enumerator;
import org.springframework.web.filter.OncePerRequestFilter;

public class SuffixRequestFilter extends OncePerRequestFilter {
    public static final String EXT_HTML = "html";
    public static final String EXT_JSON = "json";

    /**
     * Overrides only the request URI and the Accept header; all other headers, parameters and
     * attributes come from the wrapped request.
     */
    private static class SuffixRequestWrapper extends HttpServletRequestWrapper {
        protected final String uri;
        protected final String mediaType;

        public SuffixRequestWrapper(HttpServletRequest request, String uri, String mediaType) {
            super(request);
            this.uri = uri;
            this.mediaType = mediaType;
        }

        /* (non-Javadoc)
         * @see javax.servlet.http.HttpServletRequestWrapper#getHeader(java.lang.String)
         */
        @Override
        public String getHeader(String name) {
            // Header names are compared exactly, so a lookup of "accept" in another case reaches
            // the wrapped request instead of the overridden value.
            if ("Accept".equals(name))
                return mediaType;
            else
                return super.getHeader(name);
        }

        /* (non-Javadoc)
         * @see javax.servlet.http.HttpServletRequestWrapper#getHeaders(java.lang.String)
         */
        @Override
        public Enumeration<String> getHeaders(String name) {
            if ("Accept".equals(name))
                return new Enumerator<String>(Arrays.asList(mediaType));
            else
                return super.getHeaders(name);
        }

        /* (non-Javadoc)
         * @see javax.servlet.http.HttpServletRequestWrapper#getHeaderNames()
         */
        @Override
        public Enumeration<String> getHeaderNames() {
            // Names are collected into a sorted set to test for Accept. If Accept is already
            // present, a fresh enumeration of the wrapped request's names is returned; otherwise
            // the sorted set with Accept added is returned.
            SortedSet<String> set = new TreeSet<>();
            Enumeration<String> enumeral = super.getHeaderNames();
            while (enumeral.hasMoreElements()) {
                set.add(enumeral.nextElement());
            }
            if (set.contains("Accept"))
                return super.getHeaderNames();
            else {
                set.add("Accept");
                return new Enumerator<>(set);
            }
        }

        /* (non-Javadoc)
         * @see javax.servlet.http.HttpServletRequestWrapper#getRequestURI()
         */
        @Override
        public String getRequestURI() {
            return uri;
        }
    }

    /**
     * @see org.springframework.web.filter.OncePerRequestFilter#doFilterInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        ServletRequest chainRequest = request;

        String uri = request.getRequestURI();
        // Example: for "/users/list.JSON", the suffix "JSON" is lowercased to match, and the chain
        // sees URI "/users/list" with Accept application/json. No dot, or a dot only at index 0,
        // leaves the suffix null; "/v1.2/items" yields "2/items", which matches no case, so the
        // request passes unchanged.
        int pos = uri.lastIndexOf('.');
        String suffix = 0 < pos ? uri.substring(pos + 1) : null;
        if (null != suffix)
            switch (suffix.toLowerCase()) {
            case EXT_JSON:
                chainRequest = new SuffixRequestWrapper(request, uri.substring(0, pos), MediaType.APPLICATION_JSON_VALUE);
                break;
            case EXT_HTML:
                chainRequest = new SuffixRequestWrapper(request, uri.substring(0, pos), MediaType.TEXT_HTML_VALUE);
                break;
            default:
            }

        filterChain.doFilter(chainRequest, response);
    }

    public static String getRequestSuffix(HttpServletRequest request, Log logger) {
        String suffix = null;

        try {
            // Only the first listed media type counts, so "application/json, text/html" gives
            // "json". Without an Accept header, the URI suffix is returned as written, not
            // lowercased.
            String strType = request.getHeader(HttpHeaders.ACCEPT);
            if (null != strType)
                suffix = MediaType.parseMediaTypes(strType).get(0).getSubtype();
            else {
                String uri = request.getRequestURI();
                int pos = uri.lastIndexOf('.');
                if (0 < pos)
                    suffix = uri.substring(pos + 1);
            }
        } catch (Throwable th) {
            // Parse failures are swallowed and logged only at debug level; the suffix stays null,
            // and the logger itself may be null.
            if (null != logger && logger.isDebugEnabled())
                logger.debug(th.getMessage(), th);
        }

        return suffix;
    }
}
