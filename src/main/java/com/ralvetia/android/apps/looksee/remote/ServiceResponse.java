/*
 * Builds a reply that starts with an HTTP-style status line followed by action and length header
 * lines, then the raw data bytes. The caller supplies the code, action and body to the
 * constructor, and toBytes joins getHeader's text with the body into one array.
 */
package com.ralvetia.android.apps.looksee.remote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ServiceResponse {
    private static final String CRLF = "\r\n";

    private int mResponseCode;
    private String mAction;
    private byte[] mData;

    /**
     * The data must not be null, since both getHeader and toBytes read it.
     */
    public ServiceResponse(int responseCode, String action, byte[] data) {
        mResponseCode = responseCode;
        mAction       = action;
        mData         = data;
    }

    /**
     * For code 200, action "x" and a 5-byte body, this gives "HTTP/1.1 200 OK", then "action=x",
     * then "length=5", each ending in CRLF, plus one more CRLF to end the header.
     */
    public String getHeader() {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("HTTP/1.1 %d %s", mResponseCode, statusMsg(mResponseCode)))
            .append(CRLF)
            .append(String.format("action=%s", mAction))
            .append(CRLF)
            .append(String.format("length=%d", mData.length))
            .append(CRLF)
            .append(CRLF);

        return sb.toString();
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String header = getHeader();

        try {
            // getBytes uses the platform default charset.
            bos.write(header.getBytes());
            bos.write(mData);
        } finally {
            bos.flush();
            bos.close();
        }

        return bos.toByteArray();
    }

    /**
     * Only 200 has its own text; any other code, such as 404, yields "error".
     */
    private String statusMsg(int responseCode) {
        String s = "error";

        switch (responseCode) {
            case 200:
                s = "OK";
                break;
        }

        return s;
    }
}
