/*
 * Counts the bytes passed to the wrapped stream and reports the running percentage to the listener
 * after every write.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ProgressOutputStream extends FilterOutputStream {
    private final ProgressListener listener;
    private long written;
    private long total;

    ProgressOutputStream(OutputStream out, ProgressListener listener, long totalBytes) {
        super(out);
        this.listener = listener;
        this.written = 0;
        this.total = totalBytes;
    }
    private float percentDone() {
        // For example, 512 of 2048 bytes gives 25.0. FilterOutputStream's single-array write
        // routes through the offset write below, so it is counted too.
        return (float) written / (float) total * 100;
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        written++;
        listener.onProgress(percentDone());
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        out.write(buffer, offset, count);
        written += count;
        listener.onProgress(percentDone());
    }
}
