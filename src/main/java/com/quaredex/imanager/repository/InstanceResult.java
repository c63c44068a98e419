/*
 * Serializable outcome for one instance: its id, whether the call succeeded and the response text.
 * success stays false until it is set.
 */
package com.quaredex.imanager.repository;

import java.io.Serializable;

public class InstanceResult implements Serializable {
	private static final long serialVersionUID = 3427160522964712398L;
	private String instanceId;
	private boolean success;
	private String response;

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
