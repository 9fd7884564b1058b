/* Stand-in for the outside task engine's scheduler (no registry serves it): a daemon thread that, every
   interval, runs each Schedule that was due by its previous poll (so the request that made it has finished)
   through the Task class that WorkFlow names for its workflow, once per Task_Input row, then records the run
   and the next one. Schedule types: Once, Daily, Weekly (DAY_OF_WEEK, 1 = Sunday), Monthly (DAY_OF_MONTH). */
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
	private static Thread thread;

	public static synchronized void start(long intervalSeconds) {
		if (thread != null) {
			return;
		}
		thread = new Thread(() -> {
			long previousPoll = System.currentTimeMillis();
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(intervalSeconds * 1000);
				} catch (InterruptedException e) {
					return;
				}
				long poll = System.currentTimeMillis();
				runDue(previousPoll);
				previousPoll = poll;
			}
		}, "Scheduler");
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	/** The first time after the given one at which a repeating schedule runs; null for a Once schedule. */
	public static Long nextRun(String type, Integer timeOfDay, Integer dayOfWeek, Integer dayOfMonth, long after) {
		if (!"Daily".equals(type) && !"Weekly".equals(type) && !"Monthly".equals(type)) {
			return null;
		}
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(after);
		next.set(Calendar.HOUR_OF_DAY, timeOfDay / 60);
		next.set(Calendar.MINUTE, timeOfDay % 60);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		while (next.getTimeInMillis() <= after || ("Weekly".equals(type) && next.get(Calendar.DAY_OF_WEEK) != dayOfWeek)
				|| ("Monthly".equals(type) && next.get(Calendar.DAY_OF_MONTH) != dayOfMonth)) {
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		return next.getTimeInMillis();
	}

	static void runDue(long dueBy) {
		Persistence persistence = new Persistence();
		List<Object[]> due = new ArrayList<Object[]>();
		try (Connection con = PersistenceInitializer.getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT s.SCHEDULE_ID, s.SCHEDULE_TYPE, s.TIME_OF_DAY, s.DAY_OF_WEEK, s.DAY_OF_MONTH, w.CLASSNAME"
						+ " FROM Schedule s JOIN WorkFlow w ON w.WORKFLOW_NAME = s.WORKFLOW_NAME WHERE s.NEXT_RUN <= ?")) {
			ps.setLong(1, dueBy);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					due.add(new Object[] { rs.getLong(1), rs.getString(2), (Integer) rs.getObject(3), (Integer) rs.getObject(4), (Integer) rs.getObject(5), rs.getString(6) });
				}
			}
			for (Object[] schedule : due) {
				DataObject inputs = persistence.get("Task_Input", new Criteria(new Column("Task_Input", "SCHEDULE_ID"), schedule[0], QueryConstants.EQUAL));
				for (Iterator<Row> it = inputs.getRows("Task_Input"); it.hasNext();) {
					Row input = it.next();
					try {
						((Task) Class.forName((String) schedule[5]).getDeclaredConstructor().newInstance()).executeTask(input);
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Task " + input.get("INSTANCE_ID") + " of schedule " + schedule[0] + " failed", e);
					}
				}
				long now = System.currentTimeMillis();
				Long next = nextRun((String) schedule[1], (Integer) schedule[2], (Integer) schedule[3], (Integer) schedule[4], now);
				try (PreparedStatement update = con.prepareStatement("UPDATE Schedule SET LAST_RUN = ?, NEXT_RUN = ?, STATUS = ? WHERE SCHEDULE_ID = ?")) {
					update.setLong(1, now);
					update.setObject(2, next);
					update.setString(3, next == null ? "COMPLETED" : "SCHEDULED");
					update.setLong(4, (Long) schedule[0]);
					update.executeUpdate();
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Running the due schedules failed", e);
		}
	}
}
