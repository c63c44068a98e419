/*
 * Handles notice requests under /common/notice on top of the generic meta controller, with the
 * notice editor privilege and a Spring-injected notice service. Its save runs in a fixed order. It
 * unformalizes the submitted entity and stops if binding errors exist. Otherwise it checks write
 * permission, logs the payload at info level, inserts through the service, formalizes the entity
 * and adds it to the model, then runs the service's after-insert hook. Any Throwable is caught and
 * put in the model as "error" instead of being thrown.
 */
package com.quaredex.imanager.common.notice;

import com.quaredex.imanager.common.CommonMessage;
import com.quaredex.imanager.controller.MetaController;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.meta.Notice;
import com.quaredex.imanager.repository.meta.NoticePK;
import com.quaredex.imanager.repository.meta.Privilege;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 공지사항 Controller
 * 
 */
@Controller
@RequestMapping("/common/notice")
public class NoticeController extends MetaController<NoticePK, Notice> {

	public final static String URI = "/common/notice";

	public NoticeController() {
		super(Privilege.NOTICE_EDITOR);
	}

	@Autowired
	public void setNoticeService(NoticeService service) {
		setService(service);
	}

	@Override
	public void save(String clientMode, Notice entity, BindingResult binding, Model model) throws Exception {
		try {
			unformalize(entity, binding, model);

			// When unformalize records binding errors, nothing is inserted and the model gets
			// neither "object" nor "error".
			if (0 == binding.getErrorCount()) {
				hasWritePermission(entity, true);

				if (logger.isInfoEnabled()) {
					MessageLog.info(logger, CommonMessage.DAO_CREATE, CommonMessage.DAO_CREATE_MESSAGE, new Object[] {
						httpSession.getUserId(), httpSession.getRemote(), entity.getClass().getSimpleName(),
							JsonMarshaller.dumpObject(entity) });
				}

				service.insert(entity);

				formalize(entity);

				model.addAttribute("object", entity);
				service.afterInserted(entity, model);
			}
		} catch (Throwable throwable) {
			model.addAttribute("error", unwrapThrowable(throwable));
		}
	}
}
