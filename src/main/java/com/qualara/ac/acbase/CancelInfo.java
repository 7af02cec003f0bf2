package com.qualara.ac.acbase;

/**
 * A cancel flag shared between a component and the work it runs: cancel() of the component sets
 * it, the computation polls isCanceled() and stops. It may be set from another thread.
 */
public class CancelInfo {

    private volatile boolean canceled = false;

    public void setCancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
