// Stand-in for org.jivesoftware.smack.SmackAndroid, the set-up class of an Android repackaging
// of Smack 3 that no registry serves. Plain Smack 3.2.1 needs no set-up on this JVM, so init
// only hands back an instance.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
	private static SmackAndroid instance;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			instance = new SmackAndroid();
		}
		return instance;
	}
}
