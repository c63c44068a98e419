/*
 * Loads the menu tree and prunes entries the current user may not see. getMenu takes the granted
 * authority names from the security context, or an empty set if there is no authentication, and
 * hands them to getSubMenu, which recursively fills each node's subMenus in place.
 */
package com.quaredex.imanager.common.menu;

import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.Menu;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Repository;

@Repository
public class MenuRepository extends MetaRepository<String, Menu> {

    public MenuRepository() {
        super(Menu.class);
    }

    public Menu getMenu(Menu menu, boolean onlyUrl) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return getSubMenu(menu, onlyUrl, null == authentication ? Collections.<String>emptySet() : AuthorityUtils.authorityListToSet(authentication.getAuthorities()));
    }

    // 권한이 없거나 URL/편집기와 하위 메뉴가 없는 메뉴는 제외하고 하위 메뉴를 재귀적으로 가져온다.
    public Menu getSubMenu(Menu menu, boolean onlyUrl, Set<String> authorities) {
        List<Menu> menus = dao.findByCriteria(criteria -> {
            // A null menuId selects the root level, the menus with no parent.
            if (null == menu.getMenuId()) {
                return criteria
                        .add(Restrictions.isNull("parentMenuId"))
                        .addOrder(Order.asc("menuId"));
            }
            else {
                return criteria
                        .add(Restrictions.eq("parentMenuId", menu.getMenuId()))
                        .addOrder(Order.asc("menuId"));
            }
        });
        for (Iterator<Menu> it = menus.iterator(); it.hasNext(); ) {
            Menu subMenu = it.next();
            // A menu with a privilege id is kept only if the user holds ROLE_<that id> or
            // ROLE_Administrator; a menu with no privilege id is kept for everyone.
            if (null != subMenu.getMenuPrivilegeId() && !authorities.contains("ROLE_" + subMenu.getMenuPrivilegeId())
                    && !authorities.contains("ROLE_Administrator")) {
                it.remove();
                continue;
            }
            // Children are resolved before the check below, so a menu with no target survives only
            // if some descendant survived.
            getSubMenu(subMenu, onlyUrl, authorities);
            // With onlyUrl a node needs a URL to stand alone; otherwise a URL or an editor is
            // enough. Nodes without these are dropped only when no children remain.
            if (onlyUrl ? null == subMenu.getMenuUrl() : null == subMenu.getMenuUrl() && null == subMenu.getMenuEditor()) {
                if (subMenu.getSubMenus().isEmpty()) {
                    it.remove();
                }
            }
        }
        menu.setSubMenus(menus);
        return menu;
    }
}
