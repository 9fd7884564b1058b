<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.adventnet.passtrix.I18NUserUtil,com.adventnet.iam.xss.IAMEncoder" %>
<%
	List firstRow = (List) request.getAttribute("FIRST_ROW");
	String[] fields = { "jsp.commonstr.FirstName", "jsp.commonstr.LastName", "jsp.commonstr.UserName", "java.CustomImportUsersAction.EMail_Address",
		"jsp.commonstr.Passwords", "jsp.commonstr.Department", "java.ReportUtil.Location", "jsp.admin.TwoFactorAuthentication",
		"java.CustomImportUsersAction.RSA_SecurID_User_Name", "jsp.admin.users.EditUser.RADIUS_UserName", "jsp.admin.users.CreateUser.PhoneFactor_UserName",
		"jsp.admin.users.ImportUserCSV.Landline_CountryCode", "jsp.admin.users.CreateUser.Landline_Phone_Number", "jsp.admin.users.ImportUserCSV.Landline_Extension",
		"jsp.admin.users.ImportUserCSV.Mobile_CountryCode", "pmp.acd.Mobile_number", "jsp.admin.users.CreateUser.Primary_Contact" };
%>
<html><head><title><%= I18NUserUtil.getMsg("jsp.admin.users.ImportUserCSV.Title") %></title></head>
<body><h1><%= I18NUserUtil.getMsg("jsp.admin.users.ImportUserCSV.Title") %></h1>
<p><%= I18NUserUtil.getMsg("jsp.admin.users.ImportUserCSV.First_Row") %></p>
<table border="1"><tr><% for (Object value : firstRow) { %><td><%= IAMEncoder.encodeHTML(String.valueOf(value)) %></td><% } %></tr></table>
<form method="post" action="CustomImportUsersAction.do"><input type="hidden" name="importStep" value="<%= request.getAttribute("GOTO_STEP") %>">
<table>
<% for (int i = 0; i < fields.length; i++) { %>
<tr><td><%= I18NUserUtil.getMsg(fields[i]) %></td><td><select name="user_info<%= i %>"><option value="null">-</option>
<% for (int c = 0; c < firstRow.size(); c++) { %><option value="<%= c %>"><%= IAMEncoder.encodeHTML(String.valueOf(firstRow.get(c))) %></option><% } %>
</select></td></tr>
<% } %>
</table><input type="submit" value="<%= I18NUserUtil.getMsg("jsp.admin.users.ImportUserCSV.Import") %>"></form></body></html>
