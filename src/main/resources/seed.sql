-- Seed data of a new database: roles, the default administrator login (admin / admin), the views.

INSERT INTO Ptrx_Roles (ROLEID, ROLENAME, DISPLAYNAME) VALUES
 (1, 'Administrator', 'Administrator'),
 (2, 'Password Administrator', 'Password Administrator'),
 (3, 'Privileged Administrator', 'Privileged Administrator'),
 (4, 'Password Auditor', 'Password Auditor'),
 (5, 'Password User', 'Password User'),
 (6, 'Connection User', 'Connection User');
ALTER TABLE Ptrx_Roles ALTER COLUMN ROLEID RESTART WITH 100;

INSERT INTO Ptrx_UserDetails (USERID, ROLEID, FIRSTNAME, LASTNAME, EMAIL) VALUES (1, 1, 'admin', '', 'admin@localhost');
ALTER TABLE Ptrx_UserDetails ALTER COLUMN USERID RESTART WITH 100;
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (1, 1, 'admin');
ALTER TABLE AaaLogin ALTER COLUMN LOGIN_ID RESTART WITH 100;
-- The password hash is SHA-256 of the salt followed by the password.
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, PASSWORD, SALT, STATUS) VALUES (1, 1, '27eb8d4371d6019344f2fa2431c3466138563232b3b0c987242bfba6e57303a5', '7f3a9c2e5b1d4e60', 'ACTIVE');
ALTER TABLE AaaAccount ALTER COLUMN ACCOUNT_ID RESTART WITH 100;

INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLERCLASS, PAGE) VALUES
 ('PassTrixHome', NULL, '/jsp/Home.jsp'),
 ('AddUserGroup', 'com.adventnet.passtrix.client.action.AddUserGroup', NULL),
 ('AddBankAccount', 'com.adventnet.passtrix.client.action.AddBankAccount', NULL),
 ('AddContactAccount', 'com.adventnet.passtrix.client.action.AddContactAccount', NULL),
 ('AddCreditAccount', 'com.adventnet.passtrix.client.action.AddCreditAccount', NULL);

-- The default password policy and the resource types.
INSERT INTO AaaPasswordRule (PASSWDRULE_ID, NAME, MIN_LENGTH, MAX_LENGTH, REQ_MIXEDCASE, REQ_NUMBERS, REQ_SPECIAL, ISDEFAULT) VALUES (1, 'Strong', 10, 20, TRUE, TRUE, TRUE, TRUE);
ALTER TABLE AaaPasswordRule ALTER COLUMN PASSWDRULE_ID RESTART WITH 100;
INSERT INTO Ptrx_OSType (OSID, OSNAME, SYNCTYPE, CATEGORY) VALUES
 (1, 'Windows', 'Windows', 'Server'), (2, 'Linux', 'Linux', 'Server'), (3, 'PostgreSQL', 'PostgreSQL', 'Database'),
 (4, 'Oracle DB Server', 'Oracle', 'Database'), (5, 'MS SQL Server', 'MSSQL', 'Database'), (6, 'Web Site Accounts', 'WebSite', 'Others'),
 (7, 'Certificate', 'Certificate', 'Others');
ALTER TABLE Ptrx_OSType ALTER COLUMN OSID RESTART WITH 100;
-- Users: the feature roles of the Administrator role, the two-factor methods, the user views.
INSERT INTO Ptrx_RoleFeatures (ROLEID, FEATURENAME) VALUES
 (1, 'SuperAdmin'), (1, 'QueryReport'), (1, 'ExportPassword_EncrytedHTML'), (1, 'PMPSettings'), (1, 'Analytics'), (1, 'AutoLogon_Tab');
INSERT INTO Ptrx_TwoFactorMethods (METHOD, COLUMNNAME, DISPLAYNAME2, DISPLAYNAME3) VALUES
 ('RSA', 'RSAUSERNAME', 'RSA SecurID user names', 'RSA SecurID user name'),
 ('RADIUS', 'RADIUSUSERNAME', 'RADIUS user names', 'RADIUS user name'),
 ('PHONEFACTOR', 'PHONEFACTORUSERNAME', 'PhoneFactor user names', 'PhoneFactor user name'),
 ('DUO', 'DUOUSERNAME', 'Duo Security user names', 'Duo Security user name');
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLERCLASS, PAGE) VALUES
 ('UserStatusAction', 'com.adventnet.passtrix.client.action.UserStatusAction', NULL),
 ('AssociateMultipleUserGroup', 'com.adventnet.passtrix.client.action.AssociateMultipleUserGroup', NULL),
 ('TwoFactorUserEdit', 'com.adventnet.passtrix.client.action.TwoFactorUserEdit', NULL);
-- User imports: the CSV mapping page, the AD import, organization manage permission; the new users' language.
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLERCLASS, PAGE) VALUES
 ('ImportUserCSV', NULL, '/jsp/admin/ImportUserCSV.jsp'),
 ('ImportFromADController', 'com.adventnet.passtrix.client.controller.ImportFromADController', NULL),
 ('BulkUserOrganizationManage', 'com.adventnet.passtrix.client.controller.BulkUserOrganizationManage', NULL);
INSERT INTO Ptrx_Configuration (PARAMNAME, PARAMVALUE) VALUES ('DEFAULTUSERLANGUAGE', 'en_US');
-- The resource types the product ships, their flags, the field labels a type may block and the autologon helpers.
UPDATE Ptrx_OSType SET ISDEFAULTTYPE = TRUE WHERE OSID < 100;
UPDATE Ptrx_OSType SET ISCERTIFICATE = TRUE WHERE OSNAME = 'Certificate';
UPDATE Ptrx_OSType SET PRIVATEKEYENABLED = TRUE WHERE OSNAME = 'Linux';
INSERT INTO Ptrx_FieldLabel (LABEL, ISRESOURCE) VALUES ('DNS Name', TRUE), ('Description', TRUE), ('Department', TRUE), ('Location', TRUE),
 ('Resource URL', TRUE), ('Domain Name', TRUE), ('Notes', FALSE), ('Default Database', FALSE), ('Domain', FALSE), ('LDAP DN', FALSE);
INSERT INTO Ptrx_AutoLogonHelper (HELPERID, HELPERNAME, ISSQL) VALUES (1, 'SSH', FALSE), (2, 'Telnet', FALSE), (3, 'Legacy SSH', FALSE),
 (4, 'Windows Remote Desktop', FALSE), (5, 'RDP Console Session', FALSE), (6, 'SQL', TRUE);
ALTER TABLE Ptrx_AutoLogonHelper ALTER COLUMN HELPERID RESTART WITH 100;
INSERT INTO Ptrx_OSAutoLogonHelper (OSID, HELPERID) VALUES (2, 1), (2, 2), (2, 3), (1, 4), (1, 5), (3, 6), (4, 6), (5, 6);
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLERCLASS, PAGE) VALUES ('AddType', 'com.adventnet.passtrix.client.controller.AddType', NULL);
UPDATE Ptrx_Roles SET ISADMINTYPE = TRUE, LICENSECOUNTED = TRUE WHERE ROLEID IN (1, 2, 3);
UPDATE Ptrx_Roles SET LICENSECOUNTED = TRUE WHERE ROLEID = 4;
UPDATE Ptrx_Roles SET ISDEFAULT = TRUE WHERE ROLEID = 5;
-- Custom reports: bulk deletion, the PDF export (CustomReportPDF.pdf) and the charts of its expiry, compliance and integrity modules.
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLERCLASS, PAGE, SQLTEMPLATE) VALUES
 ('DeleteBulkReports', 'com.adventnet.passtrix.client.action.DeleteBulkReports', NULL, NULL),
 ('CustomReportPDF', NULL, NULL, NULL),
 ('CustomExpiryChart', NULL, NULL, 'SELECT t.AGE AS "Password age", COUNT(*) AS "Accounts" FROM (SELECT CASE WHEN p.LASTMODIFIEDTIME IS NULL THEN ''Never changed'' WHEN EXTRACT(EPOCH FROM CURRENT_TIMESTAMP) * 1000 - p.LASTMODIFIEDTIME <= 2592000000 THEN ''Changed in the last 30 days'' ELSE ''Older than 30 days'' END AS AGE FROM Ptrx_CustomReport r JOIN Ptrx_CustomReportAccounts m ON m.CRVIEWID = r.CRVIEWID LEFT JOIN Ptrx_Passwords p ON p.ACCOUNTID = m.ACCOUNTID WHERE r.VIEWNAME = ${VIEWNAME} AND m.ACCOUNTID IS NOT NULL) t GROUP BY t.AGE'),
 ('CustomCompilanceChart', NULL, NULL, 'SELECT t.STATE AS "Compliance", COUNT(*) AS "Accounts" FROM (SELECT CASE WHEN p.COMPLIANT THEN ''Compliant'' ELSE ''Not compliant'' END AS STATE FROM Ptrx_CustomReport r JOIN Ptrx_CustomReportAccounts m ON m.CRVIEWID = r.CRVIEWID JOIN Ptrx_Passwords p ON p.ACCOUNTID = m.ACCOUNTID WHERE r.VIEWNAME = ${VIEWNAME}) t GROUP BY t.STATE'),
 ('CustomIntegrityChart', NULL, NULL, 'SELECT t.STATE AS "Integrity", COUNT(*) AS "Accounts" FROM (SELECT CASE WHEN p.PASSWORD IS NULL THEN ''No password stored'' ELSE ''Password stored'' END AS STATE FROM Ptrx_CustomReport r JOIN Ptrx_CustomReportAccounts m ON m.CRVIEWID = r.CRVIEWID LEFT JOIN Ptrx_Passwords p ON p.ACCOUNTID = m.ACCOUNTID WHERE r.VIEWNAME = ${VIEWNAME} AND m.ACCOUNTID IS NOT NULL) t GROUP BY t.STATE');
-- Criteria groups, discovery profiles and the page that tells why a connection (VNC, SQL) could not be opened.
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLERCLASS, PAGE) VALUES
 ('EditCriteriaGroup', 'com.adventnet.passtrix.client.action.EditCriteriaGroup', NULL),
 ('DiscoveryProfileAction', 'com.adventnet.passtrix.client.action.DiscoveryProfileAction', NULL),
 ('SqlPasswordsError', NULL, '/jsp/SqlPasswordsError.jsp');
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLERCLASS, PAGE) VALUES
 ('RADIUSViewController', 'com.adventnet.passtrix.client.controller.RADIUSViewController', '/jsp/admin/RADIUSSettings.jsp'),
 ('Rebrand', 'com.adventnet.passtrix.client.controller.Rebrand', NULL),
 ('HelpDeskColumnSelect', 'com.adventnet.passtrix.client.controller.HelpDeskColumnSelect', NULL),
 ('ExportGroupPasswords', 'com.adventnet.passtrix.client.controller.ExportGroupPasswords', NULL);
-- The workflows the task engine runs, by name.
INSERT INTO WorkFlow (WORKFLOW_NAME, CLASSNAME) VALUES ('ExportGroupPasswordsWorkFlow', 'com.adventnet.passtrix.tasks.ExportGroupPasswordsTask');
-- Custom fields of accounts and resources; personal categories: the template view of a category's own view
-- (UDFAccDetails_<id>) and its columns; the columns of the views that show the custom fields of accounts
-- (ACC_COLUMN_...) and resources (RES_COLUMN_...).
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLERCLASS, PAGE) VALUES
 ('AccountCFController', 'com.adventnet.passtrix.client.controller.AccountCFController', NULL),
 ('ResourceCFController', 'com.adventnet.passtrix.client.controller.ResourceCFController', NULL),
 ('UDFAccDetails', 'com.adventnet.passtrix.client.controller.UDFColumnConfiguration', NULL);
INSERT INTO ACColumnConfigurationList (NAME) VALUES ('UDFAccDetails'), ('GroupPasswords'), ('PasswordGroupView'), ('PasswordGroupViewKey'), ('CriteriaResourceFilter');
INSERT INTO ACColumnConfiguration (NAME_NO, COLUMNALIAS, COLUMNINDEX, DISPLAYNAME, VISIBLE)
 SELECT l.NAME_NO, c.A, c.I, c.D, c.V FROM ACColumnConfigurationList l, (VALUES
 ('UDFAccDetails', 'DUMMYID', 0, 'Id', FALSE), ('UDFAccDetails', 'IS_FAVOURITE', 1, 'Favourite', TRUE),
 ('UDFAccDetails', 'COLUMN_CHAR1', 2, 'Field 1', FALSE), ('UDFAccDetails', 'COLUMN_CHAR2', 3, 'Field 2', FALSE),
 ('UDFAccDetails', 'COLUMN_CHAR3', 4, 'Field 3', FALSE), ('UDFAccDetails', 'COLUMN_CHAR4', 5, 'Field 4', FALSE),
 ('UDFAccDetails', 'COLUMN_CHAR5', 6, 'Field 5', FALSE), ('UDFAccDetails', 'COLUMN_LONG1', 7, 'Number 1', FALSE),
 ('UDFAccDetails', 'COLUMN_LONG2', 8, 'Number 2', FALSE), ('UDFAccDetails', 'TAGS', 9, 'Tags', TRUE),
 ('GroupPasswords', 'RESOURCENAME', 0, 'Resource Name', TRUE), ('GroupPasswords', 'LOGINNAME', 1, 'User Account', TRUE), ('GroupPasswords', 'PASSWORD', 2, 'Password', TRUE),
 ('PasswordGroupView', 'RESOURCENAME', 0, 'Resource Name', TRUE), ('PasswordGroupView', 'LOGINNAME', 1, 'User Account', TRUE), ('PasswordGroupView', 'PASSWORD', 2, 'Password', TRUE),
 ('PasswordGroupViewKey', 'RESOURCENAME', 0, 'Resource Name', TRUE), ('PasswordGroupViewKey', 'LOGINNAME', 1, 'User Account', TRUE),
 ('CriteriaResourceFilter', 'RESOURCENAME', 0, 'Resource Name', TRUE), ('CriteriaResourceFilter', 'DNSNAME', 1, 'DNS Name', TRUE), ('CriteriaResourceFilter', 'RESOURCEDESC', 2, 'Description', TRUE)
 ) AS c(N, A, I, D, V) WHERE l.NAME = c.N;
-- List views (the controllers cut the search criteria from the last WHERE) and the tabs of the home page.
INSERT INTO ViewConfiguration (VIEWNAME, CONTROLLERCLASS, PAGE, SQLTEMPLATE) VALUES
 ('ResourceGroupHomeFilter', 'com.adventnet.passtrix.client.controller.ResourceGroupController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${RDPCRITERIA} ${MSPCRITERIA} AND ${CRITERIA}'),
 ('GroupPasswords', 'com.adventnet.passtrix.client.controller.ResourceGroupController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${MSPCRITERIA} AND ${CRITERIA}'),
 ('ExpiredPasswords', 'com.adventnet.passtrix.client.controller.ResourceGroupController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${MSPCRITERIA} AND ${CRITERIA}'),
 ('AutoLogonPasswords', 'com.adventnet.passtrix.client.controller.ResourceGroupSqlController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${RDPCRITERIA} ${MSPCRITERIA} AND ${CRITERIA}'),
 ('UserResourceShared', 'com.adventnet.passtrix.client.controller.ResourceGroupSqlController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${MSPCRITERIA} AND ${CRITERIA}'),
 ('ViolatedPasswords', 'com.adventnet.passtrix.client.controller.ResourceGroupController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${MSPCRITERIA} AND ${CRITERIA}'),
 ('ConflictingPasswords', 'com.adventnet.passtrix.client.controller.ResourceGroupController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${MSPCRITERIA} AND ${CRITERIA}'),
 ('WindowsRDP', 'com.adventnet.passtrix.client.controller.ResourceGroupSqlController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${RDPCRITERIA} ${MSPCRITERIA} AND ${CRITERIA}'),
 ('LinuxSSH', 'com.adventnet.passtrix.client.controller.ResourceGroupSqlController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${RDPCRITERIA} ${MSPCRITERIA} AND ${CRITERIA}'),
 ('SqlPasswords', 'com.adventnet.passtrix.client.controller.ResourceGroupSqlController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${RDPCRITERIA} ${MSPCRITERIA} AND ${CRITERIA}'),
 ('BookmarkletsLoginView', 'com.adventnet.passtrix.client.controller.ResourceGroupSqlController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${RDPCRITERIA} ${MSPCRITERIA} AND ${CRITERIA}'),
 ('UserConnectionShared', 'com.adventnet.passtrix.client.controller.ResourceGroupSqlController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${MSPCRITERIA} AND ${CRITERIA}'),
 ('AdvancedSearchResult', 'com.adventnet.passtrix.client.controller.ResourceGroupController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${MSPCRITERIA} AND ${CRITERIA}'),
 ('BulkEditSearchResult', 'com.adventnet.passtrix.client.controller.ResourceGroupController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${MSPCRITERIA} AND ${CRITERIA}'),
 ('SQLAdvancedALSearchResult', 'com.adventnet.passtrix.client.controller.ResourceGroupSqlController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${MSPCRITERIA} AND ${CRITERIA}'),
 ('AdvancedALPSearchResult', 'com.adventnet.passtrix.client.controller.ResourceGroupSqlController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${MSPCRITERIA} AND ${CRITERIA}'),
 ('WinRDPPwdGrpView', 'com.adventnet.passtrix.client.controller.ResourceGroupSqlController', NULL,
  'SELECT RESOURCEID AS "PTRX_RID", RESOURCENAME AS "PTRX_RNAME" FROM Ptrx_Resource WHERE ${MSPCRITERIA} AND ${CRITERIA}'),
 ('SuperGroupView', 'com.adventnet.passtrix.client.controller.ResourceGroupViewController', NULL,
  'SELECT * FROM (SELECT g.GROUPID, g.GROUPNAME, g.DESCRIPTION, l.NAME AS OWNERNAME FROM Ptrx_ResourceGroup g LEFT JOIN AaaLogin l ON l.USER_ID = g.OWNERID) "G" WHERE ${MSPCRITERIA_RESGROUP} AND ${CRITERIA}'),
 ('XlsResGrpAccessControlList', 'com.adventnet.passtrix.client.controller.AccessControlReportController', NULL,
  'SELECT * FROM (SELECT r.RESOURCEID, r.RESOURCENAME, COALESCE(c.ENABLED, FALSE) AS ENABLED, c.APPROVERCOUNT FROM Ptrx_Resource r LEFT JOIN Ptrx_AccessControl c ON c.RESOURCEID = r.RESOURCEID) "AC" WHERE ${MSPCRITERIA_RESOURCE} AND ${CRITERIA}'),
 ('ResGrpAccessControlEnabledList', 'com.adventnet.passtrix.client.controller.AccessControlReportController', NULL,
  'SELECT * FROM (SELECT r.RESOURCEID, r.RESOURCENAME, c.APPROVERCOUNT FROM Ptrx_AccessControl c JOIN Ptrx_Resource r ON r.RESOURCEID = c.RESOURCEID WHERE c.ENABLED = TRUE) "AC" WHERE ${MSPCRITERIA_RESOURCE} AND ${CRITERIA}'),
 ('UserAccControlResShared', 'com.adventnet.passtrix.client.controller.AccessControlReportController', NULL,
  'SELECT * FROM (SELECT r.RESOURCEID, r.RESOURCENAME, c.APPROVERCOUNT FROM Ptrx_AccessControl c JOIN Ptrx_Resource r ON r.RESOURCEID = c.RESOURCEID WHERE c.ENABLED = TRUE) "AC" WHERE ${MSPCRITERIA_RESOURCE} AND ${CRITERIA}'),
 ('XlsResGrpAccessControlAdmins', 'com.adventnet.passtrix.client.controller.AccessControlReportControllerSql', NULL,
  'SELECT * FROM (SELECT a.RESOURCEID, r.RESOURCENAME, a.LOGINNAME AS ACCOUNTNAME, l.NAME AS APPROVER FROM Ptrx_AccessControlUsers u JOIN Ptrx_Account a ON a.ACCOUNTID = u.ACCOUNTID JOIN Ptrx_Resource r ON r.RESOURCEID = a.RESOURCEID JOIN AaaLogin l ON l.USER_ID = u.USER_ID) "AC" WHERE ${MSPCRITERIA_RESOURCE} AND ${CRITERIA}'),
 ('XlsResGrpAccessControlExcludedUsers', 'com.adventnet.passtrix.client.controller.AccessControlReportControllerSql', NULL,
  'SELECT * FROM (SELECT e.RESOURCEID, r.RESOURCENAME, l.NAME AS EXCLUDEDUSER FROM Ptrx_AccessControlExcluded e JOIN Ptrx_Resource r ON r.RESOURCEID = e.RESOURCEID JOIN AaaLogin l ON l.USER_ID = e.USERID) "AC" WHERE ${MSPCRITERIA_RESOURCE} AND ${CRITERIA}'),
 ('XlsUserAccControlResShared', 'com.adventnet.passtrix.client.controller.AccessControlReportControllerSql', NULL,
  'SELECT * FROM (SELECT r.RESOURCEID, r.RESOURCENAME, c.APPROVERCOUNT FROM Ptrx_AccessControl c JOIN Ptrx_Resource r ON r.RESOURCEID = c.RESOURCEID WHERE c.ENABLED = TRUE) "AC" WHERE ${MSPCRITERIA_RESOURCE} AND ${CRITERIA}'),
 ('ResGrpAudit', 'com.adventnet.passtrix.client.controller.ResGrpAuditController', NULL,
  'SELECT * FROM (SELECT AUDITID, ACCOUNTID, RESOURCENAME, ACCOUNTNAME, OPERATEDBY, IPADDRESS, OPERATIONTYPE, REASON, TIMESTAMP FROM ${AUDITTABLENAME}) "A" WHERE ACCOUNTID IN (${ACCID}) AND ${CRITERIA}'),
 ('ResGrpRecordedSessions', 'com.adventnet.passtrix.client.controller.ResGrpAuditController', NULL,
  'SELECT * FROM (SELECT s.SESSIONID, s.ACCOUNTID, r.RESOURCENAME, a.LOGINNAME AS ACCOUNTNAME, l.NAME AS USERNAME, s.STARTTIME, s.ENDTIME FROM ${RECSESSIONTABLENAME} s JOIN Ptrx_Account a ON a.ACCOUNTID = s.ACCOUNTID JOIN Ptrx_Resource r ON r.RESOURCEID = a.RESOURCEID LEFT JOIN AaaLogin l ON l.USER_ID = s.USERID) "S" WHERE ACCOUNTID IN (${ACCID}) AND ${CRITERIA}'),
 ('PassTrixMainTab', 'com.adventnet.passtrix.client.controller.EmberPMPTabController', NULL, NULL),
 ('PassTrixQuickView', 'com.adventnet.passtrix.client.controller.EmberPMPTabController', NULL, NULL);
INSERT INTO TabConfiguration (VIEWNAME, CHILDVIEWNAME, TITLE, CSSCLASS, TEMPLATENAME, TABINDEX, ROLENAME) VALUES
 ('PassTrixMainTab', 'HomeView', 'Home', 'icon-home', 'tabView', 1, NULL),
 ('PassTrixMainTab', 'ResourcesView', 'Resources', 'icon-resources', 'tabView', 2, NULL),
 ('PassTrixMainTab', 'GroupsView', 'Groups', 'icon-groups', 'tabView', 3, NULL),
 ('PassTrixMainTab', 'AutoLogonFullView', 'Connections', 'icon-autologon', 'htmlView', 4, 'AutoLogon_Tab'),
 ('PassTrixMainTab', 'AuditView', 'Audit', 'icon-audit', 'tabView', 5, NULL),
 ('PassTrixMainTab', 'ReportsView', 'Reports', 'icon-reports', 'tabView', 6, NULL),
 ('PassTrixMainTab', 'AdminView', 'Admin', 'icon-admin', 'tabView', 7, 'PMPSettings'),
 ('PassTrixMainTab', 'PersonalTabView', 'Personal', 'icon-personal', 'tabView', 8, NULL),
 ('PassTrixQuickView', 'FavouritePasswordsView', 'Favourites', 'icon-favourite', 'tabView', 1, NULL),
 ('PassTrixQuickView', 'RecentPasswordsView', 'Recently Used', 'icon-recent', 'tabView', 2, NULL),
 ('PassTrixQuickView', 'KeyManagerQuickView', 'Keys and Certificates', 'icon-ssl-new', 'tabView', 3, NULL);
-- The workflow of the daily log archive that the first start schedules.
INSERT INTO WorkFlow (WORKFLOW_NAME, CLASSNAME) VALUES ('ArchiveLogFilesWorkFlow', 'com.adventnet.passtrix.tasks.ArchiveLogFilesTask');
-- The remote desktop gateway starts with the server until an administrator turns it off.
INSERT INTO Ptrx_Configuration (PARAMNAME, PARAMVALUE) VALUES ('GATEWAYSERVICE', 'true');
