/*
 * Spring MVC handlers under /common/user that search, open, create, update and delete User records
 * and change passwords, checking the caller's granted authorities on each request. The "user"
 * model attribute is held in the HTTP session between the edit form's GET and its PUT or POST, and
 * is released by setComplete once a save, delete, password change or clear succeeds. Search keeps
 * its criteria, page number, page size and key per window in httpSession, so later page requests
 * reuse the first request's criteria. Open builds a TotalUserPrivilege set of grantable roles and
 * privileges, marked read-only according to the caller. Save merges that set with the stored
 * record and rebuilds the UserRole and UserPrivilege lists before calling UserService.
 */
package com.quaredex.imanager.common.user;

import com.quaredex.imanager.common.CommonMessage;
import com.quaredex.imanager.common.privilege.PrivilegeService;
import com.quaredex.imanager.common.role.RoleService;
import com.quaredex.imanager.controller.BaseController;
import com.quaredex.imanager.controller.NoPrivilegeException;
import com.quaredex.imanager.filter.SuffixRequestFilter;
import com.quaredex.imanager.marshaller.JsonMarshaller;
import com.quaredex.imanager.message.MessageLog;
import com.quaredex.imanager.repository.BaseRepository;
import com.quaredex.imanager.repository.meta.Privilege;
import com.quaredex.imanager.repository.meta.Role;
import com.quaredex.imanager.repository.meta.TotalUserPrivilege;
import com.quaredex.imanager.repository.meta.User;
import com.quaredex.imanager.repository.meta.UserPrivilege;
import com.quaredex.imanager.repository.meta.UserPrivilegePK;
import com.quaredex.imanager.repository.meta.UserRole;
import com.quaredex.imanager.repository.meta.UserRolePK;
import com.quaredex.imanager.view.ViewMode;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.ObjectNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.SerializationUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;

@Controller
@SessionAttributes("user")
@RequestMapping(UserController.URI)
public class UserController extends BaseController {

    final public static String URI = "/common/user";
    final public static String EDIT = "/edit";
    final public static String CLEAR = "/clear";
    final public static String PASS = "/password";
    /**
     * Resolves to "/edit/popup". The same open and save handlers serve both this path and EDIT.
     */
    final public static String POPUP = EDIT + "/popup";

    /**
     * Checked with Collection.contains against the caller's authorities. SimpleGrantedAuthority
     * compares by its authority string, so a new instance matches a granted one.
     */
    final public static	SimpleGrantedAuthority editAuthority = new SimpleGrantedAuthority("ROLE_UserEditor");
    final public static SimpleGrantedAuthority viewAuthority = new SimpleGrantedAuthority("ROLE_UserViewer");
    /**
     * Third tier beside edit and view. Holders of this authority may see records but grant only
     * the roles and privileges that their own record holds with the admin flag.
     */
    final public static SimpleGrantedAuthority adminAuthority = new SimpleGrantedAuthority("ADM_");

    /**
     * Boolean.getBoolean reads a JVM system property and is true only when it is set to "true".
     * When false, the open and save logs record just the userId instead of the full JSON dump.
     */
    private static final boolean loggingUserDetail = Boolean.getBoolean("imanager.logging.userDetail");

    @Autowired
    protected UserService userService;

    @Autowired
    protected RoleService roleService;

    @Autowired
    protected PrivilegeService privilegeService;

	/**
	 * Spring calls this only when no "user" attribute is in the session yet, so a new edit flow
	 * starts from an empty User.
	 */
	@ModelAttribute("user")
	public User userModel() {
        return new User();
    }

    @RequestMapping(method=RequestMethod.GET)
    @PreAuthorize("isAuthenticated()")
    public String main(HttpServletRequest req, Model model) {
        // editAuthority is tested first, so a caller holding both edit and admin authority gets
        // Open without the extra "ADM" attribute.
        initMode(req, model);
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        Collection<? extends GrantedAuthority> autorities = auth.getAuthorities();
        if (autorities.contains(editAuthority)) {
            model.addAttribute(ViewMode.Open);
        } else if (autorities.contains(adminAuthority)) {
            model.addAttribute(ViewMode.Open);
            // A bare String added this way is stored under a name Spring derives from its type,
            // not under "ADM".
            model.addAttribute("ADM");
        } else {
            model.addAttribute(ViewMode.View);
        }
        // Strips the leading slash and returns "common/user" as the view name.
        return URI.substring(1);
    }

    /**
     * Paginated listing. Each client window, told apart by the X-IMANAGER-WINDOW header, keeps its
     * own search state in httpSession. Without the header the default "" makes all such callers
     * share one slot.
     */
    @RequestMapping(value="/search", method=RequestMethod.GET)
    @PreAuthorize("isAuthenticated()")
    public void search(
            HttpServletRequest req
            , @RequestHeader(value="X-IMANAGER-WINDOW", required=false, defaultValue="") String window
            , @RequestParam(value="_pageNo", required=false, defaultValue="0") int pageNo
            , @RequestParam(value="_pageSize", required=false, defaultValue="10") int pageSize
            , @ModelAttribute User where
            , BindingResult bindingResult
            , Model model) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        Collection<? extends GrantedAuthority> autorities = auth.getAuthorities();
        // Only view or admin authority may search. editAuthority alone ends in
        // NoPrivilegeException at the else branch, which sits outside the try and so propagates.
        if (autorities.contains(viewAuthority) || autorities.contains(adminAuthority)) {
            try {
                if (logger.isInfoEnabled())
                    MessageLog.info(logger, CommonMessage.DAO_SEARCH, CommonMessage.DAO_SEARCH_MESSAGE
                            , new Object[] {
                                httpSession.getUserId()
                                , httpSession.getRemote()
                                , User.class.getSimpleName()
                                , JsonMarshaller.dumpObject(where) });
                // A request starts a new search when pageNo is 0, when no criteria are stored, or
                // when this window last searched a different URI. Example: a first call with
                // _pageNo=0 stores page 1. A later call with _pageNo=3 on the same URI keeps the
                // stored criteria and page size and moves to page 3.
                if (0 == pageNo
                        || null == httpSession.getWhere(window)
                        || !req.getRequestURI().equals(httpSession.getRequestURI(window))) {
                    pageNo = 1;
                    // Runs before the copy below, so the criteria stored for later pages are in
                    // their processed form.
                    userService.unformalize(where);
                    httpSession.setRequestURI(window, req.getRequestURI());
                    httpSession.setKey(window, null);
                    httpSession.setPageNo(window, pageNo);
                    // A serialize and deserialize round trip makes an independent deep copy. Later
                    // binding into the request object cannot change the stored criteria; User must
                    // be Serializable for this to work.
                    httpSession.setWhere(window, (User) SerializationUtils.deserialize(SerializationUtils.serialize(where)));
                    httpSession.setPageSize(window, pageSize);
                } else if (0 < pageNo) {
                    // The key is computed from this request's bound object, while the criteria
                    // passed on stay the stored ones.
                    httpSession.setKey(window, userService.getKey(where));
                    httpSession.setPageNo(window, pageNo);
                }
                // Page size is read only from the session, so _pageSize takes effect only when a
                // new search starts.
                model.addAttribute("object", userService.getPagination(
                        httpSession.getPageNo(window)
                        , httpSession.getPageSize(window)
                        , (String) httpSession.getKey(window)
                        , (User) httpSession.getWhere(window)));
            }
            catch (Throwable throwable) {
                // Failures are shown through the "error" attribute instead of an error response.
                model.addAttribute("error", unwrapThrowable(throwable));
            }
        } else {
            throw new NoPrivilegeException();
        }
    }

    /**
     * Loads a user for the edit form and builds its TotalUserPrivilege set. It also sets each
     * entry's read-only flag according to what the caller may grant.
     */
    @RequestMapping(value = { EDIT , POPUP }, method = RequestMethod.GET)
    @PreAuthorize("isAuthenticated()")
    public void open(
            @RequestParam(required = false) String viewMode
            , @ModelAttribute User where
            , Model model) {
        // ViewMode.valueOf throws IllegalArgumentException for a name that is not a constant.
        if (!StringUtils.isBlank(viewMode))
            model.addAttribute(ViewMode.valueOf(viewMode));
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        Collection<? extends GrantedAuthority> autorities = auth.getAuthorities();
        // A blank userId means a new user. Only editAuthority may open that form, and it starts
        // with an empty entry set.
        if (StringUtils.isBlank(where.getUserId())) {
            if (autorities.contains(editAuthority)) {
                where.setTotalUserPrivileges(new TreeSet<TotalUserPrivilege>());
            } else
                throw new NoPrivilegeException();
        } else {
            // Callers may open their own record, or any record with view or admin authority.
            // editAuthority without either of those cannot open another user's record.
            if (auth.getName().equals(where.getUserId())
                || autorities.contains(viewAuthority)
                || autorities.contains(adminAuthority)) {
                // If the id is not stored, the bound object is kept with an empty set. In both
                // cases the password is cleared before the object reaches the model.
                User temp = userService.get(where.getUserId());
                if (null != temp) {
                    where = temp;
                } else {
                    where.setTotalUserPrivileges(new TreeSet<TotalUserPrivilege>());
                }
                where.setPassword(null);
                if (logger.isInfoEnabled())
                    MessageLog.info(logger, CommonMessage.DAO_OPEN, CommonMessage.DAO_OPEN_MESSAGE
                            , new Object[] {
                                httpSession.getUserId()
                                , httpSession.getRemote()
                                , User.class.getSimpleName()
                                , loggingUserDetail ? JsonMarshaller.dumpObject(where) : where.getUserId() });
            } else {
                throw new NoPrivilegeException();
            }
        }
        if (autorities.contains(editAuthority)) {
            // The Privilege.ADMINISTRATOR privilege is offered only to callers that also hold
            // BaseRepository.administratorAuthority.
            boolean isAdministrator = autorities.contains(BaseRepository.administratorAuthority);
            // Set.add leaves an existing equal element in place, so entries the user already has
            // keep their stored flags. New entries are added only for the remaining privileges and
            // roles.
            for (Privilege privilege : privilegeService.getAllPrivileges()) {
                if (isAdministrator || !Privilege.ADMINISTRATOR.equals(privilege.getPrivilegeId())) {
                    where.getTotalUserPrivileges().add(new TotalUserPrivilege(privilege));
                }
            }
            for (Role role : roleService.getAllRoles()) {
                where.getTotalUserPrivileges().add(new TotalUserPrivilege(role));
            }
        } else if (autorities.contains(adminAuthority)) {
            // Loads the caller's own record to learn which privileges and roles it holds with the
            // admin flag.
            User me = userService.get(auth.getName());
            // Ids the caller may grant. ups holds privilege ids and urs holds role ids, and the
            // two are checked separately below.
            Set<String> ups = new TreeSet<String>();
            Set<String> urs = new TreeSet<String>();
            for (UserPrivilege privilege : me.getUserPrivileges()) {
                if (privilege.isAdmin()) {
                    ups.add(privilege.getPk().getPrivilegeId());
                    where.getTotalUserPrivileges().add(new TotalUserPrivilege(privilegeService.get(privilege.getPk().getPrivilegeId())));
                }
            }
            for (UserRole role : me.getUserRoles()) {
                if (role.isAdmin()) {
                    urs.add(role.getPk().getRoleId());
                    where.getTotalUserPrivileges().add(new TotalUserPrivilege(roleService.get(role.getPk().getRoleId())));
                }
            }
            // Every entry the caller cannot grant becomes read-only, including ones the target
            // already holds. Example: the caller is admin on role R1 only, and the target has role
            // R2 and privilege P1. R1 stays editable while R2 and P1 are read-only.
            for (TotalUserPrivilege privilege : where.getTotalUserPrivileges()) {
                privilege.setReadOnly(privilege.isRole() ? !urs.contains(privilege.getPrivilegeId()) : !ups.contains(privilege.getPrivilegeId()));
            }
        } else {
            // Callers with neither edit nor admin authority get no extra entries, and everything
            // is read-only.
            for (TotalUserPrivilege privilege : where.getTotalUserPrivileges()) {
                privilege.setReadOnly(true);
            }
        }
        // Spring names an unnamed User attribute "user", so this replaces the session attribute.
        // The opened record is then what save binds onto.
        model.addAttribute(where);
        model.addAttribute("object", where);
    }

    /**
     * PUT creates a user and POST updates one. The submitted entry set is reduced to what the
     * caller may grant, and entries the caller cannot grant keep their membership with the admin
     * flag off.
     */
    @RequestMapping(value = { EDIT, POPUP }, method = {RequestMethod.PUT, RequestMethod.POST})
    @PreAuthorize("isAuthenticated()")
    public void save(
            HttpServletRequest req
            , @RequestParam(required = false) String passwordNew
            , @RequestParam(required = false) String passwordOld
            , @RequestParam(required = false) boolean myInfo
            , @ModelAttribute User where
            , BindingResult bindingResult
            , Model model
            , SessionStatus sessionStatus) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        Collection<? extends GrantedAuthority> autorities = auth.getAuthorities();
        User temp = null;
        // Creation needs editAuthority and a non-empty new password. A missing password is
        // recorded as a binding error rather than thrown.
        if ("PUT".equals(req.getMethod())) {
            if (autorities.contains(editAuthority)) {
                if (StringUtils.isEmpty(passwordNew)) {
                    bindingResult.rejectValue("password", CommonMessage.INVALID_PASSWORD, CommonMessage.INVALID_PASSWORD_MESSAGE);
                }
            } else {
                throw new NoPrivilegeException();
            }
        } else {
            // Updates are allowed with edit or admin authority, or on the caller's own record.
            // temp holds the stored copy used for the checks and merging below.
            if (autorities.contains(editAuthority) || autorities.contains(adminAuthority) || auth.getName().equals(where.getUserId())) {
                temp = userService.get(where.getUserId());
                // open nulled the password, so the stored value is put back here for the
                // old-password check and for update.
                if (null != temp)
                    where.setPassword(temp.getPassword());
            } else
                throw new NoPrivilegeException();
        }
        try {
            userService.unformalize(where, bindingResult, model);
            passwordNew = userService.getRawPassword(passwordNew);
            passwordOld = userService.getRawPassword(passwordOld);
            // && binds tighter than ||. The old password is required when myInfo is true, or when
            // a new password comes from a caller with neither edit nor admin authority. Example:
            // an admin setting another user's password with myInfo false skips the check. A
            // missing passwordOld fails whenever the check applies.
            if ((myInfo || !StringUtils.isBlank(passwordNew) && !autorities.contains(editAuthority) && !autorities.contains(adminAuthority))
                    && (null == passwordOld || !userService.matches(where.getUserId(), passwordOld, where.getPassword()))) {
                bindingResult.rejectValue("password", CommonMessage.INCORRECT_PASSWORD, CommonMessage.INCORRECT_PASSWORD_MESSAGE);
            }
            // The new password is applied only when no binding error exists and a non-blank one
            // was sent.
            if (0 == bindingResult.getErrorCount() && !StringUtils.isBlank(passwordNew)) {
                if (userService.isValidPassword(where, passwordNew)) {
                    where.setPassword(userService.encrypt(where.getUserId(), passwordNew));
                    // An existing expiration is kept, and a default is filled in only when none is
                    // set. Login attempts are reset to 0.
                    if (null == where.getPasswordExpiration())
                        where.setPasswordExpiration(userService.getPasswordExpiration());
                    where.setLoginAttempts(0);
                } else {
                    bindingResult.rejectValue("password", CommonMessage.INVALID_PASSWORD, CommonMessage.INVALID_PASSWORD_MESSAGE);
                }
            }
            if (0 == bindingResult.getErrorCount()) {
                // Stored entries are merged into the submitted set. Set.add keeps a submitted
                // entry that equals a stored one, so the form's flags win.
                if (null != temp) {
                    for (TotalUserPrivilege privilege : temp.getTotalUserPrivileges()) {
                        where.getTotalUserPrivileges().add(privilege);
                    }
                }
                // Entries the caller may write, keyed by PK. 'Y' means the caller may set the
                // admin flag. 'N' means an existing membership kept without admin, as added from
                // temp below.
                Map<UserPrivilegePK, UserPrivilege> uMap = new TreeMap<UserPrivilegePK, UserPrivilege>();
                Map<UserRolePK, UserRole> rMap = new TreeMap<UserRolePK, UserRole>();
                // Editors may write every role, and every privilege except Privilege.ADMINISTRATOR
                // unless they also hold administratorAuthority.
                if (autorities.contains(editAuthority)) {
                    boolean isAdministrator = autorities.contains(BaseRepository.administratorAuthority);
                    for (TotalUserPrivilege privilege : where.getTotalUserPrivileges()) {
                        if (privilege.isRole()) {
                            UserRole userRole = new UserRole();
                            userRole.setPk(new UserRolePK(where.getUserId(), privilege.getPrivilegeId()));
                            userRole.setAdminYn('Y');
                            rMap.put(userRole.getPk(), userRole);
                        } else if (isAdministrator || !Privilege.ADMINISTRATOR.equals(privilege.getPrivilegeId())) {
                            UserPrivilege userPrivilege = new UserPrivilege();
                            userPrivilege.setPk(new UserPrivilegePK(where.getUserId(), privilege.getPrivilegeId()));
                            userPrivilege.setAdminYn('Y');
                            uMap.put(userPrivilege.getPk(), userPrivilege);
                        }
                    }
                } else {
                    if (autorities.contains(adminAuthority)) {
                        // Admin-tier callers may write only the entries their own stored record
                        // marks as admin.
                        for (TotalUserPrivilege privilege : userService.get(auth.getName()).getTotalUserPrivileges()) {
                            if (privilege.isAdmin()) {
                                if (privilege.isRole()) {
                                    UserRole userRole = new UserRole();
                                    userRole.setPk(new UserRolePK(where.getUserId(), privilege.getPrivilegeId()));
                                    userRole.setAdminYn('Y');
                                    rMap.put(userRole.getPk(), userRole);
                                } else {
                                    UserPrivilege userPrivilege = new UserPrivilege();
                                    userPrivilege.setPk(new UserPrivilegePK(where.getUserId(), privilege.getPrivilegeId()));
                                    userPrivilege.setAdminYn('Y');
                                    uMap.put(userPrivilege.getPk(), userPrivilege);
                                }
                            }
                        }
                    }
                    // Existing entries the caller may not write are still carried over as 'N'.
                    // Without this step, saving would drop them.
                    if (null != temp) {
                        for (TotalUserPrivilege privilege : temp.getTotalUserPrivileges()) {
                            if (privilege.isRole()) {
                                UserRolePK pk = new UserRolePK(where.getUserId(), privilege.getPrivilegeId());
                                if (!rMap.containsKey(pk)) {
                                    UserRole userRole = new UserRole();
                                    userRole.setPk(pk);
                                    userRole.setAdminYn('N');
                                    rMap.put(userRole.getPk(), userRole);
                                }
                            } else {
                                UserPrivilegePK pk = new UserPrivilegePK(where.getUserId(), privilege.getPrivilegeId());
                                if (!uMap.containsKey(pk)) {
                                    UserPrivilege userPrivilege = new UserPrivilege();
                                    userPrivilege.setPk(pk);
                                    userPrivilege.setAdminYn('N');
                                    uMap.put(userPrivilege.getPk(), userPrivilege);
                                }
                            }
                        }
                    }
                }
                List<UserRole> userRoles = new LinkedList<UserRole>();
                List<UserPrivilege> userPrivileges = new LinkedList<UserPrivilege>();
                // Builds the lists that are saved. An entry that is neither admin nor member, or
                // that is absent from both maps, is left out.
                for (TotalUserPrivilege privilege : where.getTotalUserPrivileges()) {
                    if (privilege.isAdmin() || privilege.isMember()) {
                        if (privilege.isRole()) {
                            UserRole userRole = rMap.get(new UserRolePK(where.getUserId(), privilege.getPrivilegeId()));
                            if (null != userRole) {
                                // Only 'Y' entries take the submitted admin flag, and 'N' entries
                                // stay 'N'. Example: submitting admin on a role the caller cannot
                                // grant still saves it as member only.
                                if ('Y' == userRole.getAdminYn()) {
                                    userRole.setAdminYn(privilege.isAdmin() ? 'Y' : 'N');
                                }
                                userRoles.add(userRole);
                            }
                        } else {
                            UserPrivilege userPrivilege = uMap.get(new UserPrivilegePK(where.getUserId(), privilege.getPrivilegeId()));
                            if (null != userPrivilege) {
                                if ('Y' == userPrivilege.getAdminYn()) {
                                    userPrivilege.setAdminYn(privilege.isAdmin() ? 'Y' : 'N');
                                }
                                userPrivileges.add(userPrivilege);
                            }
                        }
                    }
                }
                // Callers without editAuthority cannot change account status. Their own record
                // keeps the stored status fields. Any other record is reloaded whole, so only the
                // role and privilege lists come from the request.
                if (null != temp && !autorities.contains(editAuthority)) {
                    if (auth.getName().equals(temp.getUserId())) {
                        where.setUserDisableYn(temp.getUserDisableYn());
                        where.setUserExpiration(temp.getUserExpiration());
                        where.setPasswordExpiration(temp.getPasswordExpiration());
                        where.setLoginIp(temp.getLoginIp());
                        where.setLoginAttempts(temp.getLoginAttempts());
                        where.setLoginTimestamp(temp.getLoginTimestamp());
                    } else {
                        where = userService.get(where.getUserId());
                    }
                }
                where.setUserRoles(userRoles);
                where.setUserPrivileges(userPrivileges);
                // The request method chooses insert or update.
                if ("PUT".equals(req.getMethod())) {
                    if (logger.isInfoEnabled())
                        MessageLog.info(logger, CommonMessage.DAO_CREATE, CommonMessage.DAO_CREATE_MESSAGE
                                , new Object[] {
                                    httpSession.getUserId()
                                    , httpSession.getRemote()
                                    , User.class.getSimpleName()
                                    , loggingUserDetail ? JsonMarshaller.dumpObject(where) : where.getUserId() });
                    userService.insert(where);
                } else {
                    if (null == temp) {
                        // An update of an id that is not stored ends here. The exception is caught
                        // below and reported as "error".
                        throw new ObjectNotFoundException(where.getUserId(), User.class.getName());
                    } else {
                        if (logger.isInfoEnabled())
                            MessageLog.info(logger, CommonMessage.DAO_UPDATE, CommonMessage.DAO_UPDATE_MESSAGE
                                    , new Object[] {
                                        httpSession.getUserId()
                                        , httpSession.getRemote()
                                        , User.class.getSimpleName()
                                        , loggingUserDetail ? JsonMarshaller.dumpObject(where) : where.getUserId() });
                        // Receives the new state along with the stored copy taken before the
                        // changes.
                        userService.update(where, temp);
                    }
                }
                // Runs only when there are no binding errors. On validation errors the "user"
                // attribute stays in the session so the form can be resubmitted.
                sessionStatus.setComplete();
            }
        }
        catch (Throwable throwable) {
            model.addAttribute("error", unwrapThrowable(throwable));
        }
    }

    @RequestMapping(value = EDIT, method=RequestMethod.DELETE)
    @PreAuthorize("hasRole('ROLE_UserEditor')")
    public void delete(
            @ModelAttribute User where
            , Model model
            , SessionStatus sessionStatus) {
        try {
            if (logger.isInfoEnabled())
                MessageLog.info(logger, CommonMessage.DAO_DELETE, CommonMessage.DAO_DELETE_MESSAGE
                        , new Object[] {
                            httpSession.getUserId()
                            , httpSession.getRemote()
                            , User.class.getSimpleName()
                            , where.getUserId() });
            // A failure leaves the session attribute in place and is reported through "error".
            userService.delete(where);
            sessionStatus.setComplete();
        } catch (Throwable throwable) {
            model.addAttribute("error", unwrapThrowable(throwable));
        }
    }

    /**
     * Prepares the password-change form with a User that carries only the given userId.
     * _client_mode is passed through to the view.
     */
    @RequestMapping(value = PASS, method = RequestMethod.GET)
    public void openPassword(
            HttpServletRequest req
            , @RequestParam String userId
            , Model model) {
        User user = new User();
        user.setUserId(userId);
        model.addAttribute(user);
        model.addAttribute("object", user);
        model.addAttribute("_client_mode", req.getParameter("_client_mode"));
    }

    /**
     * Changes a password from the old and new values. For the html suffix it then redirects to the
     * login page, and otherwise it returns the user in the model.
     */
    @RequestMapping(value = PASS, method = RequestMethod.POST)
    public String changePassword(
            HttpServletRequest req
            , @RequestParam(required = false) String passwordNew
            , @RequestParam(required = false) String passwordOld
            , @ModelAttribute User user
            , BindingResult bindingResult
            , SessionStatus sessionStatus
            , Model model) {
        String clientMode = req.getParameter("_client_mode");
        try {
            // The raw old password travels to changePassword inside the user's password field.
            user.setPassword(userService.getRawPassword(passwordOld));
            userService.changePassword(user, userService.getRawPassword(passwordNew));
            sessionStatus.setComplete();
            // The redirect carries userId, and _client_mode when present, as query parameters.
            if ("html".equals(SuffixRequestFilter.getRequestSuffix(req, logger))) {
                String view = "redirect:/common/auth/login.html?userId=" + user.getUserId();
                if (null != clientMode) {
                    view += "&_client_mode=" + clientMode;
                }
                return view;
            } else {
                model.addAttribute("object", user);
            }
        }
        catch (Throwable throwable) {
            // The throwable is stored as is, without unwrapThrowable as the other handlers use.
            model.addAttribute("error", throwable);
        }
        model.addAttribute("_client_mode", clientMode);
        // Returns the view name "common/user/password".
        return URI.substring(1) + PASS;
    }

    /**
     * Ends only the "user" session attribute and leaves the per-window search state untouched.
     */
    @RequestMapping(value=CLEAR, method=RequestMethod.GET)
    public void clear(SessionStatus sessionStatus) {
        sessionStatus.setComplete();
    }

    /**
     * Uses the same authority rule as search. It counts with this request's criteria instead of
     * the window's stored ones.
     */
    @RequestMapping(path="/rowCount", method=RequestMethod.GET)
    @PreAuthorize("isAuthenticated()")
    public void getRowCount(
            @ModelAttribute User where
            , BindingResult bindingResult
            , Model model) {
        Collection<? extends GrantedAuthority> autorities = SecurityContextHolder.getContext().getAuthentication().getAuthorities();
        if (!autorities.contains(viewAuthority) && !autorities.contains(adminAuthority))
            throw new NoPrivilegeException();
        try {
            userService.unformalize(where);
            model.addAttribute("object", userService.getRowCount(where));
        }
        catch (Throwable throwable) {
            model.addAttribute("error", unwrapThrowable(throwable));
        }
    }
}
