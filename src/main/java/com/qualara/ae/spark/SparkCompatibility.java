/*
 * Decides whether a job's input locations can run on the current Spark when any of them is an
 * hcatalog data source. isCompatible walks each location, descending recursively into composite
 * locations, and check throws the private Incompatible exception at the first hcatalog leaf that
 * fails the version test; isCompatible turns that throw into false. Jobs with no hcatalog inputs,
 * or a null location list, are reported compatible.
 */
package com.qualara.ae.spark;

import com.qualara.ae.sharedobjectmodel.locations.CompositeLocInfo;
import com.qualara.ae.sharedobjectmodel.locations.DataSourceAware;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.mapreduce.job.MapReduceJob;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.strings.StringUtils;

import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This compatibility class checks whether hcatalog datasources can be used with the running Spark version
 */
class SparkCompatibility {
	private static final Logger log = Logger.getLogger( SparkCompatibility.class );

	private SparkCompatibility() {}

	static boolean isCompatible( final MapReduceJob job ) {
		try {
			Collection<? extends LocInfo> locInfos = job.getInputLocations();
			if (locInfos != null) {
				for(LocInfo locInfo : locInfos) {
					checkCompatibility (locInfo);
				}
			}
		} catch ( Incompatible e ) {
			return false;
		}
		return true;
	}

	private static void checkCompatibility( final LocInfo locInfo ) {
		if (locInfo != null && locInfo instanceof CompositeLocInfo) {
			for (LocInfo _locInfo : ((CompositeLocInfo) locInfo).getLocations()) {
				checkCompatibility(_locInfo);
			}
		} else {
			check(locInfo);
		}
	}

	/**
	 * The version test is run again for every hcatalog leaf, not once per job.
	 */
	private static void check( final LocInfo locInfo ) {
		if(locInfo != null && locInfo instanceof DataSourceAware && "hcatalog".equals(((DataSourceAware) locInfo).getDataSourceType())) {
			if (!isSparkVersionCompatibleWithHcatalog()) {
				throw new Incompatible();
			}
		}
	}

	/**
	 * Checks whether the running Spark version (1.5 or higher) supports hcatalog access.
	 * @return True if the version of spark is compatible with hive table access, false others
	 */
	private static boolean isSparkVersionCompatibleWithHcatalog() {
			String sparkVersion = SparkJobRunner.getSparkContext().version();
			if ( StringUtils.isEmpty( sparkVersion ) ) {
				//Fall back to the configured version when spark does not report one
				sparkVersion = Config.getString( "spark.version", "1.4" );
			}
			if ( log.isEnabledFor( Level.INFO ) ) {
				log.info("Spark version: " + sparkVersion);
			}

			// Only the major and minor parts are read. Examples: "1.4" gives false, "1.6.2" and
			// "2.0" give true, "1" is malformed and gives false, and "1.5-custom" fails parseInt
			// on its second part and lands in the catch, giving false. Setting
			// spark.hive.compatible to false rejects every version.
			try {
				String[] sparkVersionParts = sparkVersion.split("\\.");
				if ( sparkVersionParts.length < 2) {
					if( log.isEnabledFor( Level.DEBUG ) ) {
						log.debug("Malformed spark version, assuming not compatible with hcatalog");
					}
					return false;
				}
				Integer majorVersion = Integer.parseInt( sparkVersionParts[0] );
				Integer minorVersion = Integer.parseInt( sparkVersionParts[1] );
				//Allow 1.5 and higher
				if( ( majorVersion == 1 && minorVersion >= 5 || majorVersion > 1 )
						&& Config.getBoolean("spark.hive.compatible", true) )
				{
					if ( log.isEnabledFor( Level.INFO ) ) {
						log.info( "Spark version is compatible with hcatalog" );
					}
					return true;
				}

				if ( log.isEnabledFor( Level.INFO ) ) {
					log.info( "Spark version is not compatible with hcatalog" );
				}
				return false;
			} catch ( Exception e ) {
				if( log.isEnabledFor( Level.DEBUG ) ) {
					log.debug("Exception occurred when checking hcatalog spark compatibility, assuming not compatible");
				}
				return false;
			}

	}

	/**
	 * Unchecked so it can pass out of the recursive helpers without throws clauses; it carries
	 * only the signal back to isCompatible.
	 */
	private static class Incompatible extends RuntimeException {
	}
}
