/*
 * Generic meta service for menus; the autowired setter registers MenuRepository as the store
 * behind the inherited operations.
 */
package com.quaredex.imanager.common.menu;

import com.quaredex.imanager.repository.meta.Menu;
import com.quaredex.imanager.service.MetaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MenuService extends MetaService<String, Menu> {

    @Autowired
    public void setMenuRepository(MenuRepository menuRepository) {
        setRepository(menuRepository);
    }
}
