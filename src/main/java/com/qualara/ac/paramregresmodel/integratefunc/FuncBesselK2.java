package com.qualara.ac.paramregresmodel.integratefunc;

import com.qualara.ac.acmath.util.ContFunction;

/**
 * Integrand of , from K_nu(x) = integral over t from 0 to infinity of
 * exp(-x cosh t) cosh(nu t) dt (differentiated under the integral in x).
 */
public class FuncBesselK2 implements ContFunction {

    private final double nu;
    private final double x;

    public FuncBesselK2(double nu, double x) {
        this.nu = nu;
        this.x = x;
    }

    @Override
    public double eval(double t) {
        return Math.cosh(t) * Math.cosh(t) * Math.exp(-x * Math.cosh(t)) * Math.cosh(nu * t);
    }
}
