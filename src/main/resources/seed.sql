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
