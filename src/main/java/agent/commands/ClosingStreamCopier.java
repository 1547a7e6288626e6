package agent.commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.google.common.io.ByteStreams;
import app.cache.files.StreamCopier;

public class ClosingStreamCopier implements StreamCopier {
	
	@Override
	public long copy(InputStream in, OutputStream out) throws IOException {
		long read = 0;
		
		try {
			read = ByteStreams.copy(in, out);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ignored) {
			} finally {
				try {
					if (out != null)
						out.close();
				} catch (IOException ignored) {
				}
			}
		}
		
		return read;
	}

}
