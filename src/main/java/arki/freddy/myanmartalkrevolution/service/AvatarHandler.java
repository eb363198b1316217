/*
 * Fetches and caches contact avatars on a background looper: each message carries an account
 * string, and the handler downloads that account's vCard over the session's XMPP connection only
 * when no cached file exists yet. Fetched image bytes are written into the app's avatar folder,
 * and an ACTION_PHOTO broadcast tells the app's own components which account changed. The static
 * set XmppManager.loadingAvatars is shared state that stops the same account from being fetched
 * twice at once; the account is added before work starts and removed on each normal exit.
 * isInAvatarDir rejects account names whose file would resolve outside the avatar folder.
 */
package arki.freddy.myanmartalkrevolution.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import arki.freddy.myanmartalkrevolution.utility.b.FileUtil;

import java.io.File;
import java.io.IOException;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

/**
 * @category Xmpp Session
 * 
 */

class AvatarHandler extends Handler {
	final XmppManager session;

	public AvatarHandler(final XmppManager session, final Looper looper) {
		super(looper);
		this.session = session;
	}
    
	@Override
	public void handleMessage(final Message msg) {
		// The sender must put the account string in msg.obj; it is used both as the vCard address
		// and as the cached file name.
		final String account = (String) msg.obj;
		if (XmppManager.loadingAvatars.contains(account))
			return;
        
		XmppManager.loadingAvatars.add(account);
		
		final String avatarPath = session.app.getAvatarFolder();
		// No separator is inserted, so the folder path is expected to end with one, e.g.
		// "/data/av/" plus "bob@x" gives "/data/av/bob@x".
		final String fileName = avatarPath + account;
		// An account such as "../x" would give "/data/x", which is outside "/data/av/", so it is
		// dropped and its loading mark is cleared.
		if (!isInAvatarDir(avatarPath, fileName)) {
			XmppManager.loadingAvatars.remove(account);
			return;
		}
		if (!FileUtil.exists(fileName)) {
			final ProviderManager pm = ProviderManager.getInstance();
			// Registers the vcard-temp parser only once, so repeated avatar loads do not add it
			// again.
			if (pm.getIQProvider("vCard", "vcard-temp") == null)
				pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());

			// This timeout is a global Smack setting, so it also applies to every other request on
			// all connections.
			SmackConfiguration.setPacketReplyTimeout(100000);
			final VCard vCard = new VCard();
            
			try {
				vCard.load(session.connection, account);
			}catch(Exception e){
				// A failed load is only logged; the empty vCard then falls through to the
				// no-avatar branch below.
				Log.e("avatar", e.toString());
			}
            
			final byte[] bytes = vCard.getAvatar();
			if (bytes == null) {
				FileUtil.deleteFile(session.context, fileName);
			}else {
				FileUtil.writeBytes(session.context, fileName, bytes);
                
				final Bundle extras = new Bundle();
				extras.putString("RESPONSE_USER_ID", session.userId);
				extras.putString("RESPONSE_DATA", account);
                
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("ACTION_PHOTO");
				// Limiting the broadcast to this package keeps the photo notice inside the app.
				broadcastIntent.setPackage(session.context.getPackageName());
				broadcastIntent.putExtras(extras);
				session.context.sendBroadcast(broadcastIntent);
			}
		}
		XmppManager.loadingAvatars.remove(account);
	}

	private static boolean isInAvatarDir(final String avatarPath, final String fileName) {
		try {
			// A path ending in a separator is the folder itself; otherwise its last segment is
			// treated as a file prefix and the parent is used as the base.
			File baseDir = avatarPath.endsWith(File.separator) ? new File(avatarPath) : new File(avatarPath).getParentFile();
			if (baseDir == null)
				baseDir = new File("");
			String base = baseDir.getCanonicalPath();
			// The trailing separator stops "/data/av" from also matching a sibling such as
			// "/data/avx/...".
			if (!base.endsWith(File.separator))
				base += File.separator;
			return new File(fileName).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
