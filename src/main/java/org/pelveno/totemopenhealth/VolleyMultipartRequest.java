/*
 * Builds the whole body in memory whenever Volley asks for it. Each part starts with a boundary
 * line, then its name, filename and content-type headers, an empty line, the raw bytes and a CRLF.
 * A closing boundary ends the body. The response is handed on unparsed, with cache headers taken
 * from it.
 */
package org.pelveno.totemopenhealth;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A POST of multipart/form-data with one file part for each entry of getByteData: the entry's key
 * is the part name. The listener gets the raw NetworkResponse.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * Fixed when the request is made, so the header and the body name the same value; a request
     * made at 1500000000000 ms uses volley-1500000000000.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * The file parts to send, by part name. Subclasses fill it.
     */
    protected Map<String, DataPart> getByteData() {
        // Null means no parts, so the body is then only the closing boundary line.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, DataPart> data = getByteData();
        try {
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    // The headers end with CRLF CRLF, the empty line that separates them from the
                    // content.
                    body.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.fileName + "\"\r\n"
                            + "Content-Type: " + part.type + "\r\n\r\n").getBytes("UTF-8"));
                    body.write(part.content);
                    body.write("\r\n".getBytes("UTF-8"));
                }
            }
            // The closing delimiter is the boundary followed by two dashes, and it is written even
            // when there are no parts.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // The checked exception comes from the stream's write signature and the named UTF-8
            // encoding, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return body.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
