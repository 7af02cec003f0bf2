/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework;

/**
 * A progress event of an execution: the current step of the total number of steps.
 */
public class ComponentFrameworkEvent {
    private final double currentStep;
    private final double totalSeps;

    public ComponentFrameworkEvent(double currentStep, double totalSeps) {
        this.currentStep = currentStep;
        this.totalSeps = totalSeps;
    }

    public double getCurrentStep() {
        return currentStep;
    }

    public double getTotalSeps() {
        return totalSeps;
    }
}
