/*
 * Serves menu records under /common/menu through the generic DAO controller. It passes
 * Privilege.MENU_EDITOR to the superclass and uses the injected MenuService for data access.
 */
package com.quaredex.imanager.common.menu;

import com.quaredex.imanager.controller.DaoController;
import com.quaredex.imanager.repository.meta.Menu;
import com.quaredex.imanager.repository.meta.Privilege;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(MenuController.URI)
public class MenuController extends DaoController<String, Menu> {

    public static final String URI = "/common/menu";

    public MenuController() {
        super(Privilege.MENU_EDITOR);
    }

    @Autowired
    public void setMenuService(MenuService menuService) {
        setService(menuService);
    }
}
