/*
 * Builds a multipart form body from files and posts it with the Apache HTTP client, optionally
 * reporting upload progress to a listener. The constructor resets the builder and sets UTF-8.
 * resetBuilder drops both the added parts and the charset, so setCharset must be called again
 * after it. post leaves the builder as it is, so a second post sends the same parts.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class MultipartUploader {
	private MultipartEntityBuilder builder;
	private ProgressListener listener;
	
	public MultipartUploader(ProgressListener listener) {
		this.listener = listener;
		this.resetBuilder();
		setCharset("UTF-8");
	}

	public void resetBuilder() {
		builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	}

	public void setCharset(String charset) {
		builder.setCharset(Charset.forName(charset));
	}

	public void addFile(String parameter, File file) {
		// Each file goes as a multipart/form-data part under the given parameter name, with the
		// file's own name as its filename.
		builder.addBinaryBody(parameter, file, ContentType.MULTIPART_FORM_DATA, file.getName());
	}

	public byte[] post(String url) {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		DefaultHttpClient client = new DefaultHttpClient(params);
		HttpPost post = new HttpPost(url);
		if (this.listener == null) {
			post.setEntity(builder.build());
		} else {
			post.setEntity(new ProgressEntityWrapper(builder.build(), this.listener));
		}
		
		try {
			HttpResponse response = client.execute(post);
			
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			// Only status 200 returns the body; other statuses and IO errors are logged and give
			// null. A new client is made for each call, and its connection manager is shut down in
			// finally.
			if (statusCode == 200) {
				return EntityUtils.toByteArray(response.getEntity());
			} else {
				Log.e("HttpStatus", status.toString());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e("SendPostRequest", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("SendPostRequest", e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}
}
