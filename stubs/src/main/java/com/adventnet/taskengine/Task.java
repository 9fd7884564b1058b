/* Stand-in for the outside task engine's task (no registry serves it): the work a workflow names, run once
   for each Task_Input row of a due schedule. */
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

public interface Task {
	void executeTask(Row taskInput) throws Exception;
}
