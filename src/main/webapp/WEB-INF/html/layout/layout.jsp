<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="tiles" uri="http://tiles.apache.org/tags-tiles" %>
<!DOCTYPE html>
<html>
<head>
<%@ include file="head.jsp" %>
</head>
<body>
	<header>
		<b>iManager</b> <span id="userName"></span>
		<form method="post" action="${pageContext.request.contextPath}/common/auth/logout.html">
			<input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
			<button>Log out</button>
		</form>
	</header>
	<nav id="menu"></nav>
	<main><tiles:insertAttribute name="content" /></main>
	<tiles:insertAttribute name="content_js" />
	<script>
		imanager.request('GET', '/common/portal/menu.json').then(function (answer) {
			document.getElementById('userName').textContent = answer.userName || '';
			(function add(menu, parent) {
				var list = document.createElement('ul');
				(menu.subMenus || []).forEach(function (subMenu) {
					var item = document.createElement('li'), name = document.createElement(subMenu.menuUrl ? 'a' : 'span');
					name.textContent = subMenu.menuName;
					if (subMenu.menuUrl) {
						name.href = imanager.ctx + subMenu.menuUrl;
						name.target = 'Y' === subMenu.openWindow ? '_blank' : '';
					}
					item.appendChild(name);
					add(subMenu, item);
					list.appendChild(item);
				});
				parent.appendChild(list);
			})(answer.object || {}, document.getElementById('menu'));
		});
	</script>
</body>
</html>
