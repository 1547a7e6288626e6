package app.cache.config;

import com.velledex.web.http.HttpResponse;

import app.cache.request.OpenCacheRequest;

/**
 * Base class for response transformers.
 */
public abstract class ResponseTransformer {

    /**
     * Transforms the response for the given request and returns the result.
     *
     * @param response
     */
    abstract public HttpResponse transform(HttpResponse response, final OpenCacheRequest openCacheRequest);
}
