/*
 * Per request, picks the Tiles layout template from the _client_mode parameter and, for popup
 * views, repoints content_js at a modal script beside the original.
 */
package com.quaredex.imanager.controller;

import org.apache.tiles.Attribute;
import org.apache.tiles.AttributeContext;
import org.apache.tiles.preparer.ViewPreparer;
import org.apache.tiles.request.Request;

/**
 * client mode 에 따라 layout template 선택
 * Popup 화면일 때 content_js 를 modal script 로 변경
 */
public class MenuViewPreparer extends BaseController implements ViewPreparer{

	@Override
	public void execute(Request tilesContext, AttributeContext attributeContext) {

		// Unknown or absent modes keep the definition's own template.
		String clientMode = tilesContext.getParam().get("_client_mode");
		
		if(clientMode != null)
		{
			switch(clientMode){
				case "b":
					attributeContext.setTemplateAttribute(new Attribute("/WEB-INF/html/layout/layout_body.jsp"));
					break;
				case "c":
					attributeContext.setTemplateAttribute(new Attribute("/WEB-INF/html/layout/layout_nomenu.jsp"));
					break;
					
			}
		}
		
		String viewMode = tilesContext.getParam().get("viewMode");
		if("Popup".equals(viewMode)) {

			String js = attributeContext.getAttribute("content_js").toString();
			
			// The path needs a slash with an underscore after it; e.g. "/js/user/list_js.jsp"
			// gives currDir "/js/user", newName "/list", result
			// "/js/user/modal/list_modal_js.jsp".
			String currDir = js.substring(0,js.lastIndexOf("/"));
			
			String newName = js.substring(js.lastIndexOf("/"),js.lastIndexOf("_"));
			
			js = currDir + "/modal" + newName + "_modal_js.jsp";
							
			attributeContext.putAttribute("content_js", new Attribute(js));
			
		}

	}
}
