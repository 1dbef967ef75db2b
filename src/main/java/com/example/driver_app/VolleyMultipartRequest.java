package com.example.driver_app;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** A multipart/form-data request: getParams() as UTF-8 text parts, getByteData() as JPEG file parts. */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Map<String, String> headers;
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Map<String, String> headers,
                                  Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                writePart(body, "name=\"" + param.getKey() + "\"\r\nContent-Type: text/plain; charset=UTF-8",
                        param.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        for (Map.Entry<String, DataPart> file : getByteData().entrySet()) {
            writePart(body, "name=\"" + file.getKey() + "\"; filename=\"" + file.getValue().fileName
                    + "\"\r\nContent-Type: image/jpeg", file.getValue().content);
        }
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private void writePart(ByteArrayOutputStream body, String disposition, byte[] content) {
        write(body, "--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n");
        body.write(content, 0, content.length);
        write(body, "\r\n");
    }

    private static void write(ByteArrayOutputStream body, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    protected Map<String, DataPart> getByteData() {
        return new HashMap<>();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    public static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }
}
