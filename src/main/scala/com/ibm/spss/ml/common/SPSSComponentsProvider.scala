package com.ibm.spss.ml.common

import com.qualara.analyticframework.componentapi.AnalyticComponent
import com.qualara.analyticframework.directorapi.ExecutionDirector
import com.qualara.analyticframework.directorrunner.{PluginProvider, RegistryPluginProvider}

/**
 * The plugin provider Spark tasks use: the program's registry (RegistryPluginProvider), loaded in
 * the JVM that runs the task.
 */
object SPSSComponentsProvider extends PluginProvider {

  override def getDirector(moduleId: String, directorId: String): ExecutionDirector =
    RegistryPluginProvider.get().getDirector(moduleId, directorId)

  override def getComponent(moduleId: String, componentId: String): AnalyticComponent =
    RegistryPluginProvider.get().getComponent(moduleId, componentId)
}
