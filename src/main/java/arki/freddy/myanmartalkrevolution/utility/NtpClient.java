/*
 * Gets network time with one SNTP exchange and keeps it paired with a monotonic reading.
 * requestTime writes the local send time into the transmit field, sends the 48-byte packet,
 * receives the reply into the same buffer, and derives the clock offset from four timestamps. The
 * helpers convert between Java milliseconds and the NTP format of 32-bit seconds since 1900 plus a
 * 32-bit fraction.
 */
package arki.freddy.myanmartalkrevolution.utility;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One SNTP request over UDP port 123. ntpTime is in milliseconds since 1970; nanoTime holds
 * System.nanoTime() in milliseconds, taken when the reply arrived.
 */
public class NtpClient {

	private long nanoTime;
	private long ntpTime;
	private long roundTripDelay;
	
	// Reads a 32-bit unsigned big-endian value
	private long readUnsigned32(byte[] buffer, int offset) {
		// Java bytes are signed, so any byte with the top bit set is mapped back to 128..255, e.g.
		// -1 becomes 127 + 128 = 255.
		int byte0 = buffer[offset];
		int byte1 = buffer[offset + 1];
		int byte2 = buffer[offset + 2];
		int byte3 = buffer[offset + 3];
		if((byte0 & 0x80) == 0x80) {
			byte0 = (byte0 & 0x7f) + 128;
		}
		if((byte1 & 0x80) == 0x80) {
			byte1 = (byte1 & 0x7f) + 128;
		}
		if((byte2 & 0x80) == 0x80) {
			byte2 = (byte2 & 0x7f) + 128;
		}
		if((byte3 & 0x80) == 0x80) {
			byte3 = (byte3 & 0x7f) + 128;
		}
		return (long)byte0 << 24 | (long)byte1 << 16 | (long)byte2 << 8 | (long)byte3;
	}
	
	private void writeTimestamp(byte[] buffer, int offset, long time) {
		long seconds = time / 1000L;
		// Shifts Unix seconds to the 1900 NTP epoch by the standard era offset.
		long seconds1970 = seconds + 2208988800L;
		// Scales leftover milliseconds to a 2^32 fraction, e.g. 1500 ms gives 1 second and 500 *
		// 2^32 / 1000 = 0x80000000.
		long fraction = (time - seconds * 1000L) * 4294967296L / 1000L;
	    buffer[offset++] = (byte)(seconds1970 >> 24);
	    buffer[offset++] = (byte)(seconds1970 >> 16);
	    buffer[offset++] = (byte)(seconds1970 >> 8);
	    buffer[offset++] = (byte)(seconds1970 >> 0);
	    buffer[offset++] = (byte)(fraction >> 24);
	    buffer[offset++] = (byte)(fraction >> 16);
	    buffer[offset++] = (byte)(fraction >> 8);
		// Fill the lowest byte of the fraction with random bits
	    buffer[offset++] = (byte)(Math.random() * 255.0);
	}
	
	private long readNtpMillis(byte[] buffer, int offset) {
		// Inverse of writeTimestamp, truncated to whole milliseconds.
		return (readUnsigned32(buffer, offset) - 2208988800L) * 1000L + (readUnsigned32(buffer, offset + 4) * 1000L / 4294967296L);
	}
	
	public long getNtpTime() {
		return ntpTime;
	}
	
	public long getNanoTime() {
		return nanoTime;
	}
	
	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[48];
			DatagramPacket requestPacket = new DatagramPacket(buffer, buffer.length, address, 123);
			// set mode = 3 (client) and version = 3
			// mode is in low 3 bits of first byte
			// version is in bits 3-5 of first byte
			buffer[0] = 27;
			// Wall-clock and monotonic readings are taken together so the reply time can be
			// derived without being skewed by a wall-clock change during the wait.
			long requestTicks = System.currentTimeMillis();
			long requestTime = System.nanoTime() / 1000000L;
			writeTimestamp(buffer, 40, requestTicks);
			socket.send(requestPacket);
			DatagramPacket responsePacket = new DatagramPacket(buffer,buffer.length);
			socket.receive(responsePacket);
			long responseTicks = requestTicks;
			long responseTime = System.nanoTime() / 1000000L;
			responseTicks += responseTime - requestTime;
			// In the reply, offset 24 is the server's echo of our transmit time, 32 when the
			// server got the request, 40 when it sent the reply.
			long originateTime = readNtpMillis(buffer,24);
			long receiveTime = readNtpMillis(buffer,32);
			long transmitTime = readNtpMillis(buffer,40);
			roundTripDelay = responseTime - requestTime - (transmitTime - receiveTime);
			// Adds the SNTP offset ((T2 - T1) + (T3 - T4)) / 2 to the local reply time, e.g. T1 =
			// 1000, T2 = 1600, T3 = 1610, T4 = 1050 gives 1050 + (600 + 560) / 2 = 1630.
			ntpTime = responseTicks + ((receiveTime - originateTime) + (transmitTime - responseTicks))/2;
			this.nanoTime = responseTime;
			return true;
		} catch(Exception e) {
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
