package com.qualara.ac.paramdistfit.mle;

/**
 * An accumulator that, while it sums the objective function at the step-halving points, also
 * saves their gradients and Hessians, so the optimizer's next point needs no data pass.
 */
public interface PDFStepHalfSaver {

    /**
     * The saved gradients, one per step-halving point; null when none are saved.
     */
    double[] getGradientStepHalf();

    /**
     * Takes the gradient and Hessian of the step-halving point with the largest objective.
     */
    void setGradientAndHessianByMaxSH();
}
