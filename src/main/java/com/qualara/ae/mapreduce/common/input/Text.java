/*
 * Wraps a possibly null string as a map-reduce key or value. It is serialized as a presence flag
 * followed by the modified-UTF-8 string, and it sorts by its characters, with null before any
 * text.
 */
package com.qualara.ae.mapreduce.common.input;

import com.qualara.mapreduce.Binary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A text key or value (a channel name, a join key ...); texts order and compare by their
 * characters. A null text stands for no text.
 */
public class Text implements Binary {

    private static final long serialVersionUID = 1L;

    private String text;

    public Text() {
    }

    public Text(String text) {
        this.text = text;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // The order must mirror writeFields: the flag first, then the string only when the flag is
        // true.
        text = in.readBoolean() ? in.readUTF() : null;
    }

    @Override
    public void writeFields(DataOutput out) throws IOException {
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
        out.writeBoolean(text != null);
        if (text != null)
            out.writeUTF(text);
    }

    @Override
    public int compareTo(Binary o) {
        // Any other Binary is compared through its string form.
        String other = o instanceof Text ? ((Text) o).text : String.valueOf(o);
        if (text == null || other == null)
            return text == other ? 0 : text == null ? -1 : 1;
        return text.compareTo(other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Text && String.valueOf(text).equals(String.valueOf(((Text) o).text));
    }

    @Override
    public int hashCode() {
        return String.valueOf(text).hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
