<%@ page contentType="text/html;charset=UTF-8" import="java.util.Map,com.adventnet.passtrix.ResourceUtils,com.adventnet.iam.xss.IAMEncoder" %>
<% Map vnc = (Map) session.getAttribute("VNCMap"); %>
<html><head><title>VNC</title></head>
<body><h1>VNC session</h1>
<p id="target">Connecting to <%= IAMEncoder.encodeHTML(ResourceUtils.getDNSName(Long.valueOf((String) vnc.get("resourceId")))) %></p>
<p>Session <%= vnc.get("auditId") %>, connection key <%= vnc.get("PMPRDPIDENTIFIER") %></p></body></html>
