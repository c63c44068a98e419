/*
 * Turns the write operations that LogService rejects into plain repository calls, each run in the
 * transaction manager named logTransaction. The other LogService methods are inherited unchanged,
 * so getWithLock and control still throw UnsupportedOperationException.
 */
package com.quaredex.imanager.service;

import java.io.Serializable;

import org.springframework.transaction.annotation.Transactional;

public class LogSaveService<PK extends Serializable, T extends Serializable> extends LogService<PK, T> {

	/***********************************************************************************
	* 함수명	: insert
	* 기능 		: 로그 트랜잭션에서 리포지토리에 삽입
	***********************************************************************************/
	@Override
	@Transactional("logTransaction")
	public void insert(T entity) throws Exception {
		// An unchecked exception thrown here rolls back the logTransaction transaction; under
		// Spring's default rules a checked one does not.
		repository.insert(entity);
	}
	
	/***********************************************************************************
	* 함수명	: update
	* 기능 		: 로그 트랜잭션에서 리포지토리 수정
	***********************************************************************************/
	@Override
	@Transactional("logTransaction")
	public Runnable update(T entity, T source) throws Exception {
		repository.update(entity, source);
		// No follow-up action is produced, so callers must handle a null Runnable; delete returns
		// null the same way.
		return null;
	}
	
	/***********************************************************************************
	* 함수명	: delete
	* 기능 		: 로그 트랜잭션에서 리포지토리 삭제
	***********************************************************************************/
	@Override
	@Transactional("logTransaction")
	public Runnable delete(T entity) throws Exception {
		repository.delete(entity);
		return null;
	}
	
	/***********************************************************************************
	* 함수명	: updateGroup
	* 기능 		: 로그 트랜잭션에서 그룹 수정
	***********************************************************************************/
	@Override
	@Transactional("logTransaction")
	public void updateGroup(T entity, T source) throws Exception {
		repository.updateGroup(entity, source);
	}
}
