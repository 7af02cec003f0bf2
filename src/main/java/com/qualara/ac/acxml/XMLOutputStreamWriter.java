package com.qualara.ac.acxml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * The character stream under the XML writers of XMLHelper. It drops characters that XML 1.0 does
 * not allow in a document (control characters other than tab, line feed and carriage return, and
 * U+FFFE, U+FFFF), which would otherwise make the written model unreadable: data values may
 * contain them, and StAX writers pass them through unescaped. Everything else goes unchanged to
 * the encoder.
 */
public class XMLOutputStreamWriter extends OutputStreamWriter {

    public XMLOutputStreamWriter(OutputStream out, String charsetName) throws UnsupportedEncodingException {
        super(out, charsetName);
    }

    @Override
    public void write(int c) throws IOException {
        if (isAllowed((char) c)) {
            super.write(c);
        }
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        int start = off;
        int end = off + len;
        for (int i = off; i < end; i++) {
            if (!isAllowed(cbuf[i])) {
                if (i > start) {
                    super.write(cbuf, start, i - start);
                }
                start = i + 1;
            }
        }
        if (end > start) {
            super.write(cbuf, start, end - start);
        }
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        int start = off;
        int end = off + len;
        for (int i = off; i < end; i++) {
            if (!isAllowed(str.charAt(i))) {
                if (i > start) {
                    super.write(str, start, i - start);
                }
                start = i + 1;
            }
        }
        if (end > start) {
            super.write(str, start, end - start);
        }
    }

    /**
     * XML 1.0 Char production, on UTF-16 units (surrogates pass, so pairs stay whole).
     */
    private static boolean isAllowed(char c) {
        if (c < 0x20) {
            return c == '\t' || c == '\n' || c == '\r';
        }
        return c != '\uFFFE' && c != '\uFFFF';
    }
}
