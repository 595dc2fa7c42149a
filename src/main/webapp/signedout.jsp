<%@ page contentType="text/html; charset=UTF-8" %>
<!doctype html>
<html>
<head><title>Signed out</title></head>
<body>
<h1>You are signed out</h1>
<p><a href="<%= request.getContextPath() %>/servlet/login">Sign in again</a></p>
</body>
</html>
