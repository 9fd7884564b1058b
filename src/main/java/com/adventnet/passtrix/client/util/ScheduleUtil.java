package com.adventnet.passtrix.client.util;

import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ScheduleContext;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds, stores and removes schedules (the Schedule and Task_Input tables) that the task engine runs.
 */
public class ScheduleUtil {

	/** Schedules that ran their last time are removed with their task input. */
	public static void removeCompletedSchedules() {
		try {
			PersistenceHandler.delete(new Criteria(new Column("Schedule", "STATUS"), "COMPLETED", QueryConstants.EQUAL));
		} catch (DataAccessException e) {
			Logger.getLogger(ScheduleUtil.class.getName()).severe("Completed schedules could not be removed: " + e);
		}
	}

	private ScheduleContext scheduleContext;

	/** The time of a date (yyyy-MM-dd) and a time of day (H:m) in the server's time zone. */
	public long getTimeInMillis(String date, String time) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m");
		format.setLenient(false);
		return format.parse(date + " " + time).getTime();
	}

	/** A schedule that runs once, now. */
	public ScheduleContext constructScheduleContext() {
		ScheduleContext context = new ScheduleContext();
		context.setScheduleType("Once");
		context.setStartTime(System.currentTimeMillis());
		return context;
	}

	/**
	 * The schedule the request asks for: scheduleType Once (on onceStartDate), Daily, Weekly (on dayOfWeek,
	 * 1 = Sunday) or Monthly (on dayOfMonth), at startTimeH:startTimeM.
	 */
	public ScheduleContext constructScheduleContext(HttpServletRequest request) throws ParseException {
		ScheduleContext context = new ScheduleContext();
		String type = request.getParameter("scheduleType");
		int hour = Integer.parseInt(request.getParameter("startTimeH"));
		int minute = Integer.parseInt(request.getParameter("startTimeM"));
		context.setScheduleType(type);
		context.setTimeOfDay(hour * 60 + minute);
		if ("Once".equals(type)) {
			context.setStartTime(getTimeInMillis(request.getParameter("onceStartDate"), hour + ":" + minute));
		} else if ("Weekly".equals(type)) {
			context.setDayOfWeek(Integer.valueOf(request.getParameter("dayOfWeek")));
		} else if ("Monthly".equals(type)) {
			context.setDayOfMonth(Integer.valueOf(request.getParameter("dayOfMonth")));
		} else if (!"Daily".equals(type)) {
			throw new IllegalArgumentException("Unknown schedule type " + type);
		}
		return context;
	}

	public void setScheduleContext(ScheduleContext scheduleContext) {
		this.scheduleContext = scheduleContext;
	}

	/** The input of a group's password export: the group and how often it runs. */
	public DataObject getExportGroupPasswordsTaskInput(Long groupId, String scheduleType) {
		DataObject taskInput = PersistenceHandler.persistence.constructDataObject();
		Row row = new Row("Task_Input");
		row.set("GROUPID", groupId);
		row.set("SCHEDULE_TYPE", scheduleType);
		taskInput.addRow(row);
		return taskInput;
	}

	/** Stores the schedule of the context set before, and the task input under it, from its first run on. */
	public void startSchedule(DataObject taskInput) throws DataAccessException {
		ScheduleContext context = scheduleContext;
		Row schedule = new Row("Schedule");
		schedule.set("SCHEDULE_NAME", context.getScheduleName());
		schedule.set("WORKFLOW_NAME", context.getWorkFlowName());
		schedule.set("SCHEDULE_TYPE", context.getScheduleType());
		schedule.set("START_TIME", context.getStartTime());
		schedule.set("TIME_OF_DAY", context.getTimeOfDay());
		schedule.set("DAY_OF_WEEK", context.getDayOfWeek());
		schedule.set("DAY_OF_MONTH", context.getDayOfMonth());
		schedule.set("NEXT_RUN", "Once".equals(context.getScheduleType()) ? context.getStartTime()
				: Scheduler.nextRun(context.getScheduleType(), context.getTimeOfDay(), context.getDayOfWeek(), context.getDayOfMonth(), System.currentTimeMillis()));
		schedule.set("STATUS", "SCHEDULED");
		DataObject dobj = PersistenceHandler.persistence.constructDataObject();
		dobj.addRow(schedule);
		PersistenceHandler.persistence.add(dobj);
		for (Iterator<Row> it = taskInput.getRows("Task_Input"); it.hasNext();) {
			it.next().set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
		}
		PersistenceHandler.persistence.add(taskInput);
	}

	/** The task instance of the schedule with this name, or null when there is none. */
	public static Long getTaskInstanceId(String scheduleName) throws DataAccessException {
		Object scheduleId = PersistenceHandler.getObjects("Schedule", "SCHEDULE_NAME", scheduleName).getFirstValue("Schedule", "SCHEDULE_ID");
		return scheduleId == null ? null : (Long) PersistenceHandler.getObjects("Task_Input", "SCHEDULE_ID", scheduleId).getFirstValue("Task_Input", "INSTANCE_ID");
	}

	/** Removes the task instance with its schedule (and, with them, what is kept of the instance). */
	public void deleteSchedule(String instanceId) throws DataAccessException {
		Object scheduleId = PersistenceHandler.getObjects("Task_Input", "INSTANCE_ID", Long.valueOf(instanceId)).getFirstValue("Task_Input", "SCHEDULE_ID");
		PersistenceHandler.delete(new Criteria(new Column("Task_Input", "INSTANCE_ID"), Long.valueOf(instanceId), QueryConstants.EQUAL));
		if (scheduleId != null) {
			PersistenceHandler.delete(new Criteria(new Column("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		}
	}

}
