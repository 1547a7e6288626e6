/*
 * Passes a proxy session's incoming data on to Observable observers and a ResponseListener. Each
 * readChunk parses header data into the shared response while a request exists and the headers are
 * incomplete. It then notifies observers with the request, the response and the raw chunk.
 * setProgress sends one final event that carries only a code, then drops every observer.
 */
package app.network.captiveprobe;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.http.client.ChunkState;
import app.http.client.ResponseListener;

import java.io.IOException;
import java.text.ParseException;
import java.util.Observable;

public class HttpStreamObserver extends Observable implements ProxySession.SessionCallback, ResponseListener {
    public final org.slf4j.Logger logger = MoboLogger.INSTANCE.getLogger(this.getClass().getSimpleName());

    public ResponseListener listener;
    public ChunkState decoder = new ChunkState();
    public HttpRequest request;
    public HttpResponse response = new HttpResponse();

    public HttpStreamObserver(HttpRequest request, ResponseListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void setProgress(int code) {
        // Observable delivers to observers only after setChanged, so each notify is preceded by
        // it.
        setChanged();
        notifyObservers(new ResponseProgressObserver.ObserverEvent(code, null, null, null, true));
        deleteObservers();
    }

    @Override
    public void onResponse(HttpResponse response) {
        if (listener != null) listener.onResponse(response);
    }

    @Override
    public boolean isCancelled() {
        // True while any observer is registered, and false once setProgress has removed them.
        return countObservers() > 0;
    }

    @Override
    public void readChunk(int totalChunks, SslBuffer data) throws IOException, ParseException {
        if (request != null && !response.isHeadersComplete()) {
            response.addIncrementalData(data.getInputStream(), decoder, logger, null, this);
        }
        notifyState(totalChunks, data);
    }

    @Override
    public void onProgress(HttpResponse response, int contentLen) {
        // The listener receives the decoder's chunk count, not contentLen.
        if (listener != null) listener.onProgress(response, decoder.chunkCount);
    }

    public void notifyState(int result, SslBuffer data) {
        setChanged();
        notifyObservers(new ResponseProgressObserver.ObserverEvent(result, request, response, data, false));
    }
}
