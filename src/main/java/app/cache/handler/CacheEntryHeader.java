package app.cache.handler;

import java.nio.ByteBuffer;

public class CacheEntryHeader {
     public final long offset;
     /**
      * Keeps only rdmLength as the offset; the buffer itself is not read.
      */
     public CacheEntryHeader(ByteBuffer bb, int rdmLength) {
          this.offset = rdmLength;
     }
}
