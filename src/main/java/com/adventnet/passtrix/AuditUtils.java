package com.adventnet.passtrix;

import java.util.Iterator;
import com.adventnet.taskengine.Scheduler;

import java.lang.reflect.Field;
import com.adventnet.passtrix.utils.I18NUtil;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class AuditUtils {

	/** Repeating schedules whose time passed while the server was down run next at their next time, not all at once now. */
	public static void reconfigureAuditSchedules() throws DataAccessException {
		DataObject schedules = PersistenceHandler.getObjects("Schedule", null);
		long now = System.currentTimeMillis();
		for (Iterator<Row> it = schedules.getRows("Schedule"); it.hasNext();) {
			Row schedule = it.next();
			Long nextRun = (Long) schedule.get("NEXT_RUN");
			Long next = Scheduler.nextRun((String) schedule.get("SCHEDULE_TYPE"), (Integer) schedule.get("TIME_OF_DAY"), (Integer) schedule.get("DAY_OF_WEEK"), (Integer) schedule.get("DAY_OF_MONTH"), now);
			if (nextRun != null && nextRun < now && next != null) {
				schedule.set("NEXT_RUN", next);
				schedules.updateRow(schedule);
			}
		}
		PersistenceHandler.update(schedules);
	}

	private static void addOperations(boolean mspOnly) throws Exception {
		DataObject operations = PersistenceHandler.getObjects("Ptrx_AuditOperation", null);
		for (Field field : AuditConstants.class.getFields()) {
			String type = (String) field.get(null);
			boolean msp = type.contains("Organization");
			if (msp == mspOnly && PersistenceHandler.getRowCount("Ptrx_AuditOperation", "OPERATIONTYPE", type) == 0) {
				Row row = new Row("Ptrx_AuditOperation");
				row.set("OPERATIONTYPE", type);
				row.set("DISPLAYNAME", I18NUtil.getMsg("audit." + field.getName()).startsWith("audit.") ? type : I18NUtil.getMsg("audit." + field.getName()));
				row.set("ISMSP", msp);
				operations.addRow(row);
			}
		}
		PersistenceHandler.update(operations);
	}

	/** The audit operations and their display names, for the audit views to list and filter by. */
	public static void populateI18NData() throws Exception {
		addOperations(false);
	}

	/** The audit operations of organizations, in the MSP edition. */
	public static void populateMspI18NData(boolean isColdStart) throws Exception {
		if (MSPUtil.isMSPEnabled) {
			addOperations(true);
		}
	}

	/** Records which user made the schedule of the task instance. */
	public static void addScheduleUserMapping(Long instanceId, Long userId, String scheduleName) throws DataAccessException {
		Row row = new Row("Ptrx_ScheduleUserMapping");
		row.set("INSTANCE_ID", instanceId);
		row.set("USERID", userId);
		row.set("SCHEDULE_NAME", scheduleName);
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(row);
		PersistenceHandler.persistence.add(dobj);
	}

}
