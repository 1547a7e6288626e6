/*
 * Builds control messages, sends them to the management console by HTTP POST, and parses the reply
 * back into the same message object. sendControlMessage first writes a text header block: a
 * protocol line, one formatted line per header, then a blank line, followed by the raw body. It
 * picks the prefix and path from the concrete message class. It then reads back a header block
 * whose first line must carry the matching version, and a body whose length and type come from the
 * parsed headers. postLogs combines buildHeaders, concatArrays and sendControlMessage to send a
 * gzipped, serialized payload assembled in the shared static payloadMap.
 */
package app.preferences;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.MoboPostLogType;
import com.velledex.agent.messaging.SystemInfoMessage;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.Message;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.web.http.HttpRequesterAPI;
import com.velledex.web.http.HttpResponse;

import app.agent.AgentUtils;
import agent.accounts.PreferencesManager;
import agent.console.HeaderFormatter;
import agent.console.ManagementConsoleManager;
import agent.console.MmcRequestListener;
import agent.console.XmlSerializer;
import app.entity.StorageService;
import app.http.client.CertificateValidator;
import app.http.client.HttpRequestSender;
import app.http.client.RequestExecutor;
import app.util.ChartRenderer;
import app.util.ZipUtil;
import app.util.text.TextBuilders;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

public class ControlMessenger {
    /**
     * Shared static map from post-log message type string to its list of messages. postLogs clears
     * and refills it on every call, so it holds the entries of the most recent call.
     */
    public static Map<String, List<? extends Message>> payloadMap = new HashMap<>();

    /**
     * Returns a new mutable map holding the agent GUID, version, build and license header tokens.
     * postLogs adds content type and length to it afterwards, so the map must stay writable. The
     * build falls back to "unknown" when no current version is known.
     */
    public static Map<String, String> buildHeaders(String guid) {
        int minAgentVersion = MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion();
        String clientBuild = MoboConfig.getCurrentVersion();
        if (clientBuild == null) {
            clientBuild = "unknown";
        }
        HashMap licenseMap = new HashMap();
        HashMap headers = new HashMap();
        headers.put(AgentRequestHeader.AGENT_GUID.getToken(), guid);
        headers.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(minAgentVersion));
        headers.put(AgentRequestHeader.AGENT_BUILD.getToken(), clientBuild);
        headers.put(AgentRequestHeader.AGENT_LICENSE_INFO.getToken(), licenseMap.toString());
        return headers;
    }

    /**
     * Joins the arrays in argument order and skips null entries. For example, {1,2}, null, {3}
     * first sums to length 3, then copies to offsets 0 and 2, giving {1,2,3}. With no arrays, or
     * only nulls, the result is an empty array.
     */
    public static byte[] concatArrays(byte[]... arrs) {
        int length = 0;
        for (byte[] arr : arrs) {
            if (arr != null) {
                length += arr.length;
            }
        }
        byte[] newArray = new byte[length];
        int startIndex = 0;
        for (byte[] arr : arrs) {
            if (arr != null) {
                System.arraycopy(arr, 0, newArray, startIndex, arr.length);
                startIndex += arr.length;
            }
        }
        return newArray;
    }

    /**
     * Sends the message and, when requestHasResponse is true, parses the reply into ccm and
     * returns it; with requestHasResponse false it returns null after a 200 status. A null or
     * unrecognized message type gives IllegalArgumentException, transport failure or a non-200
     * status gives IOException, and a malformed reply gives MessageException.
     */
    public static CommonControlMessage sendControlMessage(String requestType, String address, Map<String, String> headers, byte[] contentBytes, boolean requestHasResponse, long requestTimeStamp,
                                                   CommonControlMessage ccm, MmcRequestListener requestListener, HttpRequesterAPI httpRequester, CertificateValidator certificateValidator, Logger LOG) throws IOException, MessageException, TimeoutException {
        String headerString;
        int currentMessagingVersion;
        String httpPath;
        // The concrete message type picks the protocol prefix, the messaging version and the path:
        // AgentControlMessage uses "SERVERA 1" on /client/rpc, ClientControlMessage uses
        // "VELLEDEX 2" on /client/msg. The response parser further down relies on the same
        // mapping.
        if (ccm == null) {
            throw new IllegalArgumentException(TextBuilders.concatTwo("sendMessage called with NULL ControlMessage object type=", requestType));
        } else if (ccm instanceof AgentControlMessage) {
            headerString = TextBuilders.concatThreeStrings("SERVERA 1 ", requestType, "\r\n");
            if (headers != null) {
                for (String headerToken : headers.keySet()) {
                    String headerValue = headers.get(headerToken);
                    headerString = TextBuilders.newStringBuilder(headerString).append(HeaderFormatter.formatHeader(headerToken, headerValue)).toString();
                }
            }
            // The extra CR LF leaves an empty line that ends the header block, just as the reader
            // below stops header parsing at the first empty line.
            headerString = TextBuilders.concatTwo(headerString, "\r\n");
            httpPath = "/client/rpc";
        } else if (ccm instanceof ClientControlMessage) {
            headerString = TextBuilders.concatThreeStrings("VELLEDEX 2 ", requestType, "\r\n");
            if (headers != null) {
                for (String headerToken : headers.keySet()) {
                    String headerValue = headers.get(headerToken);
                    headerString = TextBuilders.newStringBuilder(headerString).append(HeaderFormatter.formatHeader(headerToken, headerValue)).toString();
                }
            }
            headerString = TextBuilders.concatTwo(headerString, "\r\n");
            httpPath = "/client/msg";
        } else {
            throw new IllegalArgumentException(TextBuilders.newStringBuilder("sendMessage called with unknown ControlMessage object of type ").append(ccm.getClass().getName()).toString());
        }
        LOG.warn("sendMessage - type={}, isJ2Objc={}, ControlMessageType={}, address={}, httpPath={}", new Object[]{requestType, ChartRenderer.isJ2Objc(), ccm.getClass().getName(), address, httpPath});
        ChartRenderer.isJ2Objc();
        // With SSL enabled, both the port here and the scheme on the URL below switch to the
        // secure ones.
        int port = MoboConfigInstance.get().getGlobal().getUseSSL() ? MoboConfigInstance.get().getGlobal().getManagementConsoleSSLPort() : MoboConfigInstance.get().getGlobal().getManagementConsolePort();
        // The body follows the header text directly. concatArrays skips a null contentBytes, so a
        // header-only message is sent unchanged.
        byte[] bytesToSend = concatArrays(headerString.getBytes(), contentBytes);
        LOG.warn("sendMessageByHttp - address={}, httpPath={}, port={}", address, httpPath, Integer.valueOf(port));
        URL url;
        RequestExecutor createRequest;
        try {
            url = new URL(MoboConfigInstance.get().getGlobal().getUseSSL() ? "https" : "http", address, port, httpPath);
            // Without an HttpRequester the default request factory is used and
            // certificateValidator is not passed on.
            createRequest = httpRequester == null ? AgentUtils.createRequest("POST", url.toString(), null, bytesToSend) : AgentUtils.createRequestWithHandler("POST", url.toString(), null, bytesToSend, httpRequester, certificateValidator);
        } catch (ParseException e) {
            throw new MalformedURLException(e.getMessage());
        }
        HttpResponse response;
        try {
            // Waits up to 40000 ms (40 seconds) for the reply.
            response = ((HttpRequestSender) createRequest).execute(40000L, new HttpRequesterAPI.Flag[0]);
        } catch (IOException e) {
            // On an I/O failure, a HEAD request to the console root is tried only so that its
            // error gets logged. Its result is ignored and the original exception is rethrown.
            boolean ssl = MoboConfigInstance.get().getGlobal().getUseSSL();
            try {
                // Probe the console root so that connectivity problems get logged
                ((HttpRequestSender) AgentUtils.createRequest("HEAD", new URL(ssl ? "https" : "http", address, port, "/").toString(), null, null)).execute(40000L, new HttpRequesterAPI.Flag[0]);
            } catch (Exception headError) {
                LOG.warn("Error contacting MMC", headError);
            }
            throw e;
        } catch (ParseException e) {
            throw new IOException(e.getMessage() + " " + url.toString());
        } catch (Throwable e) {
            LOG.error("sendMessageByHttp NSException ", e);
            throw new IOException("Error sending request", e);
        }
        // Only status 200 is accepted; a missing status line also counts as failure.
        if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
            String errorMessage = TextBuilders.concatTwoBuilder(url.toString(), " - ").append(response.getStatusLine()).toString();
            LOG.warn("Request failed: {}", errorMessage);
            throw new IOException(TextBuilders.concatTwo("Request failed: ", errorMessage));
        } else if (requestHasResponse) {
            LOG.warn("sendMessageByHttp - hasResponse - address={}, httpPath={}, port={}", address, httpPath, Integer.valueOf(port));
            byte[] content = response.getBody();
            if (content == null) {
                throw new IOException("Expecting response but there was none.");
            }
            BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(content));
            String headerBegin;
            if (ccm instanceof AgentControlMessage) {
                headerBegin = "SERVERA";
                currentMessagingVersion = 1;
            } else if (ccm instanceof ClientControlMessage) {
                headerBegin = "VELLEDEX";
                currentMessagingVersion = 2;
            } else {
                throw new IllegalArgumentException(TextBuilders.newStringBuilder("readMessage called with unknown ControlMessage object of type ").append(ccm.getClass().getName()).toString());
            }
            HeaderFormatter.logger.warn("readMessage ControlMessageType={}, protocolHeader={}, currentMessagingVersion={}", ccm.getClass().getName(), headerBegin, Integer.valueOf(currentMessagingVersion));
            int maxBufferSize = 25600;
            // The mark lets the stream be rewound to the start of the reply once headers are
            // parsed, because the BufferedReader reads ahead in blocks. BufferedInputStream only
            // guarantees the later reset while no more than 25600 bytes have been read since the
            // mark.
            bis.mark(maxBufferSize);
            BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
            String nextMessageChunk = "";
            int headerType = 0;
            int bytesRead = 0;
            while (true) {
                nextMessageChunk = reader.readLine();
                if (nextMessageChunk != null) {
                    // Counts each line's characters plus 2 for CR LF. The body offset used later
                    // is right only when lines end in CR LF and header characters are single
                    // bytes.
                    bytesRead += nextMessageChunk.length();
                    bytesRead += 2;
                }
                // A null line means the reply ended before the blank separator line; an empty line
                // ends the header block normally.
                if (nextMessageChunk == null || nextMessageChunk.equals("")) {
                    break;
                }
                HeaderFormatter.logger.debug("Read Message: {}. {}", Integer.valueOf(headerType), nextMessageChunk);
                if (headerType == 0) {
                    if (nextMessageChunk.length() <= 0 || !nextMessageChunk.startsWith(headerBegin)) {
                        throw new MessageException("Protocol error, first line missing header.");
                    }
                    // Trace for the reply line "SERVERA 1 OK": headerBegin has length 7, so
                    // versionIndex is 8 and the digit there is 1. The response code starts two
                    // characters later, at index 10, giving "OK". Lines of length 11 or less are
                    // rejected, so at least two characters follow the single-digit version.
                    int versionIndex = headerBegin.length() + 1;
                    if (nextMessageChunk.length() <= versionIndex + 1 + 1 + 1) {
                        throw new MessageException("Protocol error, first line header missing version and/or method.");
                    }
                    int versionValue = Integer.parseInt(nextMessageChunk.substring(versionIndex, versionIndex + 1));
                    // The version is stored on ccm before the comparison, so a mismatch error
                    // reports the received value.
                    ccm.setMessagingVersion(versionValue);
                    if (versionValue != currentMessagingVersion) {
                        throw new MessageException(TextBuilders.newStringBuilderWithInt("Current messaging version: ", currentMessagingVersion, ", requested version: ").append(ccm.getMessagingVersion()).toString());
                    }
                    ccm.setResponseCode(nextMessageChunk.substring(versionIndex + 1 + 1));
                } else {
                    // Splits at the first colon and skips the colon plus one more character,
                    // normally a space, so "Name: abc" yields name "Name" and value "abc". A line
                    // without a colon makes indexOf return -1 and substring throw
                    // StringIndexOutOfBoundsException.
                    String name = nextMessageChunk.substring(0, nextMessageChunk.indexOf(":"));
                    if (nextMessageChunk.length() <= name.length() + 1) {
                        throw new MessageException(TextBuilders.concatTwo("Malformed name value pair, line: ", nextMessageChunk));
                    }
                    String value = nextMessageChunk.substring(name.length() + 1 + 1);
                    // Known tokens become typed headers; others are kept under their raw name, so
                    // no header is dropped.
                    AgentRequestHeader tempHeader = AgentRequestHeader.TOKEN_MAP.get(name);
                    if (tempHeader != null) {
                        ccm.putHeader(tempHeader, value);
                    } else {
                        ccm.putUnrecognizedHeader(name, value);
                    }
                }
                headerType++;
            }
            // An empty reply, where nothing was read at all, is reported as a closed connection. A
            // reply cut off inside the header block is reported as a protocol error.
            if (bytesRead == 0 && nextMessageChunk == null) {
                throw new SocketException("End of stream detected.");
            } else if (nextMessageChunk == null) {
                throw new MessageException("Couldnt find end of message.");
            } else if (ccm.getContentLength() > 0) {
                if (ccm.getContentType() == null || ccm.getContentType().equals("")) {
                    throw new MessageException(TextBuilders.newStringBuilder("Content length: ").append(ccm.getContentLength()).append(", but no contentType defined.").toString());
                }
                boolean binary;
                boolean zip;
                // Rewinds to the start of the reply and skips past the header block, using the
                // byte count gathered during header parsing.
                bis.reset();
                bis.skip(bytesRead);
                BufferedInputStream payloadStream;
                // Zip bodies are read as bytes and then gunzipped to text, XML and JSON are read
                // as text, and octet-stream stays as bytes. Any other type is rejected.
                if (ccm.getContentType().equals("application/zip")) {
                    payloadStream = new BufferedInputStream(bis);
                    zip = true;
                    binary = true;
                } else if (ccm.getContentType().equals("text/xml") || ccm.getContentType().equals("application/json")) {
                    payloadStream = new BufferedInputStream(bis);
                    zip = false;
                    binary = false;
                } else if (ccm.getContentType().equals("application/octet-stream")) {
                    payloadStream = new BufferedInputStream(bis);
                    zip = false;
                    binary = true;
                } else {
                    throw new MessageException(TextBuilders.newStringBuilder("Unsupported content type encoding: ").append(ccm.getContentType()).toString());
                }
                byte[] byteBuf = new byte[4096];
                int length = ccm.getContentLength();
                // Rejects a declared length larger than the whole reply before allocating a buffer
                // of that size.
                if (length > content.length) {
                    throw new MessageException(TextBuilders.concatFour("Content length: ", length, ", exceeds response size: ", content.length));
                }
                byte[] bytes = null;
                if (binary) {
                    bytes = new byte[ccm.getContentLength()];
                }
                ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
                int totalBytesRead = 0;
                // Each pass reads at most 4096 bytes and never more than the bytes still owed, so
                // reading stops exactly at the declared length. For a length of 10000 the passes
                // ask for 4096, 4096 and 1808.
                while (totalBytesRead < length) {
                    int bufRead = 4096;
                    try {
                        if (length - totalBytesRead < 4096) {
                            bufRead = length - totalBytesRead;
                        }
                        int numBytesRead = payloadStream.read(byteBuf, 0, bufRead);
                        // End of stream before the declared length ends the loop, and the length
                        // check after the loop then reports the shortfall.
                        if (numBytesRead == -1) {
                            break;
                        } else {
                            if (binary) {
                                System.arraycopy(byteBuf, 0, bytes, totalBytesRead, numBytesRead);
                            } else {
                                // Text bytes are collected and decoded once after the read
                                // loop, so multi-byte UTF-8 characters stay intact.
                                textBytes.write(byteBuf, 0, numBytesRead);
                            }
                            totalBytesRead += numBytesRead;
                        }
                    } catch (EOFException e) {
                        HeaderFormatter.logger.info("Detected end of file. Read bytes: " + totalBytesRead);
                        break;
                    }
                }
                if (totalBytesRead != length) {
                    throw new MessageException(TextBuilders.concatFour("Payload bytes read: ", totalBytesRead, ", doesnt equal: ", length));
                }
                if (zip) {
                    GZIPInputStream gzipStream = null;
                    ByteArrayOutputStream zipTextBytes = new ByteArrayOutputStream();
                    try {
                        // The gzip data is inflated fully into memory and decoded as UTF-8 text.
                        // On any failure the stream is closed before the error is rethrown.
                        gzipStream = new GZIPInputStream(new ByteArrayInputStream(bytes));
                        byte[] gzipBuf = new byte[4096];
                        while (true) {
                            int gzipBytesRead = gzipStream.read(gzipBuf, 0, 4096);
                            if (gzipBytesRead == -1) {
                                break;
                            }
                            zipTextBytes.write(gzipBuf, 0, gzipBytesRead);
                        }
                    } catch (Throwable e) {
                        if (gzipStream != null) {
                            gzipStream.close();
                        }
                        throw e;
                    }
                    gzipStream.close();
                    ccm.setContentText(zipTextBytes.toString("UTF-8"));
                    return ccm;
                } else if (binary) {
                    ccm.setContentBytes(bytes);
                    return ccm;
                } else {
                    ccm.setContentText(textBytes.toString("UTF-8"));
                    return ccm;
                }
            } else {
                return ccm;
            }
        } else {
            return null;
        }
    }

    /**
     * Collects the agent-util result and, when the configuration enables it, a system info
     * snapshot into payloadMap. It then serializes and gzips the map and sends it as a postLogs
     * control message without reading a reply body. Every failure, OutOfMemoryError included, is
     * logged and swallowed, so callers get no signal that posting failed.
     */
    public static void postLogs(StorageService storageService, PreferencesManager accountManager, PreferenceService networkState, AgentUtilTaskResult auResult, String agentGuid, String address, Logger log, XmlSerializer serializer, CommonControlMessage ccm) {
        List agentUtilResults = new ArrayList();
        agentUtilResults.add(auResult);
        // Clearing first drops entries left by any earlier call, so only this call's payload is
        // sent.
        payloadMap.clear();
        payloadMap.put(MoboPostLogType.AGENT_UTIL.getMessageTypeString(), agentUtilResults);
        if (MoboConfigInstance.get().getGlobal().isPostSystemInfoToMmc()) {
            try {
                String messageTypeString = MoboPostLogType.SYSTEM_INFO.getMessageTypeString();
                String dumpPath = ManagementConsoleManager.traceDumpPath;
                SystemInfoMessage sysInfoMessage = new SystemInfoMessage();
                sysInfoMessage.setSystemInfo(ManagementConsoleManager.buildSystemInfo(storageService, accountManager, networkState));
                sysInfoMessage.setServerDateTimeMillis(System.currentTimeMillis());
                List sysInfoList = new ArrayList(1);
                sysInfoList.add(sysInfoMessage);
                payloadMap.put(messageTypeString, sysInfoList);
            } catch (RuntimeException ex) {
                log.warn("Problem occurred while retrieving system info: {}", ex.getMessage(), ex);
            }
        }
        if (payloadMap.size() > 0) {
            try {
                byte[] contentBytes = ZipUtil.gzipCompress(serializer.serialize(payloadMap));
                // The declared length is that of the compressed bytes. This matches how
                // sendControlMessage reads application/zip bodies: it reads that many bytes, then
                // gunzips them.
                int contentLength = contentBytes.length;
                Map headers = buildHeaders(agentGuid);
                headers.put(AgentRequestHeader.CONTENT_TYPE.getToken(), "application/zip");
                headers.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(contentLength));
                // With requestHasResponse false, the call returns after a 200 status without
                // parsing a reply. The null requester selects the default request factory.
                sendControlMessage("postLogs", address, headers, contentBytes, false, System.currentTimeMillis(), ccm, null, null, null, log);
                log.debug("Writing payload complete: bytes={}", Integer.valueOf(contentLength));
            } catch (Throwable e) {
                log.error("Unexpected error posting logs", e);
                // An OutOfMemoryError is logged a second time, together with the payload map size.
                if (e instanceof OutOfMemoryError) {
                    log.error("OutOfMemoryError posting logs, payloadMap size: {}", Integer.valueOf(payloadMap.size()), e);
                }
            }
        }
    }
}
