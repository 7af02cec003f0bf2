/*
 * Code for a director step that records its director, optionally a plan, and the code of the step
 * before it, forming a chain walked through getPrior. The plan constructor takes its director from
 * the prior code, while the copy constructors start from another code's lines.
 */
package com.qualara.ae.aslcodegen;

import com.qualara.ae.asl.compiler.terms.codegen.Code;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

/**
 * Code generated for a director: the director (or one of its plans), following the code of the
 * step before it.
 */
public class DirectorCode extends ExecutionCode {

    private ExecutionDirector director;
    private ExecutionPlan plan;
    private DirectorCode prior;

    protected DirectorCode() {
    }

    public DirectorCode(ExecutionDirector director) {
        this.director = director;
    }

    public DirectorCode(DirectorCode prior, ExecutionPlan plan) {
        // With a null prior the director stays null, so new DirectorCode(null, plan) has a plan
        // but neither director nor prior.
        this(prior, prior == null ? null : prior.director);
        this.plan = plan;
    }

    public DirectorCode(DirectorCode prior, ExecutionDirector director) {
        this.prior = prior;
        this.director = director;
    }

    public DirectorCode(ExecutionCode code) {
        // Only the lines are taken; director, plan and prior stay null.
        super(code);
    }

    public DirectorCode(DirectorCode copyFrom) {
        super(copyFrom);
        this.director = copyFrom.director;
        this.plan = copyFrom.plan;
        this.prior = copyFrom.prior;
    }

    public ExecutionDirector getDirector() {
        return director;
    }

    public ExecutionPlan getPlan() {
        return plan;
    }

    public DirectorCode getPrior() {
        return prior;
    }

    @Override
    public boolean canPiggyback() {
        return true;
    }

    @Override
    protected Code build() {
        // The new code has no director, plan or prior.
        return new DirectorCode();
    }
}
