/*
 * Builds the password page URL for the given user, carries over the _client_mode request parameter
 * when it is present, and puts the URL in the model as passwordUrl.
 */
package com.quaredex.imanager.common.auth;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;
import org.springframework.ui.Model;

@Component
public class CredentialsExpiredHandlerImpl implements CredentialsExpiredHandler {

    @Override
    public void handle(HttpServletRequest request, String userId, Model model) {
        String clientMode = request.getParameter("_client_mode");
        String url = "/common/user/password.html?userId=" + userId;
        if (null != clientMode) {
            url += "&_client_mode=" + clientMode;
        }
        model.addAttribute("passwordUrl", url);
    }
}
