/*
 * Generic Spring MVC controller that serves one entity type T with key PK over fixed sub-paths: an
 * entry page, paged search, an unpaged list, a single-object read, insert (PUT), update (POST),
 * delete, group list and group update, and a row count. Handlers convert between request form and
 * stored form through the injected service's unformalize and formalize. They check write rights
 * against one optional role, log the action and leave storage to the service. Results go into the
 * model as "object", and any caught Throwable goes there as "error" instead of escaping. Paged
 * search keeps its filter, page, size and key per window in the session object.
 */
package com.quaredex.imanager.controller;

import com.quaredex.imanager.common.CommonMessage;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.service.AbstractService;
import com.quaredex.imanager.view.ViewMode;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.ObjectNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public class DaoController<PK extends Serializable, T extends Serializable> extends BaseController {
	/**
	 * Must be set through setService before any handler other than main runs, since they all call
	 * it.
	 */
	protected AbstractService<PK, T> service;
	/**
	 * Role name without the ROLE_ prefix that is needed to write; null means writes are not
	 * role-checked here.
	 */
	protected final String writePrivilege;
	public DaoController() {
		this(null);
	}
	public DaoController(String writePrivilege) {
		this.writePrivilege = writePrivilege;
	}
	public void setService(AbstractService<PK, T> service) {
		this.service = service;
	}
	
	/**
	 * Entry page: binds request parameters into object only to echo them back, then picks the view
	 * mode. With viewMode=Popup the popup parameters are passed through unchanged; otherwise Open
	 * is chosen when the user may write and View when not.
	 */
	@RequestMapping(method=RequestMethod.GET)
	public void main(HttpServletRequest req, @ModelAttribute T object, BindingResult bindingResult, Model model) {
		initMode(req, model);
		model.addAttribute("object", object);
		if ("Popup".equals(req.getParameter("viewMode"))) {
			model.addAttribute(ViewMode.Popup);
			model.addAttribute("popupFilter", req.getParameter("popupFilter"));
			model.addAttribute("popupResponse", req.getParameter("popupResponse"));
			model.addAttribute("popupResponsePosition", req.getParameter("popupResponsePosition"));
			model.addAttribute("popupId", req.getParameter("popupId"));
		} else {
			try {
				model.addAttribute(isWritePermitted(object) ? ViewMode.Open : ViewMode.View);
			} catch (Throwable t) {
				model.addAttribute("error", unwrapThrowable(t));
			}
		}
	}

	/**
	 * Serves both /search and /searchPopup, with state kept per value of the X-IMANAGER-WINDOW
	 * header, so all requests without the header share one slot. Example: a first call with no
	 * _pageNo gets 0, starts at page 1 and stores this where and pageSize. A later call with
	 * _pageNo=3 on the same URI keeps the stored filter and size, and records page 3 and a key
	 * taken from this request's where.
	 */
	@RequestMapping(path={"/search","/searchPopup"}, method=RequestMethod.GET)
	public void search(HttpServletRequest req
			, @RequestHeader(name="X-IMANAGER-WINDOW", required=false, defaultValue="") String window
			, @RequestParam(name="_pageNo", required=false, defaultValue="0") int pageNo
			, @RequestParam(name="_pageSize", required=false, defaultValue="10") int pageSize
			, @ModelAttribute T where, BindingResult bindingResult, Model model) {
		try {
			if (logger.isInfoEnabled()) MessageLog.info(logger, CommonMessage.DAO_SEARCH,
					CommonMessage.DAO_SEARCH_MESSAGE
					, httpSession.getUserId(), httpSession.getRemote(), where.getClass().getSimpleName(), JsonMarshaller.dumpObject(where));
			// a new search (or another page of a different search) resets the paging state kept for this window
			if (0 == pageNo || null == httpSession.getWhere(window) || !req.getRequestURI().equals(httpSession.getRequestURI(window))) {
				pageNo = 1;
				unformalize(where);
				httpSession.setRequestURI(window, req.getRequestURI());
				httpSession.setKey(window, null);
				httpSession.setPageNo(window, pageNo);
				httpSession.setWhere(window, where);
				httpSession.setPageSize(window, pageSize);
			} else if (0 < pageNo) {
				httpSession.setKey(window, service.getKey(where));
				httpSession.setPageNo(window, pageNo);
			}
			// Paging inputs are always read back from the session, so the page size and filter of
			// later requests are ignored until a new search starts.
			model.addAttribute("object", ((AbstractService) service).getPagination(httpSession.getPageNo(window), httpSession.getPageSize(window), httpSession.getKey(window), httpSession.getWhere(window)));
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	
	/**
	 * Unpaged variant: returns the service's list for the unformalized filter without touching
	 * session state.
	 */
	@RequestMapping(path="/list", method=RequestMethod.GET)
	public void list(@ModelAttribute T where, BindingResult bindingResult, Model model) {
		try {
			if (logger.isInfoEnabled()) MessageLog.info(logger, CommonMessage.DAO_SEARCH,
					CommonMessage.DAO_SEARCH_MESSAGE
					, httpSession.getUserId(), httpSession.getRemote(), where.getClass().getSimpleName(), JsonMarshaller.dumpObject(where));
			unformalize(where);
			model.addAttribute("object", service.list(where));
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	
	/**
	 * Reads by the key extracted from the bound object; a missing row becomes
	 * ObjectNotFoundException, which ends up in the model as the error.
	 */
	@RequestMapping(path="/object", method=RequestMethod.GET)
	public void get(@ModelAttribute T object, BindingResult bindingResult, Model model) {
		try {
			PK key = service.getKey(object);
			T readed = service.get(key);
			if (readed == null) {
				throw new ObjectNotFoundException(key, object.getClass().getSimpleName());
			}
			// Called before logging and formatting, so an override that throws keeps the object
			// out of the model.
			hasReadPermission(readed);
			if (logger.isInfoEnabled()) MessageLog.info(logger, CommonMessage.DAO_OPEN,
					CommonMessage.DAO_OPEN_MESSAGE
					, httpSession.getUserId(), httpSession.getRemote(), object.getClass().getSimpleName(), key.toString());
			formalize(readed);
			model.addAttribute("object", readed);
			model.addAttribute(isWritePermitted(readed) ? ViewMode.Open : ViewMode.View);
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	
	/**
	 * PUT inserts. unformalize may record errors in bindingResult; any error skips the permission
	 * check, the insert and the follow-up. Only the submitted object is checked (isCandidate
	 * true), since nothing is stored yet.
	 */
	@RequestMapping(path="/object", method=RequestMethod.PUT)
	public void save(@RequestHeader(name="X-CLIENT-MODE", required=false) String clientMode
			, @ModelAttribute T object, BindingResult bindingResult, Model model) throws Exception {
		try {
			unformalize(object, bindingResult, model);
			if (0 == bindingResult.getErrorCount()) {
				hasWritePermission(object, true);
				if (logger.isInfoEnabled()) MessageLog.info(logger, CommonMessage.DAO_CREATE,
						CommonMessage.DAO_CREATE_MESSAGE
						, httpSession.getUserId(), httpSession.getRemote(), object.getClass().getSimpleName(), JsonMarshaller.dumpObject(object));
				service.insert(object);
				// A client mode starting with 'c' asks for the saved object back in display form;
				// no mode or any other mode leaves it out of the model.
				if (null != clientMode) {
					switch (clientMode.charAt(0)) {
					case 'c':
						formalize(object);
						model.addAttribute("object", object);
					}
				}
				service.afterInserted(object, model);
			}
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	
	/**
	 * POST updates. Write rights are checked twice: first on the submitted values (isCandidate
	 * true), then on the stored row (false). This lets an override judge both the new state and
	 * the existing one.
	 */
	@RequestMapping(path="/object", method=RequestMethod.POST)
	public void update(@RequestHeader(name="X-CLIENT-MODE", required=false) String clientMode
			, @ModelAttribute T object, BindingResult bindingResult, Model model) throws Exception {
		T readed = null;
		try {
			unformalize(object, bindingResult, model);
			if (0 == bindingResult.getErrorCount()) {
				hasWritePermission(object, true);
				PK key = service.getKey(object);
				readed = service.get(key);
				if (readed == null) {
					throw new ObjectNotFoundException(key, object.getClass().getSimpleName());
				}
				hasWritePermission(readed, false);
				if (logger.isInfoEnabled()) MessageLog.info(logger, CommonMessage.DAO_UPDATE,
						CommonMessage.DAO_UPDATE_MESSAGE
						, httpSession.getUserId(), httpSession.getRemote(), object.getClass().getSimpleName(), JsonMarshaller.dumpObject(object));
				// The service may hand back a Runnable that is run right after the update; null
				// means nothing more to run.
				Runnable backupper = service.update(object, readed);
				if (backupper != null) backupper.run();
				if (null != clientMode) {
					switch (clientMode.charAt(0)) {
					case 'c':
						formalize(object);
						model.addAttribute("object", object);
					}
				}
				service.afterUpdated(object, readed, model);
			}
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	
	/**
	 * Loads the stored row first, so the permission check and the service's delete both act on the
	 * persisted state rather than on the submitted fields.
	 */
	@RequestMapping(path="/object", method=RequestMethod.DELETE)
	public void delete(@ModelAttribute T object, Model model) {
		try {
			PK key = service.getKey(object);
			T readed = service.get(key);
			if (readed == null) {
				throw new ObjectNotFoundException(key, object.getClass().getSimpleName());
			}
			hasWritePermission(readed, false);
			if (logger.isInfoEnabled()) MessageLog.info(logger, CommonMessage.DAO_DELETE,
					CommonMessage.DAO_DELETE_MESSAGE
					, httpSession.getUserId(), httpSession.getRemote(), object.getClass().getSimpleName(), key.toString());
			Runnable backupper = service.delete(readed);
			if (backupper != null) backupper.run();
			service.afterDeleted(readed, model);
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}

	/**
	 * Group listing and the single group read both unformalize the bound object and return the
	 * service's result; neither checks write rights.
	 */
	@RequestMapping(path="/groups", method=RequestMethod.GET)
	public void listGroup(@ModelAttribute T object, BindingResult bindingResult, Model model) {
		try {
			if (logger.isInfoEnabled()) MessageLog.info(logger, CommonMessage.DAO_GROUPS,
					CommonMessage.DAO_GROUPS_MESSAGE
					, httpSession.getUserId(), httpSession.getRemote(), object.getClass().getSimpleName(), JsonMarshaller.dumpObject(object));
			unformalize(object);
			model.addAttribute("object", service.listGroup(object));
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	
	@RequestMapping(path="/group", method=RequestMethod.GET)
	public void getGroup(@ModelAttribute T object, BindingResult bindingResult, Model model) {
		try {
			if (logger.isInfoEnabled()) MessageLog.info(logger, CommonMessage.DAO_ITEMS,
					CommonMessage.DAO_ITEMS_MESSAGE
					, httpSession.getUserId(), httpSession.getRemote(), object.getClass().getSimpleName(), JsonMarshaller.dumpObject(object));
			unformalize(object);
			model.addAttribute("object", service.getGroup(object));
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	
	/**
	 * Checks write rights only on the stored row, not on the submitted values, before handing both
	 * to service.updateGroup.
	 */
	@RequestMapping(path="/group", method=RequestMethod.POST)
	public void updateGroup(@ModelAttribute T object, BindingResult bindingResult, Model model) throws Exception {
		try {
			unformalize(object);
			PK key = service.getKey(object);
			T readed = service.get(key);
			if (readed == null) {
				throw new ObjectNotFoundException(key, object.getClass().getSimpleName());
			}
			hasWritePermission(readed, false);
			if (logger.isInfoEnabled()) MessageLog.info(logger, CommonMessage.DAO_UPDATE,
					CommonMessage.DAO_UPDATE_MESSAGE
					, httpSession.getUserId(), httpSession.getRemote(), object.getClass().getSimpleName(), JsonMarshaller.dumpObject(object));
			service.updateGroup(object, readed);
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}
	
	/**
	 * Counts rows that match the unformalized filter; like list, it uses no session paging state.
	 */
	@RequestMapping(path="/rowCount", method=RequestMethod.GET)
	public void getRowCount(@ModelAttribute T where, BindingResult bindingResult, Model model) {
		try {
			unformalize(where);
			model.addAttribute("object", service.getRowCount(where));
		} catch (Throwable t) {
			model.addAttribute("error", unwrapThrowable(t));
		}
	}

	/**
	 * No-op by default, so every loaded object is readable unless a subclass overrides this to
	 * throw.
	 */
	protected void hasReadPermission(T readed) {
	}

	/**
	 * Non-throwing check used to choose between Open and View. Example: writePrivilege "ADMIN"
	 * tests for the authority ROLE_ADMIN; a null writePrivilege permits writing.
	 */
	protected boolean isWritePermitted(T object) {
		if (null != writePrivilege) {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			return auth.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_"+writePrivilege));
		}
		return true;
	}

	/**
	 * Throwing counterpart of isWritePermitted, called by every handler that changes data; the
	 * refusal carries writePrivilege as its message.
	 */
	protected void hasWritePermission(T object, boolean isCandidate) {
		if (null != writePrivilege) {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if (!auth.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_"+writePrivilege))) {
				throw new NoPrivilegeException(writePrivilege);
			}
		}
	}

	/**
	 * These three delegate to the service; overriding them changes conversion for every handler
	 * here at once.
	 */
	protected void formalize(T object) throws Exception {
		service.formalize(object);
	}

	protected void unformalize(T object) throws Exception {
		service.unformalize(object);
	}

	protected void unformalize(T object, BindingResult bindingResult, Model model) throws Exception {
		service.unformalize(object, bindingResult, model);
	}

}
