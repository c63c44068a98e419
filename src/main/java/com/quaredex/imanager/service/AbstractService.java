package com.quaredex.imanager.service;

import com.quaredex.imanager.repository.BaseRepository;
import com.quaredex.imanager.repository.Pagination;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;

/**
 * Read and query calls delegate straight to the repository; write methods are abstract so each
 * subclass picks its own transaction.
 */
public abstract class AbstractService<PK extends Serializable, T extends Serializable> {

	/**로거**/
	protected final Log logger = LogFactory.getLog(getClass());

	/**리포지토리**/
	protected BaseRepository<PK, T> repository;

	/***********************************************************************************
	* 함수명	: setRepository
	* 기능 		: 리포지토리 세팅
	***********************************************************************************/
	public void setRepository(BaseRepository<PK, T> repository) {
		// Must run before any other method, since every delegate dereferences repository without a
		// check.
		this.repository = repository;
	}
	
	/***********************************************************************************
	* 함수명	: formalize
	* 기능 		: 리포지토리를 통해 엔터티 formalize 처리
	***********************************************************************************/
	public void formalize(T entity) throws Exception {
		repository.formalize(entity);
	}
	
	/***********************************************************************************
	* 함수명	: unformalize
	* 기능 		: 바인딩 결과와 모델 없이 unformalize 호출
	***********************************************************************************/
	public void unformalize(T entity) throws Exception {
		// Both bindingResult and model are passed as null, so the repository must accept a null
		// bindingResult.
		unformalize(entity, null, null);
	}
	
	/***********************************************************************************
	* 함수명	: unformalize
	* 기능 		: 레포지토리로 엔터티와 바인딩 결과 전달 (모델은 사용하지 않음)
	***********************************************************************************/
	public void unformalize(T entity, BindingResult bindingResult, Model model) throws Exception {//바인딩 결과와 모델 객체
		// model is ignored; only entity and bindingResult reach the repository.
		repository.unformalize(entity, bindingResult);//바인딩의 결과를 전달하기 위한 레포지토리 소환
	}
	
	/***********************************************************************************
	* 함수명	: getKey
	* 기능 		: 엔터티의 피엘키 알아냄
	***********************************************************************************/
	public PK getKey(T entity) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Reflection failures from reading the key pass through unchanged to the caller.
		return repository.getKey(entity);
	}
	
	/***********************************************************************************
	* 함수명	: getPagination
	* 기능 		: 페이징의 별도 처리
	***********************************************************************************/
	public Pagination<T> getPagination(int pageNo, int pageSize, PK id, T entity) throws Exception {
		// pageNo and pageSize are forwarded unchecked; any range rule is the repository's.
		return repository.getPagination(pageNo, pageSize, id, entity);//페이지 번호,페이지 사이즈,id,entity전달하기 위한 소환
	}
	
	/***********************************************************************************
	* 함수명	: list
	* 기능 		: 엔터티 목록 조회
	***********************************************************************************/
	public List<T> list(T entity) throws Exception {//엔터티 리스트 소환
		// No transaction is declared here; the call runs in whatever the caller provides.
		return repository.list(entity);
	}
	
	/***********************************************************************************
	* 함수명	: get
	* 기능 		: 엔터티 조회
	***********************************************************************************/
	public T get(PK id) {//t엔터티 얻어옴.피엘키를 통해
		return repository.get(id);
	}
	
	/***********************************************************************************
	* 함수명	: getWithLock
	* 기능 		: Lock처리가 된 값을 얻어옴.피엘키를 통해
	***********************************************************************************/
	public abstract T getWithLock(PK id) throws Exception;//추상정의만 존재. 구현은 상속받은 자식객체에서 진행

	/***********************************************************************************
	* 함수명	: evict
	* 기능 		: 리포지토리를 통해 엔터티 evict 처리
	***********************************************************************************/
	public void evict(T entity) {
		// Delegates with no transaction or null check of its own.
		repository.evict(entity);
	}
	
	/***********************************************************************************
	* 함수명	: insert
	* 기능 		: 상속받은 객체에서 구현 예정.
	***********************************************************************************/
	public abstract void insert(T entity) throws Exception;

	/***********************************************************************************
	* 함수명	: afterInserted
	* 기능 		: 일단은 비어있음함수.
	***********************************************************************************/
	public void afterInserted(Serializable entity, Model model) throws Exception {//Serializable 형태의 값을 처리하기 위한 함수
	}
	
	/***********************************************************************************
	* 함수명	: update
	* 기능 		: 상속받은 객체에서 구현 예정.
	***********************************************************************************/
	public abstract Runnable update(T entity, T source) throws Exception; //엔터티 정보와 소스를 기준으로 진행
	
	/***********************************************************************************
	* 함수명	: afterUpdated
	* 기능 		: 일단은 비어있는 함수.
	***********************************************************************************/
	public void afterUpdated(Serializable entity, Serializable source, Model model) throws Exception {
	}
	
	/***********************************************************************************
	* 함수명	: delete
	* 기능 		: 삭제처리
	***********************************************************************************/
	public abstract Runnable delete(T entity) throws Exception; //삭제에는 소스 불필요
	
	/***********************************************************************************
	* 함수명	: afterDeleted
	* 기능 		: 일단은 빈 함수
	***********************************************************************************/
	public void afterDeleted(T entity, Model model) throws Exception {
	}

	/***********************************************************************************
	* 함수명	: listGroup,getGroup,updateGroup,isExists,getRowCount
	* 기능 		: 그룹 조회/수정, 존재 여부 및 건수 조회
	***********************************************************************************/
	public List<String> listGroup(T entity) throws Exception {
		return repository.listGroup(entity);
	}
	
	public List<T> getGroup(T entity) throws Exception {
		return repository.getGroup(entity);
	}
	
	/**
	 * Abstract like insert, update and delete, so group writes also run in the subclass's chosen
	 * transaction.
	 */
	public abstract void updateGroup(T entity, T source) throws Exception;
	
	public boolean isExists(PK id) {
		// Unlike get, declares no checked exceptions, so repository failures surface unchecked.
		return repository.isExists(id);
	}
	
	public int getRowCount(T entity) {
		return repository.getRowCount(entity);
	}
}
