/*
 * Binds the generic meta service to the notice repository, which Spring injects through the
 * setter, so notice operations use the inherited service logic.
 */
package com.quaredex.imanager.common.notice;

import com.quaredex.imanager.repository.meta.Notice;
import com.quaredex.imanager.repository.meta.NoticePK;
import com.quaredex.imanager.service.MetaService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 공지사항를 관리하는 Service
 * 
 */
@Service
public class NoticeService extends MetaService<NoticePK, Notice> {

	@Autowired
	public void setNoticeRepository(NoticeRepository repository) {
		setRepository(repository);
	}
}
