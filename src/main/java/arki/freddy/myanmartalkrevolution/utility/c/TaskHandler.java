/*
 * On the handler's looper, what 1 finishes the task with the single result in params[0], and what
 * 2 passes the whole params array to onProgressUpdate.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

import android.os.Handler;
import android.os.Message;

class TaskHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		TaskMessage result = (TaskMessage) msg.obj;
		switch (msg.what) {
		case 1:
			result.task.finish(result.params[0]);
			break;
		case 2:
			result.task.onProgressUpdate(result.params);
			break;
		default:
			break;
		}
	}
}
