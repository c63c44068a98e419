package com.quaredex.imanager.common.portal;

import com.quaredex.imanager.common.menu.MenuRepository;
import com.quaredex.imanager.controller.BaseController;
import com.quaredex.imanager.repository.meta.Menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 포털 Controller이다.
 * 
 */
@Controller
public class PortalController extends BaseController {

	public final static String URI = "/common/portal";

	public final static String MODEL_USER_ID = "userId";
	public final static String MODEL_USER_NAME = "userName";

	@Autowired
	@Qualifier("messageSource")
	protected MessageSource messageSource;

	@Autowired
	private MenuRepository menuRepository;

	/**
	 * 화면 모드를 초기화한다.
	 * 
	 * @param request
	 *            HTTP Servlet Request
	 * @param model
	 *            응답 정보
	 */
	@RequestMapping(PortalController.URI)
	@PreAuthorize("isAuthenticated()")
	public void main(HttpServletRequest request, Model model) {
		initMode(request, model);
	}

	/**
	 * 메뉴를 처리합니다.
	 * 
	 * @param request
	 *            HTTP Servlet Request
	 * @param model
	 *            응답 정보
	 */
	@RequestMapping(value = PortalController.URI + "/menu", method = { RequestMethod.GET })
	@PreAuthorize("isAuthenticated()")
	public void menu(HttpServletRequest request, Model model) {
		// The flag is true unless _client_mode is exactly "c". A missing parameter is null, so it
		// also gives true.
		model.addAttribute("object", translateMessage(
			menuRepository.getMenu(new Menu(), !Objects.equals("c", request.getParameter("_client_mode"))), request
				.getLocale()));

		// Both values come from the session, not from the menu lookup.
		model.addAttribute(MODEL_USER_ID, httpSession.getUserId());
		model.addAttribute(MODEL_USER_NAME, httpSession.getUserName());
	}

	/**
	 * Title 형식을 처리한다.
	 * 
	 * @param request
	 *            HTTP Servlet Request
	 * @param model
	 *            응답 정보
	 */
	@RequestMapping(value = PortalController.URI + "/titleFormat", method = { RequestMethod.GET })
	@PreAuthorize("isAuthenticated()")
	public void titleFormat(HttpServletRequest request, Model model) {
		// The fallback is used only when the imanager.title.format system property is unset.
		model.addAttribute("object", System.getProperty("imanager.title.format", "[dev] - {0}"));
	}

	/**
	 * 메뉴 이름 또는 메시지를 다국어로 변환한다.
	 * 
	 * @param menu
	 *            메뉴 정보
	 * @param locale
	 *            로케일
	 * @return 번역된 메뉴 정보 (메뉴는 원본을 변경하지 않는다.)
	 */
	protected Menu translateMessage(Menu menu, Locale locale) {
		Menu dup = menu.duplicate();

		if (null != menu.getMenuName()) {
			dup.setMenuName(messageSource.getMessage(menu.getMenuName(), null, menu.getMenuName(), locale));
		}

		if (null != menu.getSubMenus()) {
			// The list is sized to the source and keeps its order. A null sub-menu list is left as
			// duplicate() produced it.
			List<Menu> subMenus = new ArrayList<Menu>(menu.getSubMenus().size());
			for (Menu subMenu : menu.getSubMenus()) {
				subMenus.add(translateMessage(subMenu, locale));
			}
			dup.setSubMenus(subMenus);
		}

		return dup;
	}
}
