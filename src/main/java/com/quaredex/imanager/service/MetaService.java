package com.quaredex.imanager.service;

import com.quaredex.imanager.repository.BaseRepository;
import com.quaredex.imanager.repository.InstanceResult;
import com.quaredex.imanager.repository.MetaRepository;
import com.quaredex.imanager.repository.meta.MetaHistory;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs every write and locked read in "metaTransaction".
 */
public class MetaService<PK extends Serializable, T extends Serializable> extends AbstractService<PK, T> {
	
	@Autowired
	@Qualifier("metaTransactionTemplate")//메타 트랜잭션 템플릿 자동적으로 주입.
	protected TransactionTemplate transactionTemplate;
	
	/***********************************************************************************
	* 함수명	: setRepository
	* 기능 		: 메타 서비스에 리포지토리 셋팅. 
	***********************************************************************************/
	@Override
	public void setRepository(BaseRepository<PK, T> repository) {
		super.setRepository(repository);
		// Precondition: every repository set here must be a MetaRepository, or the cast throws
		// ClassCastException. History-saving repositories get this service back so they can reach
		// it during writes.
		if (((MetaRepository<PK, T>) repository).isSaveHistory()) { //리포지토리가 이력 저장 객체인지 검사하고, 맞다면 해당 레포지토리에 메타서비스를 설정
			((MetaRepository<PK, T>) repository).setMetaService(this); //메타 서버스를 다시 메타 리포지토리에 돌려줌
		}
	}

	/***********************************************************************************
	* 함수명	: getWithLock
	* 기능 		: 하나의 엔터티를 잠금과 함께 얻어옴
	***********************************************************************************/
	@Override
	@Transactional("metaTransaction")
	public T getWithLock(PK id) throws Exception {
		// The locked read runs inside metaTransaction, so it ends with that transaction.
		return repository.getWithLock(id);
	}
	
	/***********************************************************************************
	* 함수명	: insert
	* 기능 		: 해당 리포지토리에 엔터티 삽입
	***********************************************************************************/
	@Override
	@Transactional("metaTransaction")
	public void insert(T entity) throws Exception {
		repository.insert(entity);
	}
	
	/***********************************************************************************
	* 함수명	: update
	* 기능 		: 오버라이팅 처리.
	***********************************************************************************/
	@Override
	@Transactional("metaTransaction")
	public Runnable update(T entity, T source) throws Exception {
		repository.update(entity, source);
		return null; //runnable 처리를 위한 값이나 현재는 그 값이 존재하지 않기에 null 반환
	}
	
	/***********************************************************************************
	* 함수명	: delete
	* 기능 		:  오버라이팅 처리.
	***********************************************************************************/
	@Override
	@Transactional("metaTransaction")
	public Runnable delete(T entity) throws Exception {
		repository.delete(entity);
		return null;
	}
	
	/***********************************************************************************
	* 함수명	: updateGroup
	* 기능 		: 업데이트 그룹처리
	***********************************************************************************/
	@Override
	@Transactional("metaTransaction")
	public void updateGroup(T entity, T source) throws Exception {
		// Group writes share the same metaTransaction as single writes.
		repository.updateGroup(entity, source);
	}
	
	/***********************************************************************************
	* 함수명	: control
	* 기능 		: 지원하지 않음
	***********************************************************************************/
	public Collection<InstanceResult> control(String command, String cluster, T entity) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	/***********************************************************************************
	* 함수명	: getNextHistory
	* 기능 		: 이력 가져오기
	***********************************************************************************/
	public List<MetaHistory> getNextHistory(MetaHistory metaHistory) throws Exception { //메소드는 매개변수로 전달된 metaHistory 객체를 사용해 다음 히스토리를 조회
		// Needs a MetaRepository, as in setRepository.
		return ((MetaRepository<PK, T>) repository).getNextHistory(metaHistory);//repository : 현재 서비스가 사용하는 리포지토리 객체
	}
	
	/***********************************************************************************
	* 함수명	: mergeInstanceResult
	* 기능 		: 인스턴스 값 결과 머지
	***********************************************************************************/
	public static void mergeInstanceResult(List<InstanceResult> mainResult, List<List<InstanceResult>> subResults) {
		// Folds failures from sub results into the main results by instanceId and leaves successes
		// untouched. E.g. main A ok "ok", sub failures "e1" then "e2": A ends failed with
		// "oke1\ne2".
		Map<String, InstanceResult> resultMap = new HashMap<>();
		for (InstanceResult instanceResult : mainResult) {
			// With duplicate ids the last entry in mainResult is the one merged into.
			resultMap.put(instanceResult.getInstanceId(), instanceResult);// 인스턴스 아이디,결과 값
		}//메인 결과를 맵에 저장
		for (List<InstanceResult> resultList : subResults) {// 하나의 resultList를 순회
			for (InstanceResult instanceResult : resultList) {//목록 안에 있는 모든 InstanceResult 객체를 순회
				// Successful sub results never change anything.
				if (instanceResult.isSuccess()) continue;
				// Every failed sub result's instanceId must appear in mainResult, or merged is
				// null and this throws.
				InstanceResult merged = resultMap.get(instanceResult.getInstanceId());
				// A newline goes in only when the entry already failed, so the first failure is
				// appended with no separator.
				if (!merged.isSuccess()) merged.setResponse(merged.getResponse() + "\n");
				// Always false here, since successes were skipped above.
				merged.setSuccess(instanceResult.isSuccess());
				merged.setResponse(merged.getResponse() + instanceResult.getResponse());
			}
		}
		
		// For unique ids this rewrites an entry with its own values; it only changes entries whose
		// id repeats in mainResult.
		for (InstanceResult instanceResult : mainResult) {
			InstanceResult merged = resultMap.get(instanceResult.getInstanceId());
			instanceResult.setSuccess(merged.isSuccess());
			instanceResult.setResponse(merged.getResponse());
		}//메인 결과 안의 각 인스턴스 객체를 머지된 값으로 갱신
	}
}
