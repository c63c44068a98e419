/*
 * Generic meta service for menu bookmarks keyed by MenuBookmarkPK. Spring calls the autowired
 * setter, which registers MenuBookmarkRepository with the superclass as the store behind the
 * inherited operations.
 */
package com.quaredex.imanager.common.menubookmark;

import com.quaredex.imanager.repository.meta.MenuBookmark;
import com.quaredex.imanager.repository.meta.MenuBookmarkPK;
import com.quaredex.imanager.service.MetaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MenuBookmarkService extends MetaService<MenuBookmarkPK, MenuBookmark> {

    @Autowired
    public void setMenuBookmarkRepository(MenuBookmarkRepository menuBookmarkRepository) {
        setRepository(menuBookmarkRepository);
    }
}
