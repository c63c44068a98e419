/*
 * Serves the generic DAO controller's privilege actions at both /common/privilege and its popup
 * path. The actions require the privilege editor privilege and use the privilege service that
 * Spring injects.
 */
package com.quaredex.imanager.common.privilege;

import com.quaredex.imanager.controller.DaoController;
import com.quaredex.imanager.repository.meta.Privilege;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 권한을 관리하는 Controller
 * 
 */
@Controller
@RequestMapping({ PrivilegeController.URI, PrivilegeController.POPUPURI })
public class PrivilegeController extends DaoController<String, Privilege> {

	public final static String URI = "/common/privilege";

	public final static String POPUPURI = "/common/privilege/popup";

	public PrivilegeController() {
		super(Privilege.PRIVILEGE_EDITOR);
	}

	@Autowired
	public void setPrivilegeService(PrivilegeService service) {
		setService(service);
	}
}
