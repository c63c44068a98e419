/*
 * Contract for metadata guarded by a privilege, with a private flag, a lock owner, an update
 * version and setters for the update stamp.
 */
package com.quaredex.imanager.repository;

import java.io.Serializable;
import java.sql.Timestamp;

public interface PrivilegedMeta extends Serializable {
	String getPrivilegeId();

	char getPrivateYn();

	String getLockUserId();

	void setLockUserId(String lockUserId);

	int getUpdateVersion();

	void setUpdateVersion(int updateVersion);

	void setUpdateUserId(String updateUserId);

	void setUpdateTimestamp(Timestamp updateTimestamp);
}
