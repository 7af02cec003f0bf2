/*
 * Describes the data-parallel job for one ADMM pass: a map stream running one admmMapper component
 * fed by a synthetic SharedData channel, and a reduce stream running one admmReducer component.
 * The constructor packs the ADMM shared stream and the optional component shared data into that
 * channel once, and getMapStream supplies it to the mapper as application input. The channel
 * yields a single record with one or two opaque fields, and its data model declares fields under
 * matching names, which ADMMMapComponent reads by position.
 */
package com.qualara.ac.admm.wrapper;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.RecordCounts;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ADMMPlan implements DataParallelPlan, JobDimension {
	public String copyright(){
		return "Copyright IBM Corp. 2011";
	}
	private static final Logger log = Logger.getLogger(ADMMPlan.class);

	private Parameters parameters = null;
	/**
	 * Built once in the constructor and given to every map stream that getMapStream returns.
	 */
	private TraversableBuilder<RecordChannel> mapSharedData = null;

	public ADMMPlan(Parameters params, Tuple2<String, InputStream> admmMapSharedData, Tuple2<String, OpaqueVal> compSharedData) {
		// Kept as given and passed to both the mapper and the reducer stream components.
		parameters = params;
		mapSharedData = AFUtils.toTraversableBuilder(toRecordChannelFromTwoInputStream(admmMapSharedData, compSharedData));
	}

	@Override
	public ExecutionStream getMapStream() {
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("[admm admmplan] getMapStream()");
		}
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		// A single stream component, id "0", pointing at the admmMapper component of the admm
		// module.
		builder.setComponents(new Components(
				ComponentUtils.createStreamComponent("0", "admmMapper", "admm", parameters)
				));

		// Links component "0" to the application's data.
		builder.setDataConnections(
				new DataConnections()
				.connect("0", "application")
				);

		builder.setContainerConnections( new ContainerConnections());

		// Anonymous subclass whose initializer maps component "0" to the shared-data channel,
		// making that channel the mapper's application input.
		IdMapping<TraversableBuilder<RecordChannel>> sharedData =
				new IdMapping<TraversableBuilder<RecordChannel>>() {{ mapId("0", mapSharedData); }};

		builder.setApplicationInputData(sharedData);
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {
		if(log.isEnabledFor(Level.DEBUG)) {
			log.debug("[admm admmplan] getReduceStream()");
		}
		// Built by double-brace initialization that assigns the stream's fields directly; unlike
		// the map stream, no application input data is attached.
		return new ExecutionStream() {{
			components = new Components(
					new StreamComponent() {{
						id = "0";
						componentId = "admmReducer";
						moduleId = "admm";
						parameters = ADMMPlan.this.parameters;
					}}
					);
			dataConnections = new DataConnections().
					connect("0", "application");
			containerConnections = new ContainerConnections();
		}};
	}

	@Override
	public Integer getNumMappersHint() {
		// Gives no hint for the number of mappers.
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		// Hints at one reducer, matching the single admmReducer component of the reduce stream.
		return 1;
	}

	/**
	 * Presents the two shared-data inputs as one channel named SharedData holding a single record;
	 * whether compSharedData's value is null decides if the record and data model carry one field
	 * or two.
	 */
	private RecordChannel toRecordChannelFromTwoInputStream(final Tuple2<String, InputStream> admmMapSharedData, final Tuple2<String, OpaqueVal> compSharedData) {
		return new RecordChannel() {
			@Override
			public String getName() {
				return "SharedData";
			}
			@Override
			public RecordIterator getRecordIterator() {
				// A fresh iterator on each call, each yielding exactly one record: hasNext is true
				// only while index is 0.
				return new RecordIterator() {
					int index = 0;
					@Override
					public boolean hasNext() {
						return index < 1;
					}

					@Override
					public Record next() {
						index++;

						return new Record() {
							@Override
							public DataVal getField(int pos) {
								// Positions other than those handled return null: with no
								// component data only position 0 is defined, otherwise 0 and 1.
								DataVal o = null;

								if(compSharedData._2() == null) {
									if(pos == 0) {
										o = ComponentUtils.asOpaqueVal(admmMapSharedData._2());
									}
								} else {
									if(pos == 0) {
										o = ComponentUtils.asOpaqueVal(admmMapSharedData._2());
									} else if(pos == 1) {
										o = compSharedData._2();
									}
								}

								return o;
							}
							@Override
							public int getNumFields() {
								// Must agree with getField and with the data model's field list,
								// so all three test compSharedData._2() for null.
								if(compSharedData._2() == null) {
									return 1;
								} else {
									return 2;
								}
							}
						};
					}
					// Reports 0 before the record is taken and 1 after.
					public float getProgress() {
						return index/1.f;
					}
				};
			}
			@Override
			public DataModel getDataModel() {
				// Rebuilt on each call, with record counts describing one record and nothing
				// dropped.
				DataModel model = new DataModel() {{
					recordCounts = new RecordCounts() {{
						unweightedCounts = 1.0;
						badWeightCount = 0.0;
						droppedCount = 0.0;
						weightedCount = 1.0;
						weightedDroppedCount = 0.0;
					}};

					// The first field is named after admmMapSharedData; the same builder is reused
					// for the optional second field, with every setting assigned again.
					fields = new Fields() {
						{
							Field.Builder fieldBuilder = new Field.Builder();
							fieldBuilder.setName(admmMapSharedData._1());
							fieldBuilder.setDisplayLabel(admmMapSharedData._1());
							fieldBuilder.setMeasure(Measure.TYPELESS);
							fieldBuilder.setRole(Role.NONE);
							fieldBuilder.setStorage(Storage.UNKNOWN);
							addField(fieldBuilder.build());

							// Field 1's name becomes the channel name ADMMMapComponent gives to
							// the component shared data.
							if(compSharedData._2() != null) {
								fieldBuilder.setName(compSharedData._1());
								fieldBuilder.setDisplayLabel(compSharedData._1());
								fieldBuilder.setMeasure(Measure.TYPELESS);
								fieldBuilder.setRole(Role.NONE);
								fieldBuilder.setStorage(Storage.UNKNOWN);
								addField(fieldBuilder.build());
							}
						}
					};
				}};
				return model;
			}
		};
	}
}
