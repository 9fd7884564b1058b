<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.iam.xss.IAMEncoder" %>
<html><head><title>Connection failed</title></head>
<body><h1>Connection failed</h1><p id="error"><%= IAMEncoder.encodeHTML(String.valueOf(request.getAttribute("ERROR"))) %></p></body></html>
