/*
 * Meta repository for menu bookmark entities keyed by MenuBookmarkPK; the constructor gives the
 * superclass the entity class it queries.
 */
package com.quaredex.imanager.common.menubookmark;

import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.MenuBookmark;
import com.quaredex.imanager.repository.meta.MenuBookmarkPK;

import org.springframework.stereotype.Repository;

@Repository
public class MenuBookmarkRepository extends MetaRepository<MenuBookmarkPK, MenuBookmark> {

    public MenuBookmarkRepository() {
        super(MenuBookmark.class);
    }
}
