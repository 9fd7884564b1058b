package com.adventnet.passtrix;

import com.adventnet.taskengine.Scheduler;

import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class ViewScheduleDetails {

	/** The daily schedule, at 00:30, that moves log files older than a week into logs/archive. */
	public static void addArchiveLogFilesSch() throws DataAccessException {
		Row schedule = new Row("Schedule");
		schedule.set("SCHEDULE_NAME", "ArchiveLogFiles");
		schedule.set("WORKFLOW_NAME", "ArchiveLogFilesWorkFlow");
		schedule.set("SCHEDULE_TYPE", "Daily");
		schedule.set("TIME_OF_DAY", 30);
		schedule.set("NEXT_RUN", Scheduler.nextRun("Daily", 30, null, null, System.currentTimeMillis()));
		schedule.set("STATUS", "SCHEDULED");
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(schedule);
		PersistenceHandler.persistence.add(dobj);
		Row input = new Row("Task_Input");
		input.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		input.set("SCHEDULE_TYPE", "Daily");
		dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(input);
		PersistenceHandler.persistence.add(dobj);
	}

	/**
	 * Records how a task instance is named in lists and audits: a message key (isI18N) or plain text, of the
	 * given schedule type, with the argument filled into it when hasArgument.
	 */
	public static void addScheduleDisplayName(Long instanceId, String displayName, int scheduleType, boolean isI18N, String argument, boolean hasArgument) throws DataAccessException {
		Row row = new Row("Ptrx_ScheduleDisplayName");
		row.set("INSTANCE_ID", instanceId);
		row.set("DISPLAYKEY", displayName);
		row.set("SCHEDULETYPE", scheduleType);
		row.set("ISI18N", isI18N);
		row.set("ARGUMENT", hasArgument ? argument : null);
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(row);
		PersistenceHandler.persistence.add(dobj);
	}

	/** The name of the task instance as the resource audit records it, or null when it has none. */
	public static String getResAuditSchDisplayName(Long instanceId) throws DataAccessException {
		Row row = PersistenceHandler.getObjects("Ptrx_ScheduleDisplayName", "INSTANCE_ID", instanceId).getFirstRow("Ptrx_ScheduleDisplayName");
		if (row == null) {
			return null;
		}
		String name = (String) row.get("DISPLAYKEY");
		Object argument = row.get("ARGUMENT");
		if (Boolean.TRUE.equals(row.get("ISI18N"))) {
			return argument == null ? I18NUtil.getMsg(name) : I18NUtil.getMsg(name, argument);
		}
		return argument == null ? name : name + " " + argument;
	}

}
