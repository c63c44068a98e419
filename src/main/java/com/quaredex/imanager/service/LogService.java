/*
 * Read-only service base for log entities: get, list, getPagination and the other reads inherited
 * from AbstractService pass straight to the repository, while getWithLock, insert, update, delete,
 * updateGroup and control all throw UnsupportedOperationException. Writes become available only in
 * a subclass such as LogSaveService, which overrides them. The logTransactionTemplate bean is
 * injected for subclasses; no method here uses it.
 */
package com.quaredex.imanager.service;

import com.quaredex.imanager.repository.BaseRepository;
import com.quaredex.imanager.repository.InstanceResult;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.support.TransactionTemplate;

public class LogService<PK extends Serializable, T extends Serializable> extends AbstractService<PK, T> {
	
	/** 로그 트랜잭션 템플릿 **/
	@Autowired
	@Qualifier("logTransactionTemplate")
	protected TransactionTemplate transactionTemplate;
	
	/***********************************************************************************
	* 함수명	: setRepository
	* 기능 		: 상위 오버라이딩
	***********************************************************************************/
	@Override
	public void setRepository(BaseRepository<PK, T> repository) {
		// Only delegates to the parent; unlike MetaService, it does not check for history saving
		// or hand itself to the repository.
		super.setRepository(repository);
	}
	
	/***********************************************************************************
	* 함수명	: getWithLock
	* 기능 		: 상위 오버라이딩, 지원하지 않음
	***********************************************************************************/
	@Override
	public T getWithLock(PK id) throws Exception {
		// Log rows are never locked through this service, so any caller of getWithLock gets an
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
	
	/***********************************************************************************
	* 함수명	: insert, update, delete, updateGroup
	* 기능 		: 지원하지 않음
	***********************************************************************************/
	@Override
	public void insert(T entity) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Runnable update(T entity, T source) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Runnable delete(T entity) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void updateGroup(T entity, T source) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	/***********************************************************************************
	* 함수명	: control
	* 기능 		: 지원하지 않음
	***********************************************************************************/
	public Collection<InstanceResult> control(String command, String cluster, T entity) throws Exception {
		// control is not an override of AbstractService; here it always throws as well.
		throw new UnsupportedOperationException();
	}
}
