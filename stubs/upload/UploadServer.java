// Stand-in for the app's own upload and media web service, which can't be had here. It takes a
// multipart POST at /<uploadfile_api> with the file in the field named on the command line,
// stores it, and answers the JSON that ChatActivity.onDialogResult reads; stored files are served
// back under /files/ with Content-Length and Range (FileDownloader asks for one).
// Run from source: java stubs/upload/UploadServer.java PORT FOLDER API FIELD
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
	private static Path folder;
	private static String field;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		folder = Files.createDirectories(Path.of(args[1]));
		field = args[3];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/" + args[2], UploadServer::upload);
		server.createContext("/files/", UploadServer::download);
		server.start();
	}

	private static void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		String reply = "{\"status\":\"no file\"}";
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if ("POST".equals(exchange.getRequestMethod()) && boundary.find()) {
			byte[] file = filePart(body, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1));
			if (file != null) {
				String name = UUID.randomUUID() + ".img";
				Files.write(folder.resolve(name), file);
				reply = "{\"status\":\"operaction success\",\"file_link\":\"files/" + name + "\"}";
			}
		}
		send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8), null);
	}

	// The content of the part whose headers name the file field, or null.
	private static byte[] filePart(byte[] body, byte[] boundary) {
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, boundary, start + boundary.length);
			if (headersEnd < 0 || next < 0) {
				return null;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"" + field + "\"") && headers.contains("filename=")) {
				byte[] content = new byte[next - 2 - (headersEnd + 4)];
				System.arraycopy(body, headersEnd + 4, content, 0, content.length);
				return content;
			}
			start = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void download(HttpExchange exchange) throws IOException {
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			send(exchange, 404, new byte[0], null);
			return;
		}
		byte[] data = Files.readAllBytes(file);
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher bytes = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
		if (!bytes.find()) {
			send(exchange, 200, data, null);
			return;
		}
		int from = Integer.parseInt(bytes.group(1));
		if (from >= data.length) {
			send(exchange, 416, new byte[0], "bytes */" + data.length);
			return;
		}
		byte[] part = new byte[data.length - from];
		System.arraycopy(data, from, part, 0, part.length);
		send(exchange, 206, part, "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
	}

	private static void send(HttpExchange exchange, int status, byte[] data, String contentRange) throws IOException {
		if (contentRange != null) {
			exchange.getResponseHeaders().set("Content-Range", contentRange);
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 && data.length > 0 && data[0] == '{' ? "application/json" : "application/octet-stream");
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
