/*
 * Spring MVC controller mapped to /common/role that reuses the generic MetaController for Role
 * entities keyed by String, passing Privilege.ROLE_EDITOR to the base constructor.
 */
package com.quaredex.imanager.common.role;

import com.quaredex.imanager.controller.MetaController;
import com.quaredex.imanager.repository.meta.Privilege;
import com.quaredex.imanager.repository.meta.Role;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/common/role")
public class RoleController extends MetaController<String, Role> {
	public final static String URI = "/common/role";
	
	public RoleController() {
		super(Privilege.ROLE_EDITOR);
	}
	
	@Autowired
	public void setRoleService(RoleService roleService) {
		// Setter injection hands the RoleService to the base class, which holds it as its service.
		this.setService(roleService);
	}

}
