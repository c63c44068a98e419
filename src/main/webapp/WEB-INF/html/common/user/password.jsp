<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="im" uri="http://www.quaredex.com/imanager/tags" %>
<h2>Change the password</h2>
<form method="post" action="${pageContext.request.contextPath}/common/user/password.html">
	<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
	<c:if test="${not empty _client_mode}"><input type="hidden" name="_client_mode" value="<c:out value="${_client_mode}" />"></c:if>
	<label>User <input name="userId" value="<c:out value="${object.userId}" />"></label>
	<label>Old password <input type="password" name="passwordOld"></label>
	<label>New password <input type="password" name="passwordNew"></label>
	<button>Change</button>
</form>
<c:if test="${not empty error}">
	<p class="error"><im:throwable throwable="${error}" var="message" /><c:out value="${message}" /></p>
</c:if>
