/*
 * Adds three endpoints to DaoController: a dry-run check that round-trips submitted values through
 * unformalize and formalize, a command dispatch, and history paging. The last two cast the
 * injected service, so it must be a MetaService.
 */
package com.quaredex.imanager.controller;

import com.quaredex.imanager.common.CommonMessage;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.meta.MetaHistory;
import com.quaredex.imanager.service.MetaService;

import java.io.Serializable;

import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public class MetaController<PK extends Serializable, T extends Serializable> extends DaoController<PK, T> {
	public MetaController() {
		super();
	}
	public MetaController(String writePrivilege) {
		super(writePrivilege);
	}
	/**
	 * Returns the object as it would be displayed after conversion, without saving it or checking
	 * write rights.
	 */
	@RequestMapping(path="/check", method=RequestMethod.POST)
	public void check(@ModelAttribute T object, BindingResult bindingResult, Model model) throws Exception {
		try {
			unformalize(object, bindingResult, model);
			formalize(object);
			model.addAttribute("object", object);
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	/**
	 * Passes command, the optional instance (empty when absent) and the bound object straight to
	 * the service, and puts the reply under "response", not "object"; no permission check or
	 * logging happens here.
	 */
	@RequestMapping(path="/control", method=RequestMethod.POST)
	public void control(@RequestParam("command") String command
			, @RequestParam(name="instance", required=false, defaultValue="") String instance
			, @ModelAttribute T object, BindingResult bindingResult, Model model) throws Exception {
		try {
			model.addAttribute("response", ((MetaService<PK, T>) service).control(command, instance, object));
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	/**
	 * Binds a MetaHistory from the request rather than T, logs it, and returns the next history
	 * entry the service computes.
	 */
	@RequestMapping(path="/history", method=RequestMethod.GET)
	public void getNextHistory(@ModelAttribute MetaHistory metaHistory, BindingResult bindingResult, Model model) {
		try {
			if (logger.isInfoEnabled()) MessageLog.info(logger, CommonMessage.DAO_HISTORY,
					CommonMessage.DAO_HISTORY_MESSAGE
					, httpSession.getUserId(), httpSession.getRemote(), JsonMarshaller.dumpObject(metaHistory));
			model.addAttribute("object", ((MetaService<PK, T>) service).getNextHistory(metaHistory));
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
}
