/*
 * Drives the main application's startup and shutdown. create records the database type in static
 * flags, checks server status and turns off the scheduler on slave nodes, logging rather than
 * throwing any error. start runs four phases in a fixed order: checks common to every start,
 * cold-start-only setup, work done on every start, and a final cold-start step. If any phase
 * throws, the error is logged with the PMP key masked and rethrown, yet the finally block still
 * registers the startup console message and saves edition changes. Outside the PAM edition, start
 * then writes the client URL to conf/webclient.conf and opens the web client. stop shuts down the
 * SSHD server.
 */
package com.adventnet.passtrix.service;

import com.adventnet.cli.CLIResourceManager;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AgentPasswordResetHandler;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPDetails;
import com.adventnet.passtrix.PMPReportUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.TwoFactorAuthUtils;
import com.adventnet.passtrix.UpdateCommandSequence;
import com.adventnet.passtrix.UserDefinedFields;
import com.adventnet.passtrix.ViewScheduleDetails;
import com.adventnet.passtrix.client.controller.LicenseController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.PrivacySettingUtil;
import com.adventnet.passtrix.client.util.RecordingAutoLogonUtil;
import com.adventnet.passtrix.client.util.ScheduleUtil;
import com.adventnet.passtrix.db.HandlePostgresSuperUserPassword;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.fw.thread.Threads;
import com.adventnet.passtrix.integrations.ads.ADSIntegrationUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.util.RoleUtil;
import com.adventnet.passtrix.security.PMPSecurityUtil;
import com.adventnet.passtrix.server.util.ServerUtil;
import com.adventnet.passtrix.tasks.NotificationExecutor;
import com.adventnet.passtrix.utils.ADSyncDetails;
import com.adventnet.passtrix.utils.ActiveDirectoryUtil;
import com.adventnet.passtrix.utils.BackupUtil;
import com.adventnet.passtrix.utils.FOSUtils;
import com.adventnet.passtrix.utils.HAUtils;
import com.adventnet.passtrix.utils.LicenseUtil;
import com.adventnet.passtrix.utils.PMPAPIUtils;
import com.adventnet.passtrix.utils.PMPLicenseUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PassTrixService implements Service {
    private static Logger out = Logger.getLogger(PassTrixService.class.getName());
    /**
     * Set in commonForColdAndWarmStart and read in coldStartAtBegin, so that call order must be
     * kept.
     */
    private static boolean isMSPEdition = false;

    public void create(DataObject serviceDO) throws Exception {
        out.log(Level.INFO, "Entering PassTrixService CreateService ");
        try {

            String dbType = PersistenceInitializer.getConfigurationValue("DBName");
            // The mssql check is case-sensitive after trimming, while postgres ignores case;
            // either flag is only ever set true here.
            if (dbType != null && dbType.trim().equals("mssql")) {
                PersistenceHandler.isMSSQL = true;
            }
            if (dbType != null && dbType.trim().equalsIgnoreCase("postgres")) {
                PersistenceHandler.isPGSQL = true;
            }
            ClientUtil.serverStatus();
            ServerUtil.verifyServerInfo();
            // Setting ignore.scheduler during create means it is in place before start runs any
            // scheduling work.
            if (ClientUtil.isSlave() || ClientUtil.isMSSQLSlave) {
                System.setProperty("ignore.scheduler", "true");
                out.log(Level.SEVERE, "ignore scheduler : " + System.getProperty("ignore.scheduler"));
            }
        } catch (Exception ex) {
            // Any failure, including from serverStatus or verifyServerInfo, is swallowed so create
            // always completes.
            out.log(Level.INFO, "Error while fetching HTTP  port ", ex);
        }
    }


    public void destroy() throws Exception {
        out.log(Level.INFO, "Entering PassTrixService DestroyService ");
    }

    /**
     * Builds the exception message followed by each stack frame, one per line, and replaces every
     * occurrence of the PMP key with asterisks whenever the key is non-null and not blank; for
     * example, with key "abc", the message "bad abc" becomes "bad *********". A null message
     * becomes the text "null" in both branches. If building the string fails, both stack traces
     * are printed and an empty string is returned.
     */
    public static String stackTraceToString(Exception exp) {
        try {
            StringBuilder sBuilder = new StringBuilder();
            if (PMPAPI.getPMPKey() != null && !PMPAPI.getPMPKey().trim().isEmpty()) {
                sBuilder.append(String.valueOf(exp.getMessage()).replace(PMPAPI.getPMPKey(), "*********"));
            } else {
                sBuilder.append(exp.getMessage());
            }
            sBuilder.append("\n");
            for (StackTraceElement element : exp.getStackTrace()) {
                if (PMPAPI.getPMPKey() != null && !PMPAPI.getPMPKey().trim().isEmpty()) {
                    sBuilder.append(element.toString().replace(PMPAPI.getPMPKey(), "*********"));
                    sBuilder.append("\n");
                } else {
                    sBuilder.append(element.toString());
                    sBuilder.append("\n");
                }
            }
            return sBuilder.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            exp.printStackTrace();
            return "";
        }
    }


    public void stop() throws Exception {
        out.log(Level.INFO, "Entering PassTrixService StopService ");
        out.log(Level.FINER, "Stop Service called for SSHD Service ");
        PMPAPIUtils.shutdownSSHD();
    }


    /**
     * The rethrown exception carries only the original message, not the cause or its stack trace.
     */
    public void start() throws Exception {
        try {
            out.log(Level.INFO, "Entering PassTrixService StartService ");
            commonForColdAndWarmStart();
            coldStartAtBegin();
            warmStart();
            coldStartAtEnd();
        } catch (Exception ex) {
            out.log(Level.SEVERE, stackTraceToString(ex));
            throw new Exception(ex.getMessage());
        } finally {
            // Because this is in finally, the console "Connect to" notice and the edition write
            // still happen when a startup phase has thrown.
            Messenger.subscribe("startupNotification",
                    message -> ConsoleOut.println("Connect to : https://" + ClientUtil.getServerName().toLowerCase() + ":" + ClientUtil.getServerPort() + "/"), true, null);
            LicenseController.setEditionChangesInDB();
        }
        if (!FeatureEditionMapper.isPAM()) {
            FileOutputStream fos = null;

            String clientURL = "https://" + ClientUtil.getServerName().toLowerCase() + ":" + ClientUtil.getServerPort() + "/";
            // For MSP, the organization login path for the MSP org id is appended after the
            // trailing slash.
            if (MSPUtil.isMSPEnabled) {
                clientURL = clientURL + OrganizationUtil.getInstance().getOrgLoginUrl(MSPUtil.getMSPOrgId());
            }

            try {
                // The system property is set before the file is opened, so it stays set even if
                // the write fails.
                System.setProperty("clientURL", clientURL);
                // Overwrites the file with the URL bytes in the platform default charset; the
                // extra close in finally has no effect once the stream is closed.
                fos = new FileOutputStream(new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "webclient.conf"));
                byte[] b = clientURL.getBytes();
                fos.write(b);
                fos.close();

                // Reached only if the write succeeded; any failure here is printed and does not
                // fail start.
                Starter.openWebClient();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs on every start, beginning with security checks. The DB crash handler is registered by
     * class name only when the server is neither on Windows nor on MSSQL. On a cold start, I18N
     * data is loaded and, for a bundled Postgres database, the superuser password is set from the
     * value stored in the database. The PMP ED layer is then initialized before the MSP edition
     * flag is computed.
     */
    private void commonForColdAndWarmStart() throws Exception {
        PMPSecurityUtil.doSecurityChecks();
        if (!ClientUtil.isWindows && !PersistenceHandler.isMSSQL) {
            RelationalAPI.getInstance().setDBCrashHandlerClassName("com.adventnet.passtrix.PMPDBCrashHandler");
        }
        MSPUtil.isValidPMPBuild();
        if (PersistenceInitializer.isColdStart()) {
            AuditUtils.populateI18NData();
            if (PersistenceHandler.isPGSQL && RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
                HandlePostgresSuperUserPassword.setSuperUserPassword(HandlePostgresSuperUserPassword.getSuperUserPasswordFromDB());
            }
        }
        PMPAPI.initializePMPED();
        isMSPEdition = PMPLicenseUtil.isMSPEdition();
        if (isMSPEdition) {
            MSPUtil.setIsMSP(true);
        }
    }

    /**
     * Cold-start-only setup: it records the architecture, adds the org-name column to the user
     * list view only for MSP, loads MSP I18N data and seed values, encrypts the superuser
     * password, and maps the three authenticator keys to their implementation class names. It also
     * adds the log-archive schedule, privacy settings, the recording session key and command
     * sequences.
     */
    private void coldStartAtBegin() throws Exception {
        if (PersistenceInitializer.isColdStart()) {
            out.log(Level.INFO, "PassTrixService - COLD START");
            HAUtils.updatePMPArchitecture();
            if (isMSPEdition) {
                UserDefinedFields.updateUserListViewWithOrgName();
            }
            AuditUtils.populateMspI18NData(true);
            PersistenceHandler.handleScharXmlPopulatedValues();
            HandlePostgresSuperUserPassword.encryptSuperUserPassword();
            PersistenceHandler.populateCustomDB(null);
            PersistenceHandler.updateAuthConfig("ADAuthenticator", "com.adventnet.passtrix.utils.PassTrixADAuthenticator");
            PersistenceHandler.updateAuthConfig("RadiusAuthenticator", "com.adventnet.passtrix.utils.PassTrixRadiusAuthenticator");
            PersistenceHandler.updateAuthConfig("Authenticator", "com.adventnet.passtrix.utils.PMPAuthenticator");
            ViewScheduleDetails.addArchiveLogFilesSch();
            PrivacySettingUtil.populatePrivacySettingsXMLOnColdStart();
            RecordingAutoLogonUtil.generateRecSessKey();
            UpdateCommandSequence.updateSequence();
        }
    }

    /**
     * Runs on every start, cold or warm. The version string derived from the configured DB name is
     * used both for the details printout and for updateDatabase. Windows-only steps check .NET and
     * the failover service. Lower-priority jobs go to a background thread so startup does not wait
     * for them. failproofFallBackCases and thisVersionRelatedStartupJob then run on the calling
     * thread at the same time as those jobs.
     */
    private void warmStart() throws Exception {
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        String dbType = ResourceUtils.getDBVersionString(dbName);
        PMPDetails.printPMPDetails(dbType);
        HAUtils.isMssqlAllowed();
        PMPAPI.updateDatabaseUserPassword();
        // The keystore password is encrypted only while the flag says it is still plain.
        if (ClientUtil.isKeystorePassEncrypted == false) {
            PMPUtils.encryptKeyStorePass();
        }
        PMPUtils.validateServerCertificate();
        roleAndLicenseOperations();
        BackupUtil.startupDbBackUpJob();
        OrganizationUtil.getInstance().updateOrgAlphaNumKeyForOrganizations();
        TwoFactorAuthUtils.setGlobalTFA();
        if (ClientUtil.isWindows) {
            ResourceUtils.checkDotNetVersion();
            FOSUtils.checkUninstallFOSService();
            FOSUtils.checkValidStart();
        }
        LicenseUtil.scheduleLicenceExpiryNotification();
        PersistenceHandler.updateDatabase(dbType);
        ResourceUtils.eraseCheckEntryFetch();
        ADSIntegrationUtil.updateADSSecretEncrytionValue();
        ClientUtil.setUserPerf();
        PMPUtils.createSuperAdminScopeConfig();
        new NotificationExecutor();
        privilegedAccessJobs();
        remoteAccessJobs();

        // The thread's function returns null, and a failure inside it does not reach start's error
        // handling.
        Threads.createThread("PassTrix Start Unimportant Job Thread", ignored -> {
            runUnimpJobsInThread();
            return null;
        }).start();
        failproofFallBackCases();
        thisVersionRelatedStartupJob();

    }

    /**
     * Runs last and only on a cold start, so the installed time is recorded only when every
     * earlier phase finished without throwing.
     */
    private void coldStartAtEnd() throws Exception {
        if (PersistenceInitializer.isColdStart()) {
            ClientUtil.setPMPInstalledTime();
        }
    }

    private void privilegedAccessJobs() {
        AccessControlUtils.checkOutPasswordAtServerStart();
        AccessControlUtils.delegateLSPActiveSession();
    }


    /**
     * Stores the gateway port in PersistenceHandler, marks leftover active sessions as dead, and
     * starts the recording export and save threads. CLI limits are fixed at 10 connections
     * system-wide and 5 through setMaxConnections.
     */
    private void remoteAccessJobs()throws Exception {
        PersistenceHandler.sparkGatewayPort = PMPUtils.getGatewayPort();
        RecordingAutoLogonUtil.readdShellScripts();
        CLIResourceManager.getInstance().setSystemWideMaxConnections(10);
        CLIResourceManager.getInstance().setMaxConnections(5);
        RecordingAutoLogonUtil.updateActiveSessionsAsDead();
        RecordingAutoLogonUtil.startExportThread();
        RecordingAutoLogonUtil.startSaveRecSessionPrimaryThread();
        RecordingAutoLogonUtil.initilaizaeCliDebug();
        RecordingAutoLogonUtil.initializeCLILicense();
    }

    /**
     * The old edition and product model are read from the database before role operations run.
     * Role start-up runs only when performThisOnlyOnHeadServer is true. Roles and features are
     * reassigned only when the stored edition number differs from the current one on such a
     * server. assignRolesBasedOnLicense receives true when the stored product model differs from
     * the current productComponents. licenseBasedStartUpOperations always runs.
     */
    private void roleAndLicenseOperations() throws Exception {
        String oldEditionFromDB = LicenseController.getEditionFromDB();
        String oldProductModelString = LicenseController.getProductModelFromDB();
        // A missing stored model maps to 0, so any current non-zero productComponents value makes
        // the comparison below true.
        byte oldProductModel = oldProductModelString != null ? FeatureEditionMapper.getProductModelFromString(oldProductModelString) : 0;
        if (ServerUtil.performThisOnlyOnHeadServer()) {
            RoleUtil.startUpRoleOperations();
        }
        byte oldEditionNumber = FeatureEditionMapper.getEditionNumber(oldEditionFromDB);
        byte currentEditionNumber = FeatureEditionMapper.getCurrentEdition();
        if (oldEditionNumber != currentEditionNumber && ServerUtil.performThisOnlyOnHeadServer()) {
            LicenseController.assignRolesBasedOnLicense(oldProductModel != FeatureEditionMapper.getCurrentProductModel().productComponents);
            LicenseController.assignFeatures(oldEditionFromDB);
        }
        LicenseUtil.licenseBasedStartUpOperations();
    }

    /**
     * The recording session key is generated again on every start, not only on cold start;
     * contact-info emails are added only when isHeadServer is true.
     */
    private void failproofFallBackCases() throws Exception {
        RecordingAutoLogonUtil.generateRecSessKey();
        MSPUtil.validateTemplateTables();
        if (ServerUtil.isHeadServer()) {
            PMPUtils.addRemaindedEmailInContactInfo();
        }
    }

    /**
     * Runs on the background thread from warmStart, in this order; an unchecked exception from one
     * job skips all the jobs after it.
     */
    private static void runUnimpJobsInThread() {
        ActiveDirectoryUtil.discoverDomainsForWindowsInstallation();
        ScheduleUtil.removeCompletedSchedules();
        AgentPasswordResetHandler.performAgentKeyOperAtServerStart();
        PMPUtils.doTempFilesDeleteOfFileUploads();
        PersistenceHandler.resetImportUserStatus("NOTSTARTED");
        PersistenceHandler.resetResImportStatus("NOTSTARTED");
        PersistenceHandler.resetADImportUserStatus(null, "NOTSTARTED");
        PMPReportUtils.resetIntegrityCheck();
        PMPUtils.startMETrackThread();
        ServerUtil.cacheClearTimer();
    }

    /**
     * Populates the AD sync schedule, then reconfigures the audit schedules.
     */
    private void thisVersionRelatedStartupJob() throws Exception {
        ADSyncDetails.populateADSchedule();
        AuditUtils.reconfigureAuditSchedules();
    }
}
