package com.quaredex.imanager.common.notice;

import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.Notice;
import com.quaredex.imanager.repository.meta.NoticePK;

import java.sql.Timestamp;
import java.util.UUID;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Repository;
import org.springframework.validation.BindingResult;

/**
 * 공지사항을 처리한다.
 * 
 */
@Repository
public class NoticeRepository extends MetaRepository<NoticePK, Notice> {

	public NoticeRepository() {
		super(Notice.class);
	}

	/**
	 * 객체 정보에서 관련 정보를 Database 정보로 변환한다.
	 * 
	 * @param entity
	 *            객체 정보
	 * @param binding
	 *            Validation 처리 시 발생된 에러 정보
	 * @throws Exception
	 *             데이터 처리 시 에러가 발생된 경우
	 */
	@Override
	public void unformalize(Notice entity, BindingResult binding) throws Exception {
		super.unformalize(entity, binding);

		if ((null != binding) && (0 == binding.getErrorCount())) {
			if (null == entity.getPk()) {
				entity.setPk(new NoticePK());
			}

			// 날짜 정보를 설정한다.
			if (null == entity.getPk().getCreateTimestamp()) {
				entity.getPk().setCreateTimestamp(new Timestamp(System.currentTimeMillis()));
			}

			if (null == entity.getPk().getNoticeId()) {
				entity.getPk().setNoticeId(UUID.randomUUID().toString());
			}

			// 담당자 정보를 설정한다.
			entity.setUserId(SecurityContextHolder.getContext().getAuthentication().getName());
		}
	}
}
