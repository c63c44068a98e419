/*
 * Loads users with their effective privileges, stamps the acting user and time on every insert and
 * update, and delegates password work to IUserPasswordBean. get lists the user's direct privileges
 * and roles as entries marked as members. getWithPrivilege expands each role into its privileges
 * and, when the administrator privilege is held, replaces every known privilege with an admin
 * entry. changePassword checks the current password, validates the new one, then stores it
 * encrypted with an expiry taken from the imanager.password.expire system property.
 */
package com.quaredex.imanager.common.user;

import com.quaredex.imanager.common.privilege.PrivilegeRepository;
import com.quaredex.imanager.common.role.RoleRepository;
import com.quaredex.imanager.message.MessageGenerator;
import com.quaredex.imanager.repository.meta.Privilege;
import com.quaredex.imanager.repository.meta.Role;
import com.quaredex.imanager.repository.meta.RolePrivilege;
import com.quaredex.imanager.repository.meta.TotalUserPrivilege;
import com.quaredex.imanager.repository.meta.User;
import com.quaredex.imanager.repository.meta.UserPrivilege;
import com.quaredex.imanager.repository.meta.UserRole;
import com.quaredex.imanager.service.MetaService;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserService extends MetaService<String, User> {

	/**
	 * Used as a probe for TreeSet.contains, which compares with TotalUserPrivilege's compareTo, so
	 * it finds a held entry only if that comparison treats the two as equal.
	 */
	private static Privilege administratorPrivilege;

	static {
		administratorPrivilege = new Privilege();
		administratorPrivilege.setPrivilegeId(Privilege.ADMINISTRATOR);
		administratorPrivilege.setPrivilegeType(Privilege.TYPE_SYSTEM);
	}

	@Autowired
	protected PrivilegeRepository privilegeRepository;

	@Autowired
	protected RoleRepository roleRepository;

	@Autowired
	protected IUserPasswordBean userPasswordBean;

	@Autowired
	public void setUserRepository(UserRepository userRepository) {

		setRepository(userRepository);
	}

	@Override
	public User get(String id) {

		User user = super.get(id);
		if (null != user) {
			// TreeSet.add ignores an entry that compares equal to one already present, so on a
			// clash the first entry added is kept.
			TreeSet<TotalUserPrivilege> totalUserPrivileges = new TreeSet<>();

			for (UserPrivilege userPrivilege : user.getUserPrivileges()) {
				TotalUserPrivilege totalUserPrivilege = new TotalUserPrivilege(
						privilegeRepository.get(userPrivilege.getPk().getPrivilegeId()));
				totalUserPrivilege.setMember(true);
				// Only an uppercase 'Y' marks admin; any other value gives false.
				totalUserPrivilege.setAdmin('Y' == userPrivilege.getAdminYn());
				totalUserPrivileges.add(totalUserPrivilege);
			}

			for (UserRole userRole : user.getUserRoles()) {
				TotalUserPrivilege totalUserPrivilege = new TotalUserPrivilege(
						roleRepository.get(userRole.getPk().getRoleId()));
				totalUserPrivilege.setMember(true);
				totalUserPrivilege.setAdmin('Y' == userRole.getAdminYn());
				totalUserPrivileges.add(totalUserPrivilege);
			}

			user.setTotalUserPrivileges(totalUserPrivileges);
		}

		return user;
	}

	@Override
	@Transactional("metaTransaction")
	public void insert(User entity) throws Exception {

		// Needs an authentication in the security context, or this chain throws before anything is
		// saved.
		entity.setUpdateUserId(SecurityContextHolder.getContext().getAuthentication().getName());
		entity.setUpdateTimestamp(new Timestamp(System.currentTimeMillis()));

		super.insert(entity);
	}

	@Override
	@Transactional("metaTransaction")
	public Runnable update(User entity, User source) throws Exception {

		entity.setUpdateUserId(SecurityContextHolder.getContext().getAuthentication().getName());
		entity.setUpdateTimestamp(new Timestamp(System.currentTimeMillis()));

		return super.update(entity, source);
	}

	public User getWithPrivilege(String id) {

		User user = super.get(id);
		if (null != user) {
			TreeSet<TotalUserPrivilege> totalUserPrivileges = new TreeSet<>();

			for (UserPrivilege userPrivilege : user.getUserPrivileges()) {
				TotalUserPrivilege totalUserPrivilege = new TotalUserPrivilege(
						privilegeRepository.get(userPrivilege.getPk().getPrivilegeId()));
				// Unlike get, no member flag is set here.
				totalUserPrivilege.setAdmin('Y' == userPrivilege.getAdminYn());
				totalUserPrivileges.add(totalUserPrivilege);
			}

			// Checked on direct grants first, so role privileges inherit admin only when the
			// administrator privilege was granted directly.
			boolean admin = totalUserPrivileges.contains(new TotalUserPrivilege(administratorPrivilege));

			for (UserRole userRole : user.getUserRoles()) {
				Role role = roleRepository.get(userRole.getPk().getRoleId());

				for (RolePrivilege rolePrivilege : role.getRolePrivileges()) {
					TotalUserPrivilege totalUserPrivilege = new TotalUserPrivilege(
							privilegeRepository.get(rolePrivilege.getPk().getPrivilegeId()));
					totalUserPrivilege.setAdmin(admin);
					totalUserPrivileges.add(totalUserPrivilege);
				}
			}

			// A role carrying the administrator privilege also makes the user admin, though its
			// entries were already added with admin false.
			if (!admin) {
				admin = totalUserPrivileges.contains(new TotalUserPrivilege(administratorPrivilege));
			}
			if (admin) {
				for (Privilege privilege : privilegeRepository.getAllPrivileges()) {
					TotalUserPrivilege totalUserPrivilege = new TotalUserPrivilege(privilege);
					totalUserPrivilege.setAdmin(true);
					// Because add keeps an existing equal entry, removing first swaps each held
					// entry for an admin one. Privileges the user lacked are added as well, so an
					// admin ends up with every privilege the repository returns.
					totalUserPrivileges.remove(totalUserPrivilege);
					totalUserPrivileges.add(totalUserPrivilege);
				}
			}

			user.setTotalUserPrivileges(totalUserPrivileges);
		}

		return user;
	}

	@Transactional("metaTransaction")
	public void updateLoginAttempts(String userId) {

		((UserRepository) repository).updateLoginAttempts(userId);
	}

	@Transactional("metaTransaction")
	public void updatePassword(String userId, String password) {

		((UserRepository) repository).updatePassword(userId, password);
	}

	@Transactional("metaTransaction")
	public void updateLogin(String userId, String remoteAddress) {

		((UserRepository) repository).updateLogin(userId, remoteAddress);
	}

	@Transactional("metaTransaction")
	public void changePassword(User user, String passwordNew) throws Exception {

		// The submitted password on user is compared against the persisted encrypted value, not
		// against anything carried on user.
		User storedUser = get(user.getUserId());
		if (!userPasswordBean.matches(user.getUserId(), user.getPassword(), storedUser.getPassword())) {
			throw new BadCredentialsException(
					MessageGenerator.getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials",
							"Bad credentials"));
		}
		// The stored user is passed so that its old password feeds the reuse check; both failures
		// raise the same bad-credentials message.
		if (!isValidPassword(storedUser, passwordNew)) {
			throw new BadCredentialsException(
					MessageGenerator.getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials",
							"Bad credentials"));
		}

		((UserRepository) repository).updatePassword(user.getUserId(), encrypt(user.getUserId(), passwordNew),
				getPasswordExpiration());
	}

	public String getRawPassword(String rawPassword) {

		return userPasswordBean.getRawPassword(rawPassword);
	}

	public boolean isEncrypted(String password) {

		return userPasswordBean.isCrypted(password);
	}

	public String encrypt(String userId, String password) {

		return userPasswordBean.encrypt(userId, password);
	}

	public boolean matches(String userId, String rawPassword, String password) {

		return userPasswordBean.matches(userId, rawPassword, password);
	}

	protected boolean isValidPassword(User user, String password) {

		return userPasswordBean.isValidPassword(user, password);
	}

	protected Timestamp getPasswordExpiration() {

		// The value is an amount followed by y, m or d; the default "3m" gives now plus three
		// months. matches() needs the whole string, so "3M" or "90 d" yields null and the password
		// is stored with a null expiry.
		Pattern pattern = Pattern.compile("(\\d+)(y|m|d)");
		Matcher matcher = pattern.matcher(System.getProperty("imanager.password.expire", "3m"));
		if (matcher.matches()) {
			ZonedDateTime zonedDateTime = ZonedDateTime.now();
			// An amount beyond int range, such as "9999999999d", makes parseInt throw
			// NumberFormatException.
			int amount = Integer.parseInt(matcher.group(1));

			// The pattern admits only y, m or d, so one case always applies.
			switch (matcher.group(2).charAt(0)) {
			case 'y':
				zonedDateTime = zonedDateTime.plusYears(amount);
				break;
			case 'm':
				zonedDateTime = zonedDateTime.plusMonths(amount);
				break;
			case 'd':
				zonedDateTime = zonedDateTime.plusDays(amount);
				break;
			}

			return Timestamp.from(zonedDateTime.toInstant());
		}

		return null;
	}
}
