package com.qualara.ae.orchestrator.engine;

/**
 * The engine that runs analytic jobs. The engine registers itself under this key with the
 * ServiceRegistrar once it is up, so modules that need the running engine (e.g. to plug in how
 * it reads and writes its intermediate data) wait for it with ServiceRegistrar.onService.
 */
public interface AnalyticEngine {
}
