<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="im" uri="http://www.quaredex.com/imanager/tags" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<h2>Error</h2>
<p class="error"><im:throwable throwable="${error}" var="message">string</im:throwable><c:out value="${message}" /></p>
<p><a href="${pageContext.request.contextPath}/common/portal.html">Back to the portal</a></p>
