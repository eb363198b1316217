package arki.freddy.myanmartalkrevolution;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/** A second account on the local prosody, as another person's plain Smack client. */
class Peer {
	final XMPPConnection connection;
	/**
	 * Copy-on-write lists, because Smack's listeners add to them from its own thread while tests
	 * iterate.
	 */
	final List<Message> received = new CopyOnWriteArrayList<>();
	final List<Presence> presences = new CopyOnWriteArrayList<>();

	Peer(String user, String host) throws Exception {
		// Smack's default answer timeout, which the app's avatar fetches raise to 100 s
		SmackConfiguration.setPacketReplyTimeout(5000);
		XMPPConnection signedIn = connect(host);
		try {
			signedIn.login(user, "secret", "peer");
		} catch (XMPPException e) {
			// now and then Smack 3.2.1 misses the answer to its resource bind: one more login
			signedIn.disconnect();
			signedIn = connect(host);
			signedIn.login(user, "secret", "peer");
		}
		connection = signedIn;
		connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		connection.addPacketListener(packet -> received.add((Message) packet), new PacketTypeFilter(Message.class));
		connection.addPacketListener(packet -> presences.add((Presence) packet), new PacketTypeFilter(Presence.class));
	}

	private static XMPPConnection connect(String host) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, host);
		// The peer stays invisible to others until online is called.
		config.setSendPresence(false);
		XMPPConnection connection = new XMPPConnection(config);
		connection.connect();
		return connection;
	}

	Peer online(String status) {
		Presence presence = new Presence(Presence.Type.available);
		presence.setStatus(status);
		connection.sendPacket(presence);
		return this;
	}

	/** Puts the account in this peer's roster and subscribes both ways. */
	void befriend(String account) throws Exception {
		connection.getRoster().createEntry(account, null, null);
		// the account asks back from a client of its own, and this peer accepts
		Peer other = new Peer(StringUtils.parseName(account), StringUtils.parseServer(account));
		other.connection.getRoster().createEntry(StringUtils.parseBareAddress(connection.getUser()), null, null);
		other.close();
	}

	void say(String to, String body) {
		Message message = new Message(to, Message.Type.chat);
		message.setBody(body);
		connection.sendPacket(message);
	}

	/** The last presence this peer got from the given bare address, or null. */
	Presence lastPresenceFrom(String account) {
		Presence last = null;
		for (Presence presence : presences) {
			// Only full addresses match (account then "/"), so a presence without a resource is
			// skipped; the latest match wins.
			last = presence.getFrom().startsWith(account + "/") ? presence : last;
		}
		return last;
	}

	void close() {
		connection.disconnect();
	}
}
