/*
 * Hibernate entity for table IMG_USER, holding login identity, contact data, account state and
 * login tracking, with its direct privileges and roles loaded eagerly. The named queries change
 * login and password columns in bulk, and the constants are the names to look them up, for example
 * with GenericHibernateDao.updateByNamedQueryAndNamedParam. Transient fields carry derived data
 * for the current answer: the combined privileges read by LoginAuthenticationProvider and
 * LoginController, and the CSRF header and token set by LoginController.
 */
package com.quaredex.imanager.repository.meta;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.quaredex.imanager.repository.FieldRestriction;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

@Entity
@Table(name = "IMG_USER")
@Proxy(lazy = false)
@NamedQueries({
	// Each query takes :userId. UPDATE_LOGIN_ATTEMPTS adds one, and UPDATE_LOGIN resets the count
	// to 0 and stamps the database's current time. Bulk updates bypass the session, so User
	// instances already loaded keep their old values.
	@NamedQuery(name = User.UPDATE_LOGIN_ATTEMPTS,
			query = "UPDATE User SET loginAttempts = loginAttempts + 1 WHERE userId = :userId"),
	@NamedQuery(name = User.UPDATE_PASSWORD_1,
			query = "UPDATE User SET password = :password WHERE userId = :userId"),
	@NamedQuery(name = User.UPDATE_PASSWORD_2,
			query = "UPDATE User SET password = :password, passwordExpiration = :passwordExpiration WHERE userId = :userId"),
	@NamedQuery(name = User.UPDATE_LOGIN,
			query = "UPDATE User SET loginIp = :loginIp, loginTimestamp = CURRENT_TIMESTAMP, loginAttempts = 0 WHERE userId = :userId")
})
public class User implements Serializable {

	private static final long serialVersionUID = -5310422453396548071L;

	// These names must match the names declared in NamedQueries above.
	public static final String UPDATE_LOGIN_ATTEMPTS = "User.Update.LoginAttempts";

	public static final String UPDATE_PASSWORD_1 = "User.Update.Password.1";

	public static final String UPDATE_PASSWORD_2 = "User.Update.Password.2";

	public static final String UPDATE_LOGIN = "User.Update.Login";


	@Id
	@Column(name = "USER_ID")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'k')
	private String userId;

	@Column(name = "USER_NAME")
	@FieldRestriction(unformalize = 'B', nullable = false, where = 'I')
	private String userName;

	// The stored form, checked by UserService.matches. LoginController sets it to null before it
	// answers a user.
	@Column(name = "PASSWORD")
	private String password;

	@Column(name = "EMAIL")
	@FieldRestriction(unformalize = 'B', where = 'I')
	private String email;

	@Column(name = "TELEPHONE")
	@FieldRestriction(unformalize = 'B')
	private String telephone;

	@Column(name = "MOBILEPHONE")
	@FieldRestriction(unformalize = 'B')
	private String mobilephone;

	// 'Y' disables the account at login; any other value, including the default 'N', keeps it
	// enabled.
	@Column(name = "USER_DISABLE_YN")
	private char userDisableYn = 'N';

	// null means never. An instant not later than now makes the account expired at login.
	@Column(name = "USER_EXPIRATION")
	private Timestamp userExpiration;

	// null means never. Once this time has passed, login fails with CredentialsExpiredException,
	// but only after the password has matched.
	@Column(name = "PASSWORD_EXPIRATION")
	private Timestamp passwordExpiration;

	@Column(name = "LOGIN_IP")
	private String loginIp;

	// UPDATE_LOGIN_ATTEMPTS raises it by one, and UPDATE_LOGIN sets it back to 0.
	@Column(name = "LOGIN_ATTEMPTS")
	private int loginAttempts;

	@Column(name = "LOGIN_TIMESTAMP")
	private Timestamp loginTimestamp;

	@Column(name = "UPDATE_USER_ID")
	private String updateUserId;

	@Column(name = "UPDATE_TIMESTAMP")
	private Timestamp updateTimestamp;

	// Each eager list is fetched with its own select rather than a join, since Hibernate cannot
	// join-fetch two eager lists at once. Cascade ALL saves and deletes them with the user, and
	// their JSON leaves out user.
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JsonIgnoreProperties("user")
	private List<UserPrivilege> userPrivileges;

	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JsonIgnoreProperties("user")
	private List<UserRole> userRoles;

	// Not stored. It is kept sorted and free of duplicates by TotalUserPrivilege's ordering, and
	// starts empty rather than null.
	@Transient
	private SortedSet<TotalUserPrivilege> totalUserPrivileges = new TreeSet<>();

	// Not stored. It is filled from the request's CSRF token so a client can send the token back.
	@Transient
	private String csrfHeader;

	@Transient
	private String csrfToken;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getMobilephone() {
		return mobilephone;
	}

	public void setMobilephone(String mobilephone) {
		this.mobilephone = mobilephone;
	}

	public char getUserDisableYn() {
		return userDisableYn;
	}

	public void setUserDisableYn(char userDisableYn) {
		this.userDisableYn = userDisableYn;
	}

	public Timestamp getUserExpiration() {
		return userExpiration;
	}

	public void setUserExpiration(Timestamp userExpiration) {
		this.userExpiration = userExpiration;
	}

	public Timestamp getPasswordExpiration() {
		return passwordExpiration;
	}

	public void setPasswordExpiration(Timestamp passwordExpiration) {
		this.passwordExpiration = passwordExpiration;
	}

	public String getLoginIp() {
		return loginIp;
	}

	public void setLoginIp(String loginIp) {
		this.loginIp = loginIp;
	}

	public int getLoginAttempts() {
		return loginAttempts;
	}

	public void setLoginAttempts(int loginAttempts) {
		this.loginAttempts = loginAttempts;
	}

	public Timestamp getLoginTimestamp() {
		return loginTimestamp;
	}

	public void setLoginTimestamp(Timestamp loginTimestamp) {
		this.loginTimestamp = loginTimestamp;
	}

	public String getUpdateUserId() {
		return updateUserId;
	}

	public void setUpdateUserId(String updateUserId) {
		this.updateUserId = updateUserId;
	}

	public Timestamp getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(Timestamp updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public List<UserPrivilege> getUserPrivileges() {
		return userPrivileges;
	}

	public void setUserPrivileges(List<UserPrivilege> userPrivileges) {
		this.userPrivileges = userPrivileges;
	}

	public List<UserRole> getUserRoles() {
		return userRoles;
	}

	public void setUserRoles(List<UserRole> userRoles) {
		this.userRoles = userRoles;
	}

	public SortedSet<TotalUserPrivilege> getTotalUserPrivileges() {
		return totalUserPrivileges;
	}

	public void setTotalUserPrivileges(SortedSet<TotalUserPrivilege> totalUserPrivileges) {
		this.totalUserPrivileges = totalUserPrivileges;
	}

	public String getCsrfHeader() {
		return csrfHeader;
	}

	public void setCsrfHeader(String csrfHeader) {
		this.csrfHeader = csrfHeader;
	}

	public String getCsrfToken() {
		return csrfToken;
	}

	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}
}
