/*
 * Adds custom-field columns to every custom report's view, looks up reports by view name or id,
 * lists the resources and accounts a report holds, and deletes reports with their views. Every
 * read and write goes through PersistenceHandler queries on Ptrx_CustomReport and its related
 * tables. getCRViewID turns a view name into the report id that both listing methods filter on.
 * bulkDeleteReports wraps deleteCustomReport, supplying the signed-in user's login name and
 * turning any failure into false.
 */
package com.adventnet.passtrix.reports;

import com.adventnet.passtrix.UserDefinedFields;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomReportUtils {

	/** Every custom report gets a column per custom field of accounts (the earlier ones were taken out of all views). */
	public static void addAccCustomFieldForCR() throws DataAccessException {
		addCustomFieldsToReports("Ptrx_AccountCustomAttribute", "ACC_");
	}

	/** Every custom report gets a column per custom field of resources. */
	public static void addResCustomFieldForCR() throws DataAccessException {
		addCustomFieldsToReports("Ptrx_ResCustAtri", "RES_");
	}

	private static void addCustomFieldsToReports(String fieldTable, String prefix) throws DataAccessException {
		// The TreeMap orders the fields by column name, so each view receives its columns in that
		// order; if two fields share a COLUMNNAME, the alias read last wins.
		java.util.TreeMap<String, String> fields = new java.util.TreeMap<String, String>();
		for (Iterator<Row> it = PersistenceHandler.getObjects(fieldTable, null).getRows(fieldTable); it.hasNext();) {
			Row field = it.next();
			fields.put((String) field.get("COLUMNNAME"), (String) field.get("ALIASNAME"));
		}
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_CustomReport", null).getRows("Ptrx_CustomReport"); it.hasNext();) {
			String viewName = (String) it.next().get("VIEWNAME");
			for (java.util.Map.Entry<String, String> field : fields.entrySet()) {
				// The column name is the prefix plus the field's column name; for example, prefix
				// "ACC_" and column "COL1" give "ACC_COL1".
				UserDefinedFields.addColumn(viewName, prefix + field.getKey(), field.getValue());
			}
		}
	}

	private static Logger log = Logger.getLogger(CustomReportUtils.class.getName());

	/**
	 * Returns the first matching report row, or null when no report matches.
	 */
	private static Row getReport(Column column, Object value) throws DataAccessException {
		return PersistenceHandler.getObjects("Ptrx_CustomReport", new Criteria(column, value, QueryConstants.EQUAL)).getFirstRow("Ptrx_CustomReport");
	}

	public static Long getCRViewID(String viewName) throws DataAccessException {
		Row report = getReport(new Column("Ptrx_CustomReport", "VIEWNAME"), viewName);
		return report == null ? null : (Long) report.get("CRVIEWID");
	}

	public static String getCRViewDesc(Long crViewId) throws DataAccessException {
		Row report = getReport(new Column("Ptrx_CustomReport", "CRVIEWID"), crViewId);
		return report == null ? null : (String) report.get("DESCRIPTION");
	}

	/** The ids of the resources the report of this view holds. */
	public static ArrayList getCustomReportResourceIds(String viewName) throws DataAccessException {
		ArrayList<Long> ids = new ArrayList<Long>();
		// A report holds one row per account, so a resource can appear many times; the contains
		// check keeps each resource once, in first-seen order.
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_CustomReportAccounts", new Criteria(new Column("Ptrx_CustomReportAccounts", "CRVIEWID"), getCRViewID(viewName), QueryConstants.EQUAL)).getRows("Ptrx_CustomReportAccounts"); it.hasNext();) {
			Long id = (Long) it.next().get("RESOURCEID");
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** The ids of the accounts of the resource that the report of this view holds. */
	public static ArrayList getCustomReportResAccountIds(String viewName, Long resourceId) throws DataAccessException {
		ArrayList<Long> ids = new ArrayList<Long>();
		// The ACCOUNTID not-null condition skips rows that record only the resource and no
		// account.
		Criteria criteria = new Criteria(new Column("Ptrx_CustomReportAccounts", "CRVIEWID"), getCRViewID(viewName), QueryConstants.EQUAL)
				.and(new Column("Ptrx_CustomReportAccounts", "RESOURCEID"), resourceId, QueryConstants.EQUAL).and(new Column("Ptrx_CustomReportAccounts", "ACCOUNTID"), null, QueryConstants.NOT_EQUAL);
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_CustomReportAccounts", criteria).getRows("Ptrx_CustomReportAccounts"); it.hasNext();) {
			ids.add((Long) it.next().get("ACCOUNTID"));
		}
		return ids;
	}

	/** Deletes the custom reports with their views, audited as done by the signed-in user; answers false when that fails. */
	public static boolean bulkDeleteReports(String[] crViewIds, String ipAddress) {
		try {
			deleteCustomReport(crViewIds, AuthUtil.getUserCredential().getLoginName(), ipAddress);
			return true;
		} catch (Exception e) {
			// Any exception, including one from the credential lookup, is logged at INFO level and
			// reported as false.
			log.log(Level.INFO, e.getMessage(), e);
			return false;
		}
	}

	/** Deletes the custom reports with their views (the report's view and its Xls view), and audits each by its name. */
	public static void deleteCustomReport(String[] crViewIds, String loginUser, String ipAddress) throws DataAccessException {
		// A non-numeric id throws NumberFormatException here, before anything is deleted.
		Long[] ids = new Long[crViewIds.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Long.valueOf(crViewIds[i]);
		}
		Criteria criteria = new Criteria(new Column("Ptrx_CustomReport", "CRVIEWID"), ids, QueryConstants.IN);
		// The reports are read before the delete so that their names are still available for the
		// audit after the rows are gone.
		DataObject reports = PersistenceHandler.getObjects("Ptrx_CustomReport", criteria);
		ArrayList<String> views = new ArrayList<String>();
		for (Iterator<Row> it = reports.getRows("Ptrx_CustomReport"); it.hasNext();) {
			String viewName = (String) it.next().get("VIEWNAME");
			views.add(viewName);
			// Each report owns two views; for example, view "Rep1" also has "XlsRep1", and both
			// are deleted.
			views.add("Xls" + viewName);
		}
		// The view configurations are deleted first, then the report rows, using the same criteria
		// that selected them.
		PersistenceHandler.delete(new Criteria(new Column("ViewConfiguration", "VIEWNAME"), views, QueryConstants.IN));
		PersistenceHandler.delete(criteria);
		for (Iterator<Row> it = reports.getRows("Ptrx_CustomReport"); it.hasNext();) {
			PersistenceHandler.userAudit((String) it.next().get("REPORTNAME"), loginUser, ipAddress, AuditConstants.customReportDeleted);
		}
	}
}
