/*
 * Applies one numeric transformation, chosen once from a TransformMethod, to single values.
 * newInstance returns null for AUTOMATIC and otherwise builds an instance whose constructor picks
 * the matching strategy; transform then delegates every call to that strategy.
 */
package com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.ebtspe.setting.TransformMethod;

public class Transformer {

    private interface TransMethod {
        double transform(double data);
    }
    
    private class NoTrans implements TransMethod {
        @Override
        public double transform(double data) {
            return data;
        }
    }
    
    private class LogTrans implements TransMethod {
        @Override
        public double transform(double data) {
            // A zero input gives 0 rather than the negative infinity Math.log would return; a
            // negative input still gives NaN.
            double r = 0d;
            if(data != 0) {
                r = Math.log(data);
            }
            return r;
        }
    }
    
    private class SquareRootTrans implements TransMethod {
        @Override
        public double transform(double data) {
            // A negative input gives NaN, whereas the cube root below keeps the sign.
            return Math.sqrt(data);
        }
    }
    
    private class CubeRootTrans implements TransMethod {
        @Override
        public double transform(double data) {
            return Math.cbrt(data);
        }
    }
    
    private TransMethod trans = null;
    
    /**
     * AUTOMATIC yields null, so callers must check before calling transform.
     */
    public static Transformer newInstance(TransformMethod transformation) {
        Transformer r = null;
        
        if(transformation != TransformMethod.AUTOMATIC) {
            r = new Transformer(transformation);
        }
        
        return r;
    }
    
    private Transformer(TransformMethod transformation) {
        if(transformation == TransformMethod.NONE) {
            trans = new NoTrans();
        } else if(transformation == TransformMethod.LOG) {
            trans = new LogTrans();
        } else if(transformation == TransformMethod.SQUARE_ROOT) {
            trans = new SquareRootTrans();
        } else if(transformation == TransformMethod.CUBE_ROOT) {
            trans = new CubeRootTrans();
        } else {
            // Any method other than the four handled above is rejected with an internal error.
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
    }
    
    public double transform(double data) {
        return trans.transform(data);
    }
    
}
