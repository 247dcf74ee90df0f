package in.solrato.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands on the stream it wraps, but skip(n) keeps going until n bytes are skipped or the stream
 * ends: BitmapFactory stops decoding a network stream early when skip comes back short.
 */
public class CommonPatchInputStream extends FilterInputStream {

	public CommonPatchInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long total = 0;
		while (total < n) {
			long skipped = in.skip(n - total);
			if (skipped == 0) {
				// skip may return 0 before the end: one read tells whether the stream has ended
				if (read() < 0) {
					break;
				}
				skipped = 1;
			}
			total += skipped;
		}
		return total;
	}
}
