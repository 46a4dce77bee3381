/*
 * Sends an authenticated POST whose body is multipart/form-data built from text fields and byte
 * attachments, and hands the reply to the caller as a JSONObject. The constructor stores the text
 * fields and sets the retry policy, and putData adds attachments. Both must be in place before
 * start puts the request on the shared Volley queue, because getBody builds the body only when
 * Volley sends it. getBody writes every text part, then every file part, then the closing
 * boundary, all delimited by the boundary that getBodyContentType advertises.
 */
package com.renronix.networking;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.renronix.Constants;
import com.renronix.utils.UserSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class APIMultipartRequest extends Request<JSONObject> {
    private final String twoHyphens = "--";
    private final String lineEnd = "\r\n";
    /**
     * Set once per instance from the clock at construction, so the Content-Type header and every
     * delimiter written by getBody carry the same string; the server can only split the parts when
     * they match.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    private Response.Listener<JSONObject> mListener;
    private Response.ErrorListener mErrorListener;
    private Map<String, String> data;
    private Map<String, DataPart> byteData;

    /**
     * With these values Volley's DefaultRetryPolicy makes one attempt at 10000 ms and at most one
     * retry; each retry adds the current timeout times the multiplier, so the retry waits 20000
     * ms.
     */
    private static final int maxNumRetries = 1;//0 means no retry
    private static final int initialTimeoutMs = 10000;//10s
    private static final float backoffMultiplier = 1f;

    /**
     * Targets Constants.API_URL plus path. params may be null or empty, in which case getBody
     * writes no text parts; attachments start empty and are added with putData.
     */
    public APIMultipartRequest(String path, Map<String, String> params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(Method.POST, Constants.API_URL + path, errorListener);
        this.data = params;
        this.byteData = new HashMap<>();
        this.mListener = responseListener;
        this.mErrorListener = errorListener;
        setRetryPolicy(new DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier));
    }

    /**
     * Same as the other constructor, but url replaces Constants.API_URL as the base.
     */
    public APIMultipartRequest(String url,String path, Map<String, String> params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(Method.POST, url + path, errorListener);
        this.data = params;
        this.byteData = new HashMap<>();
        this.mListener = responseListener;
        this.mErrorListener = errorListener;
        setRetryPolicy(new DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier));
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    /**
     * Example with one field a=1 and no files: "--B\r\nContent-Disposition: form-data;
     * name="a"\r\n\r\n1\r\n--B--\r\n", where B is the boundary. With no fields and no files the
     * body is only the closing line.
     */
    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            //populate text payload
            if (data != null && data.size() > 0) {
                String textParams = getParamsEncoding();
                textParse(dos, data, textParams);
            }

            //populate data byte payload
            if (byteData != null && byteData.size() > 0) {
                dataParse(dos, byteData);
            }

            // close multipart form data after text and file data
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A reply whose first character is "[" is parsed as a JSONArray and wrapped, so "[1,2]"
     * arrives as {"array":[1,2]}; anything else must parse as a JSONObject. Any exception becomes
     * a ParseError, which Volley hands to deliverError instead of deliverResponse.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        JSONObject json;
        try {
            // The charset comes from the Content-Type header. UTF-8 is used when the header names
            // none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

            if (jsonString.startsWith("[")) {
                JSONArray jArray = new JSONArray(jsonString);
                json = new JSONObject();
                json.accumulate("array", jArray);
            } else
                json = new JSONObject(jsonString);

            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Only logs the error body. When there is no network response, as on a timeout, the exception
     * from reading it is swallowed and nothing is logged; the error itself is passed on unchanged.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            String jsonError = new String(volleyError.networkResponse.data);
            Timber.e("error ~> %s", jsonError);
        } catch (Exception ignored) {
        }

        return super.parseNetworkError(volleyError);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    /**
     * The token scheme depends on the URL: "HN-Token <token>" when it contains CHAT_API_URL,
     * "Token <token>" otherwise. No Content-Type is set here because Volley takes it from
     * getBodyContentType when a body is present.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (getUrl().contains(Constants.CHAT_API_URL))
            headers.put("Authorization", "HN-Token " + UserSettings.getUserToken());
        else
            headers.put("Authorization", "Token " + UserSettings.getUserToken());

        return headers;
    }

    @Override
    public void deliverError(VolleyError error) {
        mErrorListener.onErrorResponse(error);
    }

    public void start() {
        RequestManager.getRequestQueue().add(this);
    }

    /*Method to process text payload*/
    private void textParse(DataOutputStream dataOutputStream, Map<String, String> params, String encoding) throws IOException {
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                buildTextPart(dataOutputStream, entry.getKey(), entry.getValue());
            }
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + encoding, uee);
        }
    }

    /*Method to process file attachment*/
    private void dataParse(DataOutputStream dataOutputStream, Map<String, DataPart> data) throws IOException {
        for (Map.Entry<String, DataPart> entry : data.entrySet()) {
            buildDataPart(dataOutputStream, entry.getValue(), entry.getKey());
        }
    }

    /**
     * writeBytes emits one byte per char, the char's low eight bits, for both the header line and
     * the value. The value is followed by CRLF so the next boundary starts on its own line.
     */
    private void buildTextPart(DataOutputStream dataOutputStream, String parameterName, String parameterValue) throws IOException {
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + parameterName + "\"" + lineEnd);
        dataOutputStream.writeBytes(lineEnd);
        dataOutputStream.writeBytes(parameterValue + lineEnd);
    }

    /**
     * The Content-Type line is written only when type is non-null and not blank. A blank line then
     * separates the part headers from the raw bytes, and a final CRLF precedes the next boundary.
     */
    private void buildDataPart(DataOutputStream dataOutputStream, DataPart dataFile, String inputName) throws IOException {
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + inputName + "\"; filename=\"" + dataFile.getFileName() + "\"" + lineEnd);
        if (dataFile.getType() != null && !dataFile.getType().trim().isEmpty()) {
            dataOutputStream.writeBytes("Content-Type: " + dataFile.getType() + lineEnd);
        }
        dataOutputStream.writeBytes(lineEnd);

        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(dataFile.getContent());
        int bytesAvailable = fileInputStream.available();

        // Content is copied in chunks of at most 1 MiB: 2.5 MiB goes out as 1 MiB, 1 MiB and 0.5
        // MiB. The read that follows, with length 0, returns 0 and ends the loop, so empty content
        // writes no bytes.
        int maxBufferSize = 1024 * 1024;
        int bufferSize = Math.min(bytesAvailable, maxBufferSize);
        byte[] buffer = new byte[bufferSize];

        int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

        while (bytesRead > 0) {
            dataOutputStream.write(buffer, 0, bufferSize);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }

        dataOutputStream.writeBytes(lineEnd);
    }

    /**
     * Attachments are keyed by field name, so a second call with the same name replaces the
     * earlier attachment.
     */
    public void putData(String name, String fileName, byte[] data, String type) {
        this.byteData.put(name, new DataPart(fileName, data, type));
    }

    /**
     * One attachment: the file name for the Content-Disposition line, the raw bytes, and an
     * optional MIME type.
     */
    public class DataPart {
        private String fileName;
        private byte[] content;
        private String type;

        public DataPart() {
            super();
        }

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public void setContent(byte[] content) {
            this.content = content;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
