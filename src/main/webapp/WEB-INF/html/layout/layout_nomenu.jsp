<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="tiles" uri="http://tiles.apache.org/tags-tiles" %>
<!DOCTYPE html>
<html>
<head>
<%@ include file="head.jsp" %>
</head>
<body>
	<header><b>iManager</b></header>
	<main class="wide"><tiles:insertAttribute name="content" /></main>
	<tiles:insertAttribute name="content_js" />
</body>
</html>
