/*
 * Builds a multipart/form-data request body by hand for Volley and delivers the unparsed
 * NetworkResponse to the listener. getBody writes one part per text parameter from getParams, then
 * one file part per DataPart from getByteData, which subclasses override to supply files. Each
 * part opens with the boundary also named in getBodyContentType, and the body ends with that
 * boundary followed by "--".
 */
package network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A request that posts its text parameters (getParams) and its files (getByteData) as
 * multipart/form-data and hands the raw network response to its listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * The same boundary must appear in the content type and in the body; it is fixed for each
     * request from its creation time in milliseconds.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();

    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    /** The files to send, by form field name. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // By default no file parts are written, so only text parameters are sent.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // For example key "id" with value "7" writes "--B\r\n", then
                    // "Content-Disposition: form-data; name="id"\r\n\r\n", then "7\r\n", where B
                    // is the boundary.
                    writeText(bos, "--" + boundary + "\r\n");
                    writeText(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                    writeText(bos, entry.getValue() + "\r\n");
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    writeText(bos, "--" + boundary + "\r\n");
                    writeText(bos, "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + part.getFileName() + "\"\r\n");
                    // The Content-Type line is left out when the part's type is null or empty.
                    if (part.getType() != null && part.getType().length() > 0) {
                        writeText(bos, "Content-Type: " + part.getType() + "\r\n");
                    }
                    // The blank line ends the part's headers; the raw file bytes follow, then a
                    // line break before the next boundary.
                    writeText(bos, "\r\n");
                    bos.write(part.getContent());
                    writeText(bos, "\r\n");
                }
            }
            // The closing delimiter, the boundary with a trailing "--", tells the server no parts
            // follow.
            writeText(bos, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    private void writeText(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed on without parsing its body; Volley's cache entry is derived from
        // the response headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /** One file of the form: its name, its bytes and its content type. */
    public static class DataPart {
        private String fileName;
        private byte[] content;
        private String type;

        public DataPart(String name, byte[] data, String mimeType) {
            fileName = name;
            content = data;
            type = mimeType;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
