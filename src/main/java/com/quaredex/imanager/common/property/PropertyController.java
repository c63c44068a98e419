/*
 * Handles property requests under /common/property on top of the generic meta controller, with the
 * property editor privilege. Besides the inherited actions, it returns the list of property IDs.
 * For one ID it returns either all of that ID's properties or only the one matching a given key.
 * By default each returned value is resolved through the message source for the request locale. A
 * value that is a message code comes back translated, and any other value stays as stored.
 */
package com.quaredex.imanager.common.property;

import com.quaredex.imanager.controller.MetaController;
import com.quaredex.imanager.repository.meta.Privilege;
import com.quaredex.imanager.repository.meta.Property;
import com.quaredex.imanager.repository.meta.PropertyPK;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 속성 정보를 관리하는 Controller
 * 
 */
@Controller
@RequestMapping(PropertyController.URI)
public class PropertyController extends MetaController<PropertyPK, Property> {

	public final static String URI = "/common/property";

	@Autowired
	@Qualifier("messageSource")
	protected MessageSource messageSource;

	public PropertyController() {
		super(Privilege.PROPERTY_EDITOR);
	}

	@Autowired
	public void setPropertyService(PropertyService service) {
		setService(service);
	}

	@RequestMapping(path = "/propertyIds", method = { RequestMethod.GET })
	public void getPropertyIds(Model model) {
		model.addAttribute("object", ((PropertyService) service).getPropertyIds());
	}

	@RequestMapping(value = "/properties", method = { RequestMethod.GET })
	public void getProperties(
		HttpServletRequest request,
		@RequestParam String propertyId,
		@RequestParam(required = false) String propertyKey,
		@RequestParam(required = false) String orderByKey,
		@RequestParam(required = false, defaultValue = "true") boolean convert,
		Model model) {
		List<Property> properties;

		// A blank key (null, empty or whitespace) lists every property of the ID.
		// Boolean.parseBoolean makes only a case-insensitive "true" order by key, so an absent or
		// other orderByKey does not.
		if (StringUtils.isBlank(propertyKey)) {
			properties = ((PropertyService) service).getProperties(propertyId, Boolean.parseBoolean(orderByKey));
		} else {
			properties = new LinkedList<Property>();
			Property property = ((PropertyService) service).get(new PropertyPK(propertyId, propertyKey));

			// A key with no matching property gives an empty list, not null.
			if (null != property) {
				properties.add(property);
			}
		}

		if (convert) {
			for (Property property : properties) {
				property.setPropertyValue(messageSource.getMessage(property.getPropertyValue(), null, property
					.getPropertyValue(), request.getLocale()));
			}
		}

		model.addAttribute("object", properties);
	}
}
