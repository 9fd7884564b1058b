package com.adventnet.passtrix;

/**
 * What a schedule runs and when: its name, the workflow it runs, its type (Once, Daily, Weekly or Monthly),
 * the time of a Once run, the time of day (minutes after midnight) and the day of the week or month.
 */
public class ScheduleContext {

	private String scheduleName;
	private String workFlowName;
	private String scheduleType;
	private Long startTime;
	private Integer timeOfDay;
	private Integer dayOfWeek;
	private Integer dayOfMonth;

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getWorkFlowName() {
		return workFlowName;
	}

	public void setWorkFlowName(String workFlowName) {
		this.workFlowName = workFlowName;
	}

	public String getScheduleType() {
		return scheduleType;
	}

	public void setScheduleType(String scheduleType) {
		this.scheduleType = scheduleType;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}

	public Integer getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(Integer timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	public Integer getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(Integer dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public Integer getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(Integer dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}
}
