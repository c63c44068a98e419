package com.quaredex.imanager.service;

import com.quaredex.imanager.controller.HttpSession;
import com.quaredex.imanager.controller.NoPrivilegeException;
import com.quaredex.imanager.controller.ResourceLockedException;
import com.quaredex.imanager.repository.PrivilegedMeta;

import java.io.Serializable;
import java.sql.Timestamp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;

/**
 * Adds lock owner, version and audit stamping to meta writes for PrivilegedMeta entities.
 */
public class PrivilegedMetaService<PK extends Serializable, T extends PrivilegedMeta> extends MetaService<PK, T> {
	
	@Autowired
	protected HttpSession httpSession; // HTTP 세션 관리 위함
	
	/***********************************************************************************
	* 함수명	: insert
	* 기능 		: 오버라이팅
	***********************************************************************************/
	@Override
	@Transactional("metaTransaction")//메타 트랜잭션으로 처리
	public void insert(T entity) throws Exception {
		// Migration clears the lock and keeps version, updater and timestamp as supplied.
		if (httpSession.isMigration()) {
			entity.setLockUserId(null);//마이그레이션 세션의 경우
		} else {
			// The creator holds the lock on the new entity at once, at version 0.
			entity.setLockUserId(SecurityContextHolder.getContext().getAuthentication().getName());//일반적인 동작 방식
			entity.setUpdateVersion(0);
			entity.setUpdateUserId(SecurityContextHolder.getContext().getAuthentication().getName());
			entity.setUpdateTimestamp(new Timestamp(System.currentTimeMillis()));
		}
		super.insert(entity);//상위 클래스의 인서트 부분 호출하여 설정 저장
	}
	
	/***********************************************************************************
	* 함수명	: update
	* 기능 		: 오버라이팅
	***********************************************************************************/
	@Override//상위 오버라잉딩으로 처리.
	@Transactional("metaTransaction")
	public Runnable update(T entity, T source) throws Exception {
		if (httpSession.isMigration()) {
			entity.setLockUserId(null);//잠금 해제하고 null 설정
		} else {
			// Lock owner comes from the stored copy, so a plain update never changes who holds the
			// lock.
			entity.setLockUserId(source.getLockUserId());
			// Version is stored plus one, e.g. source 3 gives 4.
			entity.setUpdateVersion(source.getUpdateVersion() + 1);
			entity.setUpdateUserId(SecurityContextHolder.getContext().getAuthentication().getName());
			entity.setUpdateTimestamp(new Timestamp(System.currentTimeMillis()));
		}
		super.update(entity, source);//기본 일처리 과정 상위 클래스로 이관
		return null;
	}
	
	/***********************************************************************************
	* 함수명	: lock
	* 기능 		: 잠금처리. 업무 권한이 있는 경우에만 가능
	***********************************************************************************/
	@Transactional("metaTransaction")
	public T lock(T entity, Model model) throws Exception {
		PK key = getKey(entity);//엔터티의 키 조회
		// Reads the stored row with the lock inside this transaction, so the check and the set
		// below cannot interleave with another caller.
		T metaValue = repository.getWithLock(key);//잠금과 함께 조회
		// Any existing lock, even the caller's own, is refused before privileges are checked.
		if (null != metaValue.getLockUserId()) { //메타 밸류에 lock된 아이디가 존재한다면 예외처리로 진행.(잠금에 앞서 예외처리)
			throw new ResourceLockedException(metaValue.getLockUserId());
		}
		// The entity's privilegeId must be among the session's business privileges.
		if (!httpSession.getBusinessPrivileges().contains(metaValue.getPrivilegeId())) {//아이디 값이 등록된 권한에 포함되어 있는지 확인하고
			throw new NoPrivilegeException(metaValue.getPrivilegeId());//그렇지 않다면 예외처리로 진행.
		}
		metaValue.setLockUserId(SecurityContextHolder.getContext().getAuthentication().getName());//메타 밸류의 값을 잠금처리로 세팅.
		// metaValue is written with the caller's entity as source, keeping the stored version and
		// audit fields.
		repository.update(metaValue, entity);//기본 엔터티와 업데이트 진행
		return metaValue;
	}
	
	/***********************************************************************************
	* 함수명	: unlock
	* 기능 		: 잠금해제. 잠금한 본인 또는 해당 권한의 관리자(ADM_)만 가능
	***********************************************************************************/
	@Transactional("metaTransaction")
	public T unlock(T entity, Model model) throws Exception {
		PK key = getKey(entity);
		T metaValue = repository.getWithLock(key);
		String lockUserId = metaValue.getLockUserId();//널값이 아닐때만 진행
		// An already unlocked entity is returned as read, with no write.
		if (null != lockUserId) {
			// Only the lock holder or a holder of authority "ADM_" plus privilegeId, e.g. ADM_X
			// for id X, may unlock.
			if (!lockUserId.equals(SecurityContextHolder.getContext().getAuthentication().getName())//잠금 아이디가 로그인 유저와 같지 않으며
					&& !SecurityContextHolder.getContext().getAuthentication().getAuthorities().contains(new SimpleGrantedAuthority("ADM_" + metaValue.getPrivilegeId()))) {
				throw new ResourceLockedException(lockUserId);//예외처리를 진행 한다.
			}//로그인 유저와 락 아이디가 같지 않을 경우를 위한 처리
			metaValue.setLockUserId(null);//일단 기존의 값 잠금 해제
			repository.update(metaValue, entity);//잠금 해제 내용 반영
		}
		return metaValue;
	}
}
