package com.valsaro.pr.connectionsdk.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * A request to the analytics collector, signed in with the device's DAT (authorization header).
 * Built with the setters, then run on the IOManager through asObservable().
 */
public class AnalyticSecureNetworkCallable implements Callable<NetworkResponse> {

    public int connectTimeout;
    public int readTimeout;
    /** Chunk length for chunked streaming (0 = the default length); negative sends it whole. */
    public int chunkLength = -1;
    public String url;
    public boolean keepAlive;
    public HttpMethods requestMethod = HttpMethods.POST;
    public String payload;

    public AnalyticSecureNetworkCallable setTimeouts(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        return this;
    }

    public AnalyticSecureNetworkCallable setChunkedMode(int chunkLength) {
        this.chunkLength = chunkLength;
        return this;
    }

    public AnalyticSecureNetworkCallable setUrl(String url) {
        this.url = url;
        return this;
    }

    public AnalyticSecureNetworkCallable setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    public AnalyticSecureNetworkCallable setRequestMethod(HttpMethods requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    public AnalyticSecureNetworkCallable setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    public IOJob asObservable() {
        return new IOJob(getClass().getSimpleName(), this);
    }

    @Override
    public NetworkResponse call() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(requestMethod.name());
            connection.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", ConnectionSdk.getDat());
            if (payload != null) {
                connection.setDoOutput(true);
                if (chunkLength >= 0) {
                    connection.setChunkedStreamingMode(chunkLength);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
            }
            NetworkResponse response = new NetworkResponse(connection.getResponseCode());
            if (response.isSuccess()) {
                response.data = getData(connection);
            } else {
                response.error = new NetworkResponse.NetworkError(connection.getResponseMessage());
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /** The response body as text. */
    public Object getData(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        }
    }
}
