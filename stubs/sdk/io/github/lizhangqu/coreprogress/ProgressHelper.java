/*
 * Stand-in for the coreprogress library (io.github.lizhangqu.coreprogress): wraps an OkHttp
 * RequestBody so that the bytes it writes are counted and reported to a ProgressUIListener on the
 * main thread.
 */
package io.github.lizhangqu.coreprogress;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public final class ProgressHelper {

    /** Changes are reported at most this often (in ms), except the final one. */
    private static final long REPORT_INTERVAL_MS = 100;

    private ProgressHelper() {
    }

    /**
     * Returns a body with the same content type, length and bytes as {@code body}; each time it
     * is written, the listener gets onUIProgressStart, onUIProgressChanged as bytes go out, and
     * onUIProgressFinish once all are written.
     */
    public static RequestBody withProgress(final RequestBody body, final ProgressUIListener listener) {
        return new ProgressRequestBody(body, listener);
    }

    private static final class ProgressRequestBody extends RequestBody {
        private final RequestBody delegate;
        private final ProgressUIListener listener;
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        ProgressRequestBody(RequestBody delegate, ProgressUIListener listener) {
            this.delegate = delegate;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            final CountingSink counting = new CountingSink(sink, total);
            BufferedSink buffered = Okio.buffer(counting);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUIProgressStart(total);
                }
            });
            delegate.writeTo(buffered);
            buffered.flush();
            counting.reportFinal();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onUIProgressFinish();
                }
            });
        }

        private final class CountingSink extends ForwardingSink {
            private final long total;
            private final long startTime = SystemClock.elapsedRealtime();
            private long written;
            private long lastReportTime;
            private long lastReported = -1;

            CountingSink(Sink delegate, long total) {
                super(delegate);
                this.total = total;
            }

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                long now = SystemClock.elapsedRealtime();
                if (written == total || now - lastReportTime >= REPORT_INTERVAL_MS) {
                    report(now);
                }
            }

            /** Makes sure the last count reaches the listener even if it fell inside an interval. */
            void reportFinal() {
                if (written != lastReported) {
                    report(SystemClock.elapsedRealtime());
                }
            }

            private void report(long now) {
                lastReportTime = now;
                lastReported = written;
                final long numBytes = written;
                final float percent = total > 0 ? (float) numBytes / total : 0f;
                final float speed = (float) numBytes / Math.max(1, now - startTime);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onUIProgressChanged(numBytes, total, percent, speed);
                    }
                });
            }
        }
    }
}
