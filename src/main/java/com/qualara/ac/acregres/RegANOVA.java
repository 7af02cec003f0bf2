/*
 * Holds a three-row ANOVA table of model, error and total rows, each a RegANOVARow. Each setter
 * passes its row's type tag and then only the values that row carries. The model row takes sum of
 * squares, degrees of freedom, mean square, F and p. The error row stops at mean square, and the
 * total row has just sum of squares and degrees of freedom. Serialization writes and reads the
 * rows in that fixed order.
 */
package com.qualara.ac.acregres;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

@FromCppClass("MCMATH_NAMESPACE::MCRegANOVA")
public class RegANOVA implements ACSerializable, Cloneable {
    private static final long serialVersionUID = -7885398399713265958L;
    /**
     * The rows start as new instances, so the getters return non-null rows before any setter runs.
     * The getters return the live row objects.
     */
    private RegANOVARow model = new RegANOVARow();
    private RegANOVARow error = new RegANOVARow();
    private RegANOVARow total = new RegANOVARow();

    public void setAnovaRowOfModel(double sumOfSquares, double degreeOfFreedom, double meanOfSquares, double fValue, double pValue) {
        // The setter fills the existing row in place rather than replacing it, so a row fetched
        // earlier through the getter shows the new values.
        model.setEtype(RegANOVARow.Type.Model);

        model.setSumOfSquares(sumOfSquares);
        model.setDegreeOfFreedom(degreeOfFreedom);
        model.setMeanOfSquares(meanOfSquares);
        model.setfValue(fValue);
        model.setpValue(pValue);
    }

    public RegANOVARow getANOVARowOfModel() {
        return model;
    }

    public void setAnovaRowOfError(double sumOfSquares, double degreeOfFreedom, double meanOfSquares) {
        error.setEtype(RegANOVARow.Type.Error);

        error.setSumOfSquares(sumOfSquares);
        error.setDegreeOfFreedom(degreeOfFreedom);
        error.setMeanOfSquares(meanOfSquares);
    }

    public RegANOVARow getANOVARowOfError() {
        return error;
    }

    public void setAnovaRowOfTotal(double sumOfSquares, double degreeOfFreedom) {
        total.setEtype(RegANOVARow.Type.Total);

        total.setSumOfSquares(sumOfSquares);
        total.setDegreeOfFreedom(degreeOfFreedom);
    }

    public RegANOVARow getANOVARowOfTotal() {
        return total;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        model.writeObject(dataOutput);
        error.writeObject(dataOutput);
        total.writeObject(dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // All three rows are replaced with new instances read in the order writeObject emits them.
        // Changing that order on one side only would put values in the wrong rows. The method
        // returns this rather than a new object.
        model = (RegANOVARow) new RegANOVARow().readObject(dataInput);
        error = (RegANOVARow) new RegANOVARow().readObject(dataInput);
        total = (RegANOVARow) new RegANOVARow().readObject(dataInput);

        return this;
    }

    @Override
    public RegANOVA clone() {
        try {
            RegANOVA newObj = (RegANOVA) super.clone();
            // Each row is copied, so setting values on the clone leaves the original unchanged.
            newObj.model = model != null ? model.clone() : null;
            newObj.error = error != null ? error.clone() : null;
            newObj.total = total != null ? total.clone() : null;
            return newObj;
        } catch (CloneNotSupportedException e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("RegANOVA [model=").append(model).append(", error=").append(error).append(", total=")
                .append(total).append("]").toString();
    }
}
