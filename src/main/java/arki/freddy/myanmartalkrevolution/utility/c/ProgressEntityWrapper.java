/*
 * Wraps an HTTP entity so that writing its body reports progress, with the total taken from the
 * wrapped entity's content length.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class ProgressEntityWrapper extends HttpEntityWrapper {
    private final ProgressListener listener;

    public ProgressEntityWrapper(HttpEntity entity, ProgressListener listener) {
        super(entity);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
    	// A stream that is already wrapped is reused, so the same bytes are not counted twice.
    	wrappedEntity.writeTo(out instanceof ProgressOutputStream ? out : new ProgressOutputStream(out, listener, getContentLength()));
    }
}
