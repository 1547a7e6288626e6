/*
 * Plain mutable holder of response-reading state with public fields; the constructor starts
 * content length and chunk size at -1, keep-alive at true, eof at null and every counter at 0.
 */
package app.http.client;

public class ChunkState {
    public boolean headersRead;
    public int contentLength;
    public boolean chunked;
    public boolean keepAlive;
    public int bytesRead;
    public int chunkSize;
    public int chunkCount;
    public Boolean eof;
    public StringBuilder lineBuffer;
    public int retryCount;

    public ChunkState() {
        this.headersRead = false;
        this.contentLength = -1;
        this.chunked = false;
        this.keepAlive = true;
        this.chunkSize = -1;
        this.bytesRead = 0;
        this.eof = null;
        this.lineBuffer = null;
        this.chunkCount = 0;
        this.retryCount = 0;
    }
}
