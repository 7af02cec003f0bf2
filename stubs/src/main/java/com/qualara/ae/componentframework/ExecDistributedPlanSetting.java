/*
 * Stand-in for the native component-framework engine (com.qualara.ae.componentframework) behind
 * the legacy components, which is not part of this code base and no registry serves. Written
 * from what this program calls.
 */
package com.qualara.ae.componentframework;

/**
 * A distributed job that an execution asks its host to run through NotificationCallback.invokeJob.
 * The stand-in engine runs everything in process and never asks for one.
 */
public class ExecDistributedPlanSetting {
}
