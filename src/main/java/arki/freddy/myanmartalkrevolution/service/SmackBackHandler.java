/*
 * Forwards each queued message to SmackBackService.handleIntent, with the intent in obj and the
 * start id in arg1, so intents run one at a time on the service's background thread.
 */
package arki.freddy.myanmartalkrevolution.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * @category Xmpp Service
 * 
 */

final class SmackBackHandler extends Handler {
	final SmackBackService service;
 
	public SmackBackHandler(final SmackBackService service,final Looper looper) {
		super(looper);
		
		this.service = service;
	}
 
	@Override
	public void handleMessage(final Message msg) {
		service.handleIntent((Intent) msg.obj, msg.arg1);
	}
}
