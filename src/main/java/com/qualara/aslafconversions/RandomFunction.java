package com.qualara.aslafconversions;

import com.qualara.ae.asl.compiler.FunctionDef;
import com.qualara.ae.asl.compiler.types.FunctionType;
import com.qualara.ae.asl.compiler.types.NumberType;
import com.qualara.ae.asl.compiler.types.RealType;

import java.util.Random;

/**
 * The runtime function random(n) of ASL programs over records: a uniform random real in [0, n),
 * drawn from the given generator, so a seeded generator repeats the same draws ("random(1) &lt;
 * 0.1" keeps about one record in ten, the same ones on every run with the same seed).
 */
public class RandomFunction implements FunctionDef {
    public static final FunctionType rndType = new FunctionType(NumberType.get(), RealType.get());

    private final Random randomizer;

    public RandomFunction(Random randomizer) {
        this.randomizer = randomizer;
    }

    public FunctionType getType() {
        return rndType;
    }

    public Object apply(Object argument) {
        if (argument == null)
            return null;
        return Double.valueOf(randomizer.nextDouble() * ((Number) argument).doubleValue());
    }
}
