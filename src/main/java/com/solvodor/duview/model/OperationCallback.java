/*
 * Receives a finished task, the item id it concerned, and a result flag.
 */
package com.solvodor.duview.model;

import com.solvodor.duview.task.Task;

public interface OperationCallback {
	public void onComplete(Task task,String vodId,boolean actual);
}
