<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="tiles" uri="http://tiles.apache.org/tags-tiles" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="im" uri="http://www.quaredex.com/imanager/tags" %>
<tiles:importAttribute name="uri" />
<tiles:importAttribute name="keys" />
<tiles:importAttribute name="fields" />
<tiles:importAttribute name="searchFields" />
<tiles:importAttribute name="objectPath" />
<h2><tiles:getAsString name="title" /></h2>
<c:if test="${not empty error}">
	<p class="error"><im:throwable throwable="${error}" var="message" /><c:out value="${message}" /></p>
</c:if>
<form id="search"></form>
<div id="errors" class="error"></div>
<table id="list"></table>
<div id="pages"></div>
<div id="buttons"></div>
<form id="entity" onsubmit="return false"></form>
<script>
	var editor = { uri: '${uri}', keys: '${keys}', fields: '${fields}', searchFields: '${searchFields}', objectPath: '${objectPath}',
		mode: '${viewMode}', popupResponse: '${fn:escapeXml(popupResponse)}' };
</script>
