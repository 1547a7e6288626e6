package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.AgentRequestHeader;

import java.util.HashMap;
import java.util.Map;

/**
 * A control message of the console protocol: the first line's version and response code, the
 * name/value headers (known ones parsed by their AgentRequestHeader) and the payload.
 */
public class CommonControlMessage {

    protected final Map<AgentRequestHeader, Object> recognizedHeaders = new HashMap<>();
    protected final Map<String, String> unrecognizedHeaders = new HashMap<>();
    protected byte[] contentBytes;
    protected String contentText;
    protected String responseCode;
    private int messagingVersion;

    public byte[] getContentBytes() {
        return contentBytes;
    }

    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    /** Stores the header's value as its AgentRequestHeader parses it. */
    public void putHeader(AgentRequestHeader header, String value) {
        recognizedHeaders.put(header, header.parseValue(value));
    }

    public void putUnrecognizedHeader(String name, String value) {
        unrecognizedHeaders.put(name, value);
    }

    public Map<AgentRequestHeader, Object> getRecognizedHeaders() {
        return recognizedHeaders;
    }

    public Map<String, String> getUnrecognizedHeaders() {
        return unrecognizedHeaders;
    }

    public int getMessagingVersion() {
        return messagingVersion;
    }

    public void setMessagingVersion(int messagingVersion) {
        this.messagingVersion = messagingVersion;
    }

    /** The contentLength header, 0 when absent. */
    public int getContentLength() {
        Object length = recognizedHeaders.get(AgentRequestHeader.CONTENT_LENGTH);
        return length == null ? 0 : ((Number) length).intValue();
    }

    public String getContentType() {
        return (String) recognizedHeaders.get(AgentRequestHeader.CONTENT_TYPE);
    }

    public String getAgentGuid() {
        Object guid = recognizedHeaders.get(AgentRequestHeader.AGENT_GUID);
        return guid == null ? null : guid.toString();
    }
}
