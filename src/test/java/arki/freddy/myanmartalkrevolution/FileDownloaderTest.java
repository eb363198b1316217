/*
 * Runs FileDownloader, MultipartUploader and BitmapLoader against real HTTP servers. The first
 * test uploads a file to the local server on port 8089, then resumes a partial copy from the
 * returned link; the second serves an unsized body from an in-process HttpServer.
 */
package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import arki.freddy.myanmartalkrevolution.utility.b.BitmapLoader;
import arki.freddy.myanmartalkrevolution.utility.c.FileDownloader;
import arki.freddy.myanmartalkrevolution.utility.c.MultipartUploader;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String SERVER = "http://127.0.0.1:8089/";

	@Test
	public void partialFileIsResumedToItsFullLength() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		byte[] content = new byte[5000];
		for (int i = 0; i < content.length; i++) {
			// Byte i holds i mod 256, so a resumed part written at the wrong offset fails the
			// comparison.
			content[i] = (byte) i;
		}
		File source = new File(dir, "source.bin");
		Files.write(source.toPath(), content);
		MultipartUploader uploader = new MultipartUploader(null);
		uploader.addFile("uploadedfile", source);
		// The upload reply is JSON whose file_link is a path under SERVER.
		String link = new JSONObject(new String(uploader.post(SERVER + "upload"))).getString("file_link");

		File partial = new File(dir, "partial.bin");
		// The first 1200 of 5000 bytes are already on disk; downloadFile must fetch the other 3800
		// and append them.
		Files.write(partial.toPath(), java.util.Arrays.copyOf(content, 1200));
		assertTrue(FileDownloader.downloadFile(SERVER + link, partial.getPath()));
		assertArrayEquals(content, Files.readAllBytes(partial.toPath()));

		// A missing file on the server gives false.
		assertFalse(FileDownloader.downloadFile(SERVER + "files/missing.img", new File(dir, "missing").getPath()));
	}

	@Test
	public void bodyWithoutALengthIsReadToItsEnd() throws Exception {
		byte[] content = "no length given".getBytes();
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/chunked", exchange -> {
			// a length of 0 sends the body in chunks, with no Content-Length
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(content);
			exchange.close();
		});
		server.start();
		try {
			File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chunked.bin");
			assertTrue(FileDownloader.downloadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/chunked", file.getPath()));
			assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void missingFileDecodesToNull() {
		String path = RuntimeEnvironment.getApplication().getFilesDir() + "/none.png";
		assertNull(BitmapLoader.loadBitmap(RuntimeEnvironment.getApplication(), path, false));
		// Both loaders answer null when the file does not exist.
		assertNull(BitmapLoader.decodeBitmap(RuntimeEnvironment.getApplication(), path, false, 100, 100));
	}
}
