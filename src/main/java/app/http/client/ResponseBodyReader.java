/*
 * Contract for reading a non-chunked response body: a ChunkState check first, then a read from an
 * InputStream.
 */
package app.http.client;

import com.velledex.web.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;

public interface ResponseBodyReader {
    HttpRequest getHttpRequest();

    boolean beforeReadBodyNotChunked(ChunkState chunkState);

    int readBodyNotChunked(InputStream inputStream, Logger logger) throws IOException;
}
