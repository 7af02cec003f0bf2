package com.qualara.ac.stp.mr.fitregression;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.stp.mr.detectmissing.InvalidSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Data the plan sends to every mapper: the locations found invalid across the series, and the
 * design matrix used to expand each record.
 */
public class RegMapperShareData implements ACSerializable {
    private static final long serialVersionUID = 489708785789171781L;

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private InvalidSet invalidSet;
    private LiteDesignMatrix designMatrix;

    public RegMapperShareData(InvalidSet invalidSet, LiteDesignMatrix designMatrix) {
        this.invalidSet = invalidSet;
        this.designMatrix = designMatrix;
    }

    /**
     * Used for deserialization. The fields stay null until readObject fills them.
     */
    public RegMapperShareData() {
        // nothing to do here
    }

    public InvalidSet getInvalidSet() {
        return invalidSet;
    }

    public LiteDesignMatrix getDesignMatrix() {
        return designMatrix;
    }

    /**
     * Write the invalid set and design matrix to a stream
     * 
     * @param dataOutput
     *            Stream to write to
     * @throws IOException
     *             If the method cannot write to the stream
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Field order here must match readObject, because the stream carries no field names.
        ACSerializationUtils.writeObject(InvalidSet.class, invalidSet, dataOutput);
        ACSerializationUtils.writeObject(LiteDesignMatrix.class, designMatrix, dataOutput);
    }

    /**
     * Rebuild this object from the given stream
     * 
     * @param dataInput
     *            Stream to read from
     * @throws IOException
     *             If the method cannot read from the stream
     */
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Fills and returns this same instance rather than creating a new one.
        invalidSet = ACSerializationUtils.readObject(InvalidSet.class, dataInput);
        designMatrix = ACSerializationUtils.readObject(LiteDesignMatrix.class, dataInput);
        return this;
    }

}
