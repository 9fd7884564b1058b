package com.adventnet.passtrix.tasks;

import com.adventnet.passtrix.utils.PMPOfflineUtils;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;

/**
 * The work of the ExportGroupPasswordsWorkFlow: exports the passwords of the task input's group.
 */
public class ExportGroupPasswordsTask implements Task {

	public void executeTask(Row taskInput) throws Exception {
		PMPOfflineUtils.exportGroupPasswordsHTML((Long) taskInput.get("GROUPID"));
	}
}
