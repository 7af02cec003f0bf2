/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework;

/**
 * How an execution reports back to the hosted component: progress, the output data model and
 * each output container.
 */
public interface NotificationCallback {
    int invokeJob(ExecDistributedPlanSetting execSetting);

    void interactiveNotify(String message);

    void notifyProgress(ComponentFrameworkEvent cfEvent);

    /** The data model of the output records, as XML. */
    void notifyDataModel(String dataModel);

    /** An output container, as the stream of an analytic-framework container. */
    void notifyContainer(String containerId, byte[] containerStream);

    void notifyContainer(String containerId, String containerPath);

    int getProgress();
}
