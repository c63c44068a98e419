<%@ page contentType="text/html;charset=UTF-8" %>
<h2>Welcome</h2>
<p>Pick an editor from the menu.</p>
