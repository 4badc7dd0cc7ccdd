/*
 * Builds a multipart/form-data body for a Volley request and returns the raw reply. getBody writes
 * the text parts from getParams first and the file parts from getByteData second. Each part opens
 * with "--" and the boundary, and the body ends with the boundary followed by "--".
 * getBodyContentType announces that same boundary field. Subclasses supply the parts by overriding
 * getParams or getByteData, and deliverResponse hands the whole NetworkResponse to the listener
 * given at construction.
 */
package com.almerex.secturapp.Conections;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley request whose body is multipart/form-data: the getParams fields as text parts and the
 * getByteData entries as file parts. The raw reply goes to the listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * Set once per request from the clock, so the header and every delimiter in the body carry the
     * same value.
     */
    private final String boundary = "volley" + System.currentTimeMillis();
    private Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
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
                    escribe(bos, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n");
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    // A file part adds the filename and the part's Content-Type before the empty
                    // line. Its bytes are copied unchanged, and a CRLF closes the part.
                    escribe(bos, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: " + part.type + "\r\n\r\n");
                    bos.write(part.content);
                    escribe(bos, "\r\n");
                }
            }
            escribe(bos, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            // On an IOException, the bytes written up to that point are still returned as the
            // body.
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    private void escribe(ByteArrayOutputStream bos, String texto) throws IOException {
        bos.write(texto.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The file parts, by field name.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Null means there are no file parts, so getBody writes only the text fields and the
        // closing delimiter.
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * This is an inner, non-static class, so creating one needs a request instance; getBody reads
     * its private fields directly.
     */
    public class DataPart {
        private String fileName;
        private byte[] content;
        private String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
