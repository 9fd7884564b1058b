<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>Harmful content</title></head>
<body><h1>Harmful content</h1><p>The request held content that is not allowed (HTML tags or script); nothing was saved.</p></body></html>
