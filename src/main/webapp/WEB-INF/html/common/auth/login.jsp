<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="im" uri="http://www.quaredex.com/imanager/tags" %>
<h2>Log in</h2>
<form method="post" action="${pageContext.request.contextPath}/common/auth/login.html">
	<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
	<c:if test="${not empty _client_mode}"><input type="hidden" name="_client_mode" value="<c:out value="${_client_mode}" />"></c:if>
	<label>User <input name="userId" value="<c:out value="${not empty userId ? userId : param.userId}" />"></label>
	<label>Password <input type="password" name="password"></label>
	<button>Log in</button>
</form>
<c:if test="${not empty error}">
	<p class="error"><im:throwable throwable="${error}" var="message" /><c:out value="${message}" /></p>
</c:if>
<c:if test="${not empty passwordUrl}">
	<p><a href="${pageContext.request.contextPath}<c:out value="${passwordUrl}" />">The password has expired: change it</a></p>
</c:if>
