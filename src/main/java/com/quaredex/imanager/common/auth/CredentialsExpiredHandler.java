/*
 * Declares one callback that receives the request, a user id and a view model to fill.
 */
package com.quaredex.imanager.common.auth;

import javax.servlet.http.HttpServletRequest;

import org.springframework.ui.Model;

public interface CredentialsExpiredHandler {

    void handle(HttpServletRequest request, String userId, Model model);
}
