package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

public class UserDefinedFields {

	/**
	 * The files uploaded for the file fields of accounts: [the custom field values, each file field taking its file's
	 * name; each file field's content]; empty when none was uploaded.
	 */
	public static ArrayList addAccountAddnlFileContents(HttpServletRequest request, HashMap udfHash, org.apache.struts.action.ActionForm form) throws Exception {
		ArrayList result = new ArrayList();
		List<com.adventnet.iam.security.UploadedFileItem> files = (List<com.adventnet.iam.security.UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
		List<Object> fileFields = new ArrayList<Object>();
		for (Iterator<Row> it = PersistenceHandler.getObjects("Ptrx_AddnlFileLabelMap", "TABLENAME", "Ptrx_Account").getRows("Ptrx_AddnlFileLabelMap"); it.hasNext();) {
			fileFields.add(it.next().get("COLUMNNAME"));
		}
		HashMap values = udfHash == null ? new HashMap() : new HashMap(udfHash);
		HashMap<String, java.io.InputStream> contents = new HashMap<String, java.io.InputStream>();
		for (com.adventnet.iam.security.UploadedFileItem file : files == null ? new ArrayList<com.adventnet.iam.security.UploadedFileItem>() : files) {
			if (fileFields.contains(file.getFieldName())) {
				values.put(file.getFieldName(), file.getFileName());
				contents.put(file.getFieldName(), new java.io.FileInputStream(file.getUploadedFile()));
			}
		}
		if (!contents.isEmpty()) {
			result.add(values);
			result.add(contents);
		}
		return result;
	}

	/** The views that show the custom fields of accounts and of resources. */
	private static final String[] ACCOUNT_VIEWS = {"GroupPasswords", "PasswordGroupView", "PasswordGroupViewKey"};
	private static final String[] RESOURCE_VIEWS = {"CriteriaResourceFilter", "GroupPasswords"};

	/** The columns chosen for a category's view (VIEWCOLS) and their headers (DISPCOLS): the label sent for each. */
	public static HashMap getViewColumns(HttpServletRequest request) {
		HashMap hash = new HashMap();
		String[] viewCols = AuthorizationUtil.getParameterValues(request, "VIEWCOLS");
		String[] dispCols = viewCols == null ? null : new String[viewCols.length];
		for (int i = 0; dispCols != null && i < viewCols.length; i++) {
			dispCols[i] = request.getParameter(viewCols[i]);
		}
		hash.put("VIEWCOLS", viewCols);
		hash.put("DISPCOLS", dispCols);
		return hash;
	}

	/** The columns of a column list, in their order. */
	public static List<Row> getColumns(Long confId) throws DataAccessException {
		List<Row> rows = new ArrayList<Row>();
		DataObject dobj = PersistenceHandler.getObjects("ACColumnConfiguration", new Criteria(new Column("ACColumnConfiguration", "NAME_NO"), confId, QueryConstants.EQUAL));
		for (Iterator<Row> it = dobj.getRows("ACColumnConfiguration"); it.hasNext();) {
			rows.add(it.next());
		}
		rows.sort(Comparator.comparing(r -> (Integer) r.get("COLUMNINDEX")));
		return rows;
	}

	/** The Ember client shows the visible columns of the list, in their order. */
	public static void addEmberColumnConfiguration(Long confId) throws DataAccessException {
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		for (Row column : getColumns(confId)) {
			if (Boolean.TRUE.equals(column.get("VISIBLE"))) {
				Row row = new Row("EmberColumnConfiguration");
				row.set("NAME_NO", confId);
				row.set("COLUMNALIAS", column.get("COLUMNALIAS"));
				row.set("COLUMNINDEX", column.get("COLUMNINDEX"));
				dobj.addRow(row);
			}
		}
		PersistenceHandler.persistence.add(dobj);
	}

	/** The header and the transformer of each column the Ember client shows. */
	public static void addEmberColumnConfigurationProperties(Long confId) throws DataAccessException {
		DataObject ember = PersistenceHandler.getObjects("EmberColumnConfiguration", new Criteria(new Column("EmberColumnConfiguration", "NAME_NO"), confId, QueryConstants.EQUAL));
		Map<Object, Row> columns = new HashMap<Object, Row>();
		for (Row column : getColumns(confId)) {
			columns.put(column.get("COLUMNALIAS"), column);
		}
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		for (Iterator<Row> it = ember.getRows("EmberColumnConfiguration"); it.hasNext();) {
			Row column = columns.get(it.next().get("COLUMNALIAS"));
			addProperty(dobj, confId, column, "displayName", "DISPLAYNAME");
			addProperty(dobj, confId, column, "transformer", "TRANSFORMER");
		}
		PersistenceHandler.persistence.add(dobj);
	}

	private static void addProperty(DataObject dobj, Long confId, Row column, String property, String columnName) {
		if (column.get(columnName) != null) {
			Row row = new Row("EmberColumnConfigurationProperties");
			row.set("NAME_NO", confId);
			row.set("COLUMNALIAS", column.get("COLUMNALIAS"));
			row.set("PROPERTYNAME", property);
			row.set("PROPERTYVALUE", column.get(columnName));
			dobj.addRow(row);
		}
	}

	private static DataObject findColumns(Long confId, Object columnAliases, int comparator) throws DataAccessException {
		Criteria crit = new Criteria(new Column("ACColumnConfiguration", "COLUMNALIAS"), columnAliases, comparator);
		return PersistenceHandler.getObjects("ACColumnConfiguration", confId == null ? crit : crit.and(new Column("ACColumnConfiguration", "NAME_NO"), confId, QueryConstants.EQUAL));
	}

	/** Sets whether the given columns of the list can be searched and sorted ("true" or "false"). */
	public static void UpdateACColumnConfigurationSearchAndSort(Long confId, String[] columnAliases, String searchEnabled, String sortEnabled) throws DataAccessException {
		setSearchAndSort(findColumns(confId, columnAliases, QueryConstants.IN), Boolean.valueOf(searchEnabled), Boolean.valueOf(sortEnabled));
	}

	private static void setSearchAndSort(DataObject dobj, Boolean searchEnabled, Boolean sortEnabled) throws DataAccessException {
		for (Iterator<Row> it = dobj.getRows("ACColumnConfiguration"); it.hasNext();) {
			Row row = it.next();
			row.set("SEARCHENABLED", searchEnabled);
			row.set("SORTENABLED", sortEnabled);
		}
		PersistenceHandler.update(dobj);
	}

	/** Sets the style of a column of the list and whether its header is hidden. */
	public static void UpdateACColumnConfigurationCSSAndHeaderInvisible(Long confId, String columnAlias, String cssClass, boolean headerInvisible) throws DataAccessException {
		DataObject dobj = findColumns(confId, columnAlias, QueryConstants.EQUAL);
		for (Iterator<Row> it = dobj.getRows("ACColumnConfiguration"); it.hasNext();) {
			Row row = it.next();
			row.set("CSSCLASS", cssClass);
			row.set("HEADERINVISIBLE", headerInvisible);
		}
		PersistenceHandler.update(dobj);
	}

	/** Stores the fields of a personal category (isUDF, its id given) sent as COLUMN_... = label; those not sent are removed. */
	public static void updateCustomFieldTable(String tableName, HttpServletRequest request, boolean isUDF, Long udfAccountId) throws DataAccessException {
		storeCustomFields(tableName, request, isUDF ? udfAccountId : null, true);
	}

	/**
	 * Stores the custom fields of accounts or resources sent as COLUMN_... = label (a blank label: no field);
	 * removeUnsent drops the fields not sent. A field of accounts or resources (not isUDF) sent with
	 * TYPE_COLUMN_...=File is a file field: its label goes to the label map of file fields.
	 */
	public static void updateCustomFieldTable(String tableName, HttpServletRequest request, boolean isUDF, boolean removeUnsent) throws DataAccessException {
		storeCustomFields(tableName, request, null, removeUnsent);
		if (isUDF) {
			return;
		}
		String entityTable = "Ptrx_AccountCustomAttribute".equals(tableName) ? "Ptrx_Account" : "Ptrx_Resource";
		DataObject labels = PersistenceHandler.persistence.constructDataObject();
		for (Map.Entry<String, String> field : getSentFields(request).entrySet()) {
			if ("File".equalsIgnoreCase(request.getParameter("TYPE_" + field.getKey()))) {
				Row row = new Row("Ptrx_AddnlFileLabelMap");
				row.set("TABLENAME", entityTable);
				row.set("COLUMNNAME", field.getKey());
				row.set("ALIASNAME", field.getValue());
				labels.addRow(row);
			}
		}
		PersistenceHandler.persistence.add(labels);
	}

	private static void storeCustomFields(String tableName, HttpServletRequest request, Long udfAccountId, boolean removeUnsent) throws DataAccessException {
		Map<String, String> fields = getSentFields(request);
		DataObject dobj = PersistenceHandler.getObjects(tableName, udfAccountId == null ? null : new Criteria(new Column(tableName, "UDFACCOUNTID"), udfAccountId, QueryConstants.EQUAL));
		for (Iterator<Row> it = dobj.getRows(tableName); it.hasNext();) {
			Row row = it.next();
			String label = fields.remove(row.get("COLUMNNAME"));
			if (label != null) {
				row.set("ALIASNAME", label);
			} else if (removeUnsent) {
				dobj.deleteRow(row);
			}
		}
		for (Map.Entry<String, String> field : fields.entrySet()) {
			Row row = new Row(tableName);
			if (udfAccountId != null) {
				row.set("UDFACCOUNTID", udfAccountId);
			}
			row.set("COLUMNNAME", field.getKey());
			row.set("ALIASNAME", field.getValue());
			dobj.addRow(row);
		}
		PersistenceHandler.update(dobj);
	}

	/** The custom fields sent with the request: column name to label, blank labels left out, by column name. */
	private static TreeMap<String, String> getSentFields(HttpServletRequest request) {
		TreeMap<String, String> fields = new TreeMap<String, String>();
		for (Object entry : PersistenceHandler.getCustomFieldHash(request).entrySet()) {
			Map.Entry<String, String> field = (Map.Entry<String, String>) entry;
			if (field.getValue() != null && !field.getValue().trim().isEmpty()) {
				fields.put(field.getKey(), field.getValue().trim());
			}
		}
		return fields;
	}

	public static void deleteLabelMapsAdditionalAccountFileFields() throws DataAccessException {
		PersistenceHandler.delete(new Criteria(new Column("Ptrx_AddnlFileLabelMap", "TABLENAME"), "Ptrx_Account", QueryConstants.EQUAL));
	}

	public static void deleteLabelMapsAdditionalResourceFileFields() throws DataAccessException {
		PersistenceHandler.delete(new Criteria(new Column("Ptrx_AddnlFileLabelMap", "TABLENAME"), "Ptrx_Resource", QueryConstants.EQUAL));
	}

	/** The custom columns of accounts are named ACC_COLUMN_..., those of resources RES_COLUMN_..., in every view. */
	public static void deleteAccountUDFColumnsFromAllViews() throws DataAccessException {
		PersistenceHandler.delete(new Criteria(new Column("ACColumnConfiguration", "COLUMNALIAS"), "ACC_COLUMN_*", QueryConstants.LIKE));
	}

	public static void deleteResourceUDFColumnsFromAllViews() throws DataAccessException {
		PersistenceHandler.delete(new Criteria(new Column("ACColumnConfiguration", "COLUMNALIAS"), "RES_COLUMN_*", QueryConstants.LIKE));
	}

	public static void addNewAccountUDFColumnsForAllViews(HttpServletRequest request) throws DataAccessException {
		addUDFColumns(ACCOUNT_VIEWS, "ACC_", getSentFields(request));
	}

	public static void addNewResourceUDFColumnsForAllViews(HttpServletRequest request) throws DataAccessException {
		addUDFColumns(RESOURCE_VIEWS, "RES_", getSentFields(request));
	}

	/** Appends a column per field to the views (of the organization in the thread) and their personalized copies. */
	private static void addUDFColumns(String[] views, String prefix, Map<String, String> fields) throws DataAccessException {
		for (String view : views) {
			String viewName = MSPUtil.getViewName(view);
			List<String> names = getPersViewList(viewName);
			names.add(0, viewName);
			for (String name : names) {
				for (Map.Entry<String, String> field : fields.entrySet()) {
					addColumn(name, prefix + field.getKey(), field.getValue());
				}
			}
		}
	}

	/** Appends a column to the column list of the view, making the list when the view has none. */
	public static void addColumn(String viewName, String columnAlias, String displayName) throws DataAccessException {
		DataObject list = PersistenceHandler.getObjects("ACColumnConfigurationList", new Criteria(new Column("ACColumnConfigurationList", "NAME"), viewName, QueryConstants.EQUAL));
		Long confId = (Long) list.getFirstValue("ACColumnConfigurationList", "NAME_NO");
		if (confId == null) {
			Row row = new Row("ACColumnConfigurationList");
			row.set("NAME", viewName);
			list.addRow(row);
			PersistenceHandler.persistence.add(list);
			confId = (Long) row.get("NAME_NO");
		}
		List<Row> columns = getColumns(confId);
		Row row = new Row("ACColumnConfiguration");
		row.set("NAME_NO", confId);
		row.set("COLUMNALIAS", columnAlias);
		row.set("COLUMNINDEX", columns.isEmpty() ? 0 : (Integer) columns.get(columns.size() - 1).get("COLUMNINDEX") + 1);
		row.set("DISPLAYNAME", displayName);
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(row);
		PersistenceHandler.persistence.add(dobj);
	}

	/** Drops the columns a user chose for the table view, so that it shows the columns of its configuration. */
	public static void deleteACTableColumns(String viewName) throws DataAccessException {
		PersistenceHandler.delete(new Criteria(new Column("ACTableColumns", "VIEWNAME"), viewName, QueryConstants.EQUAL));
	}

	/** The names of the personalized copies of the view. */
	public static ArrayList getPersViewList(String viewName) throws DataAccessException {
		ArrayList<String> list = new ArrayList<String>();
		DataObject dobj = PersistenceHandler.getObjects("PersonalizedViewMap", new Criteria(new Column("PersonalizedViewMap", "ORIGVIEWNAME"), viewName, QueryConstants.EQUAL));
		for (Iterator<Row> it = dobj.getRows("PersonalizedViewMap"); it.hasNext();) {
			list.add((String) it.next().get("PERSVIEWNAME"));
		}
		return list;
	}

	/** File fields hold files: their columns can be neither searched nor sorted in any view. */
	public static void disableAccAddnlFileFields() throws DataAccessException {
		disableFileFields("Ptrx_Account", "ACC_");
	}

	public static void disableResAddnlFileFields() throws DataAccessException {
		disableFileFields("Ptrx_Resource", "RES_");
	}

	private static void disableFileFields(String entityTable, String prefix) throws DataAccessException {
		List<String> aliases = new ArrayList<String>();
		DataObject labels = PersistenceHandler.getObjects("Ptrx_AddnlFileLabelMap", new Criteria(new Column("Ptrx_AddnlFileLabelMap", "TABLENAME"), entityTable, QueryConstants.EQUAL));
		for (Iterator<Row> it = labels.getRows("Ptrx_AddnlFileLabelMap"); it.hasNext();) {
			aliases.add(prefix + it.next().get("COLUMNNAME"));
		}
		setSearchAndSort(findColumns(null, aliases, QueryConstants.IN), Boolean.FALSE, Boolean.FALSE);
	}

	/** In the MSP edition the user list shows each user's organization. */
	public static void updateUserListViewWithOrgName() throws DataAccessException {
		DataObject list = PersistenceHandler.getObjects("ACColumnConfigurationList", new Criteria(new Column("ACColumnConfigurationList", "NAME"), "UserListView", QueryConstants.EQUAL));
		Long confId = (Long) list.getFirstValue("ACColumnConfigurationList", "NAME_NO");
		if (confId == null || findColumns(confId, "ORGNAME", QueryConstants.EQUAL).size("ACColumnConfiguration") == 0) {
			addColumn("UserListView", "ORGNAME", I18NUserUtil.getMsg("java.UserDefinedFields.Organization"));
		}
	}
}
