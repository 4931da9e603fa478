package com.melnovex;

/**
 * Receives the answer of an HttpThreadedRequest with the callback values that the engine gave.
 */
public interface HttpHandlerRequest {
    /**
     * On failure, success is false and content is the empty string, never null.
     */
    void HttpHandleResponse(boolean success, String content, long function, long params);
}
