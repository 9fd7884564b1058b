<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Home</title></head>
<body><h1>Home</h1><p>Signed in as <%= request.getUserPrincipal().getName() %>.</p></body></html>
