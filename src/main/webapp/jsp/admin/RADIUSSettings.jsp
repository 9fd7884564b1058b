<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="com.adventnet.iam.xss.IAMEncoder" %>
<html><head><title>RADIUS Settings</title></head>
<body><h1>RADIUS Settings</h1>
<form method="post" action="RADIUSViewController.ve">
<p>Server name <input name="SERVER_NAME" value="<%= IAMEncoder.encodeHTML((String) request.getAttribute("SERVER_NAME")) %>"></p>
<p>Port <input name="SERVER_PORT" value="<%= IAMEncoder.encodeHTML((String) request.getAttribute("SERVER_PORT")) %>"></p>
<p>Protocol <input name="SERVER_PROTOCOL" value="<%= IAMEncoder.encodeHTML((String) request.getAttribute("SERVER_PROTOCOL")) %>"></p>
<p>Retries <input name="RETRIES" value="<%= IAMEncoder.encodeHTML((String) request.getAttribute("RETRIES")) %>"></p>
<p><input type="radio" name="rbutton1" value="radiussecret" checked> Secret
 <input type="password" name="SERVER_SECRET" value="<%= IAMEncoder.encodeHTML((String) request.getAttribute("SERVER_SECRET")) %>"></p>
<p><input type="radio" name="rbutton1" value="pmpaccount"> Stored account: resource id <input name="SysName"> account id <input name="accName"></p>
<p><input type="submit" value="Save"></p>
</form></body></html>
