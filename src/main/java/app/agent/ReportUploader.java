/*
 * Encodes a field map as multipart/form-data and posts it. buildMultipartBody writes one part per
 * entry, text for Strings and raw bytes for Files. createUploadRequest wraps that body with
 * matching headers, and submitReport sends it over an SSL connection, returning SUCCESS only on
 * status 200.
 */
package app.agent;

import com.velledex.manager.SupportRequestDialog;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import app.preferences.Callback;
import app.cache.common.io.StreamUtils;
import app.util.text.TextBuilders;
import app.http.headers.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;

public class ReportUploader {

    /**
     * The logger.
     */
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(
            ReportUploader.class.getName());

    /**
     * Each String becomes a text part and each File a binary part named after its key with ".zip"
     * appended. Null values are skipped with a warning, and other types are logged and skipped.
     * The result ends with the closing "--boundary--" line.
     */
    public static ByteArrayOutputStream buildMultipartBody(Map<String, Object> dataMap, String boundary)
            throws IOException {

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final OutputStreamWriter writer = new OutputStreamWriter(bos, "UTF-8");

        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            String key = entry.getKey();
            Object obj = entry.getValue();
            if (obj instanceof String) {
                writer.write("--" + boundary + "\r\n");
                writer.write("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                writer.write("Content-Type: text/plain; charset=utf-8\r\n");
                writer.write("Content-Transfer-Encoding: 8bit\r\n");
                writer.write("\r\n");
                writer.write((String) obj);
                writer.write("\r\n");
                writer.flush();
            } else if (obj instanceof File) {
                File f = (File) obj;
                writer.write("--" + boundary + "\r\n");
                writer.write(TextBuilders.appendFour(new StringBuilder("Content-Disposition: form-data; name=\"")
                        , key, "\"; filename=\"", key, ".zip\"\r\n"));
                writer.write("Content-Type: application/octet-stream\r\n");
                writer.write("Content-Transfer-Encoding: 8bit\r\n");
                writer.write("\r\n");
                // The writer buffers, so its headers must be flushed into bos before the file
                // bytes are copied straight into bos. Otherwise the bytes would land ahead of
                // their headers.
                writer.flush();
                // copy the file
                InputStream in = null;
                try {
                    in = new FileInputStream(f);
                    StreamUtils.copy(in, bos);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                // The CRLF after the file data is flushed too, so the next part's boundary begins
                // on its own line.
                writer.write("\r\n");
                writer.flush();
            } else if (obj == null) {
                TextBuilders.warnConcat("No value for key. key=", key, LOGGER);
            } else {
                LOGGER.warn(TextBuilders.concatThreeBuilder("Unexpected type. key=", key, ", type=").append(obj.getClass()).toString());
            }
        }
        writer.write("--" + boundary + "--\r\n");
        writer.flush();
        // Closing the writer also closes bos, which for a ByteArrayOutputStream leaves its
        // contents readable.
        writer.close();
        return bos;
    }


    /**
     * Creates the upload request from the data collected in the dataMap
     *
     * @param url     - The where the file is being uploaded to
     * @param dataMap processed.
     * @return the upload request
     */
    public static HttpRequest createUploadRequest(URL url, Map<String, Object> dataMap) throws IOException {

        // Each call makes a new boundary and re-encodes the whole map, including re-reading any
        // files.
        LOGGER.warn(TextBuilders.newStringBuilder("Generating problem report to ").append(url.toString()).toString());


        try {

            String boundary = "ExampleFileUploadRandStr" + new Date().hashCode();
            HttpRequest request = new HttpRequest("POST", url.toString());
            ByteArrayOutputStream bos = buildMultipartBody(dataMap, boundary);
            final int bufferLength = bos.size();

            request.setBody(bos.toByteArray());
            // Headers are passed as one CRLF-separated string. Content-Length is the encoded body
            // size in bytes.
            String headers = "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n";
            headers += "Content-Length: " + bufferLength + "\r\n";
            request.setHeaders(headers);
            return request;
        } catch (ParseException pe) {
            LOGGER.error(TextBuilders.newStringBuilder("Bad URL: ").append(pe.getMessage()).toString());
            // A ParseException from building the request surfaces as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(pe);
        }
    }


    /**
     * Submit the report.
     *
     * @param url            The where the file is being uploaded to
     * @param entries        Map of data items keyed by well known keys
     * @param sslInitializer callback to setup SSL
     * @param timeOutMS      the timeout in milliseconds
     * @return SUCCESS if the server answered with status 200, FAILURE otherwise.
     */
    public static SupportRequestDialog.PostResult submitReport(URL url, Map<String, Object> entries,
                                                               Callback<Socket> sslInitializer, final int timeOutMS) {
        // The result starts as FAILURE and changes only on a 200 reply. Every exception, including
        // the IllegalStateException from createUploadRequest, is logged and leaves FAILURE.
        SupportRequestDialog.PostResult postResult = SupportRequestDialog.PostResult.FAILURE;

        try {
            HttpURLConnection requestSocket = HttpHelper.openSslConnection(url, "POST", timeOutMS, sslInitializer);
            HttpResponse response = HttpHelper.makeRequest(requestSocket, createUploadRequest(url, entries));
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                postResult = SupportRequestDialog.PostResult.SUCCESS;
            }
        } catch (IOException ex) {
            LOGGER.error("PR submit failed", ex);
        } catch (Exception e) {
            LOGGER.error("PR submit failed", e);
        }
        LOGGER.warn("Submit PR: result=" + postResult);
        return postResult;
    }


}
