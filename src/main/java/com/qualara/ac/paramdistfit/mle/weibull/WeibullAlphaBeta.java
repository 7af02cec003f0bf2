/*
 * Holds alpha and beta together with their reciprocals, squares and ratios, so the per-record
 * Weibull derivative updates avoid repeated divisions. reset recomputes every cached term; only
 * alpha and beta are serialized, and readObject rebuilds the rest through reset.
 */
package com.qualara.ac.paramdistfit.mle.weibull;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class WeibullAlphaBeta implements ACSerializable {

    double alpha;
    double beta;
    double oneDivAlpha;
    double oneDivBeta;
    double betaDivAlpha;
    double betaDivAlphaSqr;
    double betaSqrDivAlphaSqr;
    double alphaSqr;
    double betaSqr;
    
    public WeibullAlphaBeta(double alpha, double beta) {
        this.reset(alpha, beta);
    }
    
    void reset(double alpha, double beta) {
        this.alpha = alpha;
        this.beta = beta;

        this.alphaSqr = alpha * alpha;
        this.betaSqr = beta * beta;
        
        this.oneDivAlpha = 1/alpha;
        this.oneDivBeta = 1/beta;
            
        this.betaDivAlpha =  beta/alpha;
        // For example, alpha = 2 and beta = 3 give betaDivAlphaSqr = 3/4 = 0.75 and
        // betaSqrDivAlphaSqr = 1.5^2 = 2.25.
        this.betaDivAlphaSqr =  this.betaDivAlpha / alpha;
        this.betaSqrDivAlphaSqr =  this.betaDivAlpha * this.betaDivAlpha;
    }
    
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble( this.alpha );
        dataOutput.writeDouble( this.beta );
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        this.alpha = dataInput.readDouble();
        this.beta = dataInput.readDouble();
        this.reset(this.alpha, this.beta);
        return this;
    }
}
