/*
 * Gathers the request executors of thirteen REST executor groups into one list when the module is
 * constructed, and hands that list to the rule-dispatcher registration base class through
 * getRequestExecutors. Alongside it, the module reports a descriptor of fixed identifying strings.
 * No state changes after construction, so what the module registers is settled by the constructor
 * alone.
 */
package com.qualara.ae.restapis;

import com.qualara.ae.module.Module;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.rest.AbstractRuleDispatcherRegistrationModule;
import com.qualara.ae.rest.executor.RequestExecutor;
import com.qualara.ae.restanalyticapi.RestExecutors;
import com.qualara.ae.restconsumerapi.RestConsumerExecutors;
import com.qualara.ae.restcontainerapi.RestContainerExecutors;
import com.qualara.ae.restcoordinatesystemapi.RestCoordinateSystemExecutors;
import com.qualara.ae.restdatasourceapi.RestDatasourceApiExecutors;
import com.qualara.ae.restfileapi.RestFileExecutors;
import com.qualara.ae.resthealthapi.RestHealthExecutors;
import com.qualara.ae.restnativefileapi.RestNativeFileExecutors;
import com.qualara.ae.restprojectapi.RestProjectExecutors;
import com.qualara.ae.restprovisionapi.RestProvisionExecutors;
import com.qualara.ae.restsecurityapi.RestSecurityExecutors;
import com.qualara.ae.restservermanagementapi.RestServerManagementExecutors;
import com.qualara.ae.restusermanagementapi.RestUserManagementExecutors;

import java.util.ArrayList;
import java.util.List;

public class RestApiModule extends AbstractRuleDispatcherRegistrationModule implements Module {
  /**
   * Filled only in the constructor and returned as-is by getRequestExecutors, so callers get this
   * same mutable list rather than a copy, and any change they make alters what the module
   * registers.
   */
  private List<RequestExecutor> allExecutors = new ArrayList<RequestExecutor>();

  public RestApiModule() {
    // rest executors
    allExecutors.addAll(RestProjectExecutors.getExecutors());
    // The order of these calls sets the order of executors in the list, and ArrayList keeps
    // duplicates, so an executor supplied by two groups would appear twice.
    allExecutors.addAll(RestSecurityExecutors.getExecutors());
    allExecutors.addAll(RestNativeFileExecutors.getExecutors());
    allExecutors.addAll(RestHealthExecutors.getExecutors());
    allExecutors.addAll(RestFileExecutors.getExecutors());
    allExecutors.addAll(RestDatasourceApiExecutors.getExecutors());
    allExecutors.addAll(RestContainerExecutors.getExecutors());
    allExecutors.addAll(RestConsumerExecutors.getExecutors());
    allExecutors.addAll(RestExecutors.getExecutors());
    allExecutors.addAll(RestCoordinateSystemExecutors.getExecutors());
    allExecutors.addAll(RestServerManagementExecutors.getExecutors());
    allExecutors.addAll(RestUserManagementExecutors.getExecutors());
    allExecutors.addAll(RestProvisionExecutors.getExecutors());
  }

  @Override
  public List<RequestExecutor> getRequestExecutors() {
    return allExecutors;
  }

  @Override
  public ModuleDescriptor getModuleDescriptor() {
    // A fresh anonymous descriptor is built on each call, but every getter returns a constant, so
    // each call reports the same name, vendor, build and version.
    return new ModuleDescriptor() {
      public String getBuild() {
        return "93";
      }

      public String getCopyright() {
        return "(c) Copyright Example Vendor 2011, 2013";
      }

      public String getModuleName() {
        return "restapi";
      }

      public String getVendor() {
        return "Example Vendor";
      }

      public String getVersion() {
        return "3.1.2.0";
      }

    };
  }

}
