/*
 * Decides which requests need a CSRF token check. Requests using GET, HEAD, TRACE or OPTIONS are
 * skipped, as are servlet paths that match any configured Ant-style pattern, and every other
 * request matches.
 */
package com.quaredex.imanager.common.auth;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.AntPathMatcher;

public class CsrfRequestMatcher implements RequestMatcher {

    protected final AntPathMatcher pathMatcher = new AntPathMatcher();
    protected HashSet<String> allowedMethods = new HashSet<>(Arrays.asList("GET", "HEAD", "TRACE", "OPTIONS"));
    /**
     * Empty until setAllowedPaths is called, so by default only the method check exempts a
     * request.
     */
    protected List<String> allowedPaths = Collections.emptyList();

    public void setAllowedPaths(List<String> allowedPaths) {
        this.allowedPaths = allowedPaths;
    }

    @Override
    public boolean matches(HttpServletRequest request) {
        // 허용된 메서드와 허용된 경로를 제외한 요청만 CSRF 토큰을 검증
        if (allowedMethods.contains(request.getMethod())) {
            return false;
        }
        String path = request.getServletPath();
        for (String allowed : allowedPaths) {
            if (pathMatcher.match(allowed, path)) {
                return false;
            }
        }
        return true;
    }
}
