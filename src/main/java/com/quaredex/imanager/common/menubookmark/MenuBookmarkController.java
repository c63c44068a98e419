/*
 * Serves menu bookmark records under /common/menuBookmark through the generic meta controller,
 * keyed by the composite MenuBookmarkPK. Handling is inherited, and the service comes from the
 * autowired setter. No constructor is declared, so no privilege is passed to the superclass.
 */
package com.quaredex.imanager.common.menubookmark;

import com.quaredex.imanager.controller.MetaController;
import com.quaredex.imanager.repository.meta.MenuBookmark;
import com.quaredex.imanager.repository.meta.MenuBookmarkPK;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(MenuBookmarkController.URI)
public class MenuBookmarkController extends MetaController<MenuBookmarkPK, MenuBookmark> {

    public static final String URI = "/common/menuBookmark";

    @Autowired
    public void setMenuBookmarkService(MenuBookmarkService menuBookmarkService) {
        setService(menuBookmarkService);
    }
}
