package com.qualara.ae.sharedobjectmodel.asbf;

import com.qualara.ae.asbfparser.AsbfParser;
import com.qualara.ae.asbfwriter.AsbfWriter;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Fields;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Properties;

/**
 * The header of the ASBF binary format (as the engine's ASBF writer and parser lay it out), for
 * formats that carry ASBF records in other files (sequence files, Spark output parts).
 */
public final class AsbfFormatUtil {

    private AsbfFormatUtil() {
    }

    /**
     * The ASBF header, describing fields when writeDataModel (else the header without a model).
     */
    public static byte[] buildAsbfHeader(boolean writeDataModel, Fields fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Properties props = new Properties();
        props.setProperty("header", String.valueOf(writeDataModel && fields != null));
        AsbfWriter writer = new AsbfWriter();
        writer.init(bytes, fields == null ? null : new DataModel.Builder().setFields(fields).build(), props);
        writer.close();
        return bytes.toByteArray();
    }

    /**
     * The data model an ASBF header describes; null when the header has none.
     */
    public static DataModel readDataModelFromAsbfHeader(DataInputStream in) {
        AsbfParser parser = new AsbfParser();
        parser.init(in, new Properties());
        DataModel model = parser.getDataModel();
        return model == null || model.getFields() == null || model.getFields().getNumberOfFields() == 0 ? null : model;
    }
}
