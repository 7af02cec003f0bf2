/*
 * Plugs Spark into the module system. boot registers deferred callbacks with ServiceRegistrar so
 * that, as each service becomes available, a job runner named "spark", a cached-locations service,
 * a "spark" cache provider and the global RDD cache are installed. If Spark classes cannot be
 * loaded, the runner registration is logged and skipped instead of failing boot. release stops
 * SparkJobRunner and undoes the runner and cache-provider registrations by those same names.
 */
package com.qualara.ae.spark;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.orchestrator.cache.CachedLocationsService;
import com.qualara.ae.sharedobjectmodel.services.CacheService;
import com.qualara.ae.sharedobjectmodel.services.impl.CacheServiceImpl;
import com.qualara.ae.spark.caching.CachedLocationsImpl;
import com.qualara.ae.spark.caching.services.SparkCacheProvider;
import com.qualara.mapreduce.MapReduceRegistrar;
import com.qualara.mapreduce.job.JobRunner;
import com.qualara.mapreduce.job.JobRunnerBuilder;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.Closeable;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;

public class SparkModule implements ReleasableModule, Closeable {
	private static Logger log = Logger.getLogger( SparkModule.class );

	@Override
	public void boot() {
		ServiceRegistrar.get().onService(MapReduceRegistrar.class, new ServiceRegistrar.ServiceListener() {
			
			@Override
			public void available() {
				try {
					//Force spark exceptions
					new SparkConf();
					MapReduceRegistrar mrService = ServiceRegistrar.get().getService(MapReduceRegistrar.class);
					mrService.registerMapReduceRunner(new JobRunnerBuilder() {
						
						@Override
						public JobRunner build() {
							// Each build call creates a new SparkJobRunner.
							return new SparkJobRunner();
						}
						
						@Override
						public String getName() {
							// This name must match the one passed to unRegisterMapReduceRunner in
							// release.
							return "spark";
						}
					});
					
					ServiceRegistrar.get().registerService(CachedLocationsService.class,	new CachedLocationsImpl());
				}
				catch (Throwable thr) {
					if (log.isEnabledFor(Level.INFO)) {
						log.info("Unable to register spark map reduce runner due to the missing of spark dependencies.", thr);
					}
				}
			}
		});
		
		ServiceRegistrar.get().registerService( SparkModule.class, this );

		// Registered only if absent, so an existing CacheService is kept and the listener below
		// adds the spark provider to whichever one is registered.
		ServiceRegistrar.get().registerServiceIfMissing(CacheService.class, new CacheServiceImpl());
		ServiceRegistrar.get().onService(CacheService.class, new ServiceRegistrar.ServiceListener() {

			@Override
			public void available() {
				CacheService mrService = ServiceRegistrar.get().getService(CacheService.class);
				mrService.registerCacheProvider("spark", new SparkCacheProvider());
			}
		});

		ServiceRegistrar.get().registerService(CacheService.RDDGlobalCache.class, new RDDGlobalCacheImpl());
		ServiceRegistrar.get().onService(CacheService.RDDGlobalCache.class, new ServiceRegistrar.ServiceListener() {

			@Override
			public void available() {
				CacheService.RDDGlobalCache rddGlobalCache = ServiceRegistrar.get()
						.getService(CacheService.RDDGlobalCache.class);
				rddGlobalCache.registerGloablCache();
			}
		});
	}

	@Override
	public ModuleDescriptor getModuleDescriptor() {
		return new ModuleDescriptor() {

			@Override
			public String getModuleName() {
				return "sparkmapreduce";
			}

			@Override
			public String getVendor() {
				return "ExampleVendor";
			}

			@Override
			public String getVersion() {
				return "3.1.1.0";
			}

			@Override
			public String getBuild() {
				return "41";
			}

			@Override
			public String getCopyright() {
				return "(c) Copyright ExampleVendor 2015";
			}
		};
	}
	
	@Override
	public void close() throws IOException {
	}
	
	@Override
	public void release() {
		SparkJobRunner.stop();
		ServiceRegistrar.get().removeService(SparkModule.class);
		// getServiceOrNull lets release proceed when the registrar or cache service is not
		// present, skipping that unregistration.
		MapReduceRegistrar mrService = ServiceRegistrar.get().getServiceOrNull(MapReduceRegistrar.class);
		if (mrService != null) {
			mrService.unRegisterMapReduceRunner("spark");
		}
		CacheService cacheService = ServiceRegistrar.get().getServiceOrNull(CacheService.class);
		if (cacheService != null) {
			cacheService.unregisterCacheProvider("spark");
		}
	}
}
