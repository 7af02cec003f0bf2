/*
 * The framework first stores the parameters through init and the input model through setDataModel.
 * getExecutionPlan then needs both: it creates the table from the model, then stores
 * writeContextPath. postAnalyze uses that same path, so it must run on the instance that built the
 * plan, after it. The descriptor hides the schema and write-context parameters from users, because
 * getExecutionPlan adds them itself. Metastore and commit failures are rethrown as
 * ComponentException with the FAILURE_WRITING message.
 */
package com.qualara.ac.hcatalogwrite;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.hcatalogcommon.HCatalogService;
import com.qualara.ae.hcatalogmetastore.HCatalogMetaData;
import com.qualara.ae.hcatalogrecord.HCatRecordConverter;
import com.qualara.ae.security.User;
import com.qualara.ae.security.UserScope;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;

/**
 * Writes the input records to an HCatalog table: what starts the write component. Before the
 * plan it creates the table from the input data model when the table does not exist (or when it
 * does and overwrite is set: the old table and its data go), has the metastore service prepare the
 * write (the write context, saved in a temporary file, and the table's schema), and hands both to
 * the write component in a map-only plan; after the plan it commits the write, so the written
 * records join the table, and deletes the write context.
 */
public class HCatalogWriteDirector implements ExecutionDirector, DataModelConsumer
{
	/**
	 * Static, so every director instance shares one service for committing.
	 */
	private static final HCatalogService hCatalogService = new HCatalogService();

	private Parameters parameters = null;
	private DataModel dataModel = null;
	/**
	 * Null until getExecutionPlan runs; postAnalyze commits and deletes whatever it holds.
	 */
	private Path writeContextPath = null;

	@Override
	public DirectorDescriptor getDescriptor()
	{
		// The director borrows the component descriptor's vendor, version, module and id, so its
		// director id equals the component id.
		final ComponentDescriptor component = new HCatalogWriteComponentDescriptor();
		return new DirectorDescriptor()
		{
			@Override
			public String getDescription()
			{
				return "HCatalog write director";
			}

			@Override
			public String getVendor()
			{
				return component.getVendor();
			}

			@Override
			public String getCopyright()
			{
				return component.getCopyright();
			}

			@Override
			public String getVersion()
			{
				return component.getVersion();
			}

			@Override
			public Parameters getSupportedParameters()
			{
				// The component's parameters but the two this director prepares.
				List<Parameter> supported = new ArrayList<Parameter>();
				// For example, a component set of database, table name, overwrite, schema and
				// write context yields only the first three.
				for (Parameter p : component.getSupportedParameters())
				{
					if (!p.getName().equals(HCatalogWriteComponentDescriptor.HCAT_SCHEMA_PARAMETER)
							&& !p.getName().equals(HCatalogWriteComponentDescriptor.HCAT_WRITE_CTX_PARAMETER))
					{
						supported.add(p);
					}
				}
				return new Parameters(supported);
			}

			@Override
			public String getDirectorId()
			{
				return component.getComponentId();
			}

			@Override
			public String getModuleId()
			{
				return component.getModuleId();
			}
		};
	}

	@Override
	public void init(Parameters parameters, DirectorContext context)
	{
		// Only the parameters are kept; the context is not used.
		this.parameters = parameters;
	}

	@Override
	public void setDataModel(DataModel dataModel)
	{
		this.dataModel = dataModel;
	}

	@Override
	public ExecutionPlan getExecutionPlan()
	{
		String database = string(HCatalogWriteComponentDescriptor.DESTINATION_DB_DATABASE);
		// An empty or absent database name becomes "default".
		database = database.isEmpty() ? "default" : database;
		String table = string(HCatalogWriteComponentDescriptor.DESTINATION_DB_TABLENAME);
		Parameter overwrite = parameters.getParameter(HCatalogWriteComponentDescriptor.OVERWRITE_PARAMETER);
		// Overwrite holds only when the raw value is the Boolean TRUE object; an absent parameter,
		// or a string value, counts as false.
		createTable(database, table, overwrite != null && Boolean.TRUE.equals(overwrite.getRawValue()));

		// A random UUID gives each run its own file under java.io.tmpdir, so concurrent writes do
		// not share a write context.
		writeContextPath = new Path(new File(System.getProperty("java.io.tmpdir"), "hcatwrite-" + UUID.randomUUID() + ".ctx").getAbsolutePath());
		// The user comes from the current scope; postAnalyze deletes the file as the scope's user
		// again.
		User user = UserScope.get().getValue();
		// Runs after createTable, so the schema is read from the table just created or kept.
		String schema = new HCatalogMetaData().getHCatSchema(database, table, user, new HashMap<String, String>(), writeContextPath);

		List<Parameter> componentParameters = new ArrayList<Parameter>();
		// Every director parameter is passed through unchanged. The two prepared values are then
		// appended, which works because the descriptor hid them from users.
		for (Parameter p : parameters)
		{
			componentParameters.add(p);
		}
		componentParameters.add(new Parameter(HCatalogWriteComponentDescriptor.HCAT_SCHEMA_PARAMETER, new StringParamValue(schema)));
		componentParameters.add(new Parameter(HCatalogWriteComponentDescriptor.HCAT_WRITE_CTX_PARAMETER,
				new StringParamValue(writeContextPath.asString())));
		return new WritePlan(new Parameters(componentParameters));
	}

	/**
	 * The write component in one map task: HCatalog's writers of one write all commit their
	 * records under the same task, so records of a second task would replace those of the first.
	 */
	private static class WritePlan implements DataParallelPlan, JobDimension
	{
		private final Parameters parameters;

		WritePlan(Parameters parameters)
		{
			this.parameters = parameters;
		}

		@Override
		public ExecutionStream getMapStream()
		{
			ComponentDescriptor component = new HCatalogWriteComponentDescriptor();
			// A single stream component with id "0", fed directly from the application's input
			// connection.
			return new ExecutionStream(new Components(new StreamComponent("0", component.getModuleId(), component.getComponentId(),
					parameters)), new DataConnections().connect("0", DataConnections.APPLICATION), null);
		}

		@Override
		public ExecutionStream getReduceStream()
		{
			// No reduce stream; together with the hints below this makes the plan map-only with
			// one mapper.
			return null;
		}

		@Override
		public Integer getNumMappersHint()
		{
			return 1;
		}

		@Override
		public Integer getNumReducersHint()
		{
			return 0;
		}
	}

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults results)
	{
		try
		{
			// Commit comes before delete, because the commit reads the context file. If the commit
			// throws, the delete is skipped.
			hCatalogService.getHCatalogRecordConsumer().commit(writeContextPath);
			ServiceRegistrar.get().getService(FileSystemProvider.class).getInstance(UserScope.get().getValue()).delete(writeContextPath);
		}
		catch (Exception e)
		{
			throw new ComponentException(new LocMsg(com.qualara.ac.hcatalogwrite.i18n.Messages.FAILURE_WRITING, e.getMessage()), e);
		}
		return results;
	}

	private String string(String name)
	{
		Parameter p = parameters.getParameter(name);
		// An absent parameter and a null value both read as "".
		Object value = p == null ? null : p.getRawValue();
		return value == null ? "" : value.toString();
	}

	/**
	 * Creates the table, a text table with one column per field of the input data model, unless it
	 * exists and is kept.
	 */
	private void createTable(String database, String tableName, boolean overwrite)
	{
		HiveMetaStoreClient client = null;
		try
		{
			client = new HiveMetaStoreClient(new HiveConf());
			// There are three outcomes: exists and overwrite drops then recreates; exists and no
			// overwrite returns; not existing creates.
			boolean exists = client.tableExists(database, tableName);
			if (exists && overwrite)
			{
				// Hive's dropTable with deleteData and ignoreUnknownTab both true removes the
				// table's files too, and does not fail if the table is already gone.
				client.dropTable(database, tableName, true, true);
			}
			if (exists && !overwrite)
			{
				return;
			}
			List<FieldSchema> columns = new ArrayList<FieldSchema>();
			for (Field field : dataModel.getFields())
			{
				// One column per field, in data model order, with the Hive type derived from the
				// field's storage and no column comment.
				columns.add(new FieldSchema(field.getName(), HCatRecordConverter.toHiveType(field.getStorage()), null));
			}
			// LazySimpleSerDe, with text input and output formats below, stores rows as delimited
			// text.
			SerDeInfo serDe = new SerDeInfo(null, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe", new HashMap<String, String>());
			serDe.getParameters().put("serialization.format", "1");
			StorageDescriptor sd = new StorageDescriptor();
			sd.setCols(columns);
			sd.setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
			sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
			sd.setSerdeInfo(serDe);
			Table table = new Table();
			table.setDbName(database);
			table.setTableName(tableName);
			// The owner is the JVM's user.name, not the scope user used for the write.
			table.setOwner(System.getProperty("user.name"));
			// A managed table, so a later overwrite's drop also deletes its data.
			table.setTableType(TableType.MANAGED_TABLE.toString());
			table.setSd(sd);
			// An empty partition key list leaves the table unpartitioned.
			table.setPartitionKeys(new ArrayList<FieldSchema>());
			table.setParameters(new HashMap<String, String>());
			client.createTable(table);
		}
		catch (Exception e)
		{
			throw new ComponentException(new LocMsg(com.qualara.ac.hcatalogwrite.i18n.Messages.FAILURE_WRITING, e.getMessage()), e);
		}
		finally
		{
			// The client is null only when its constructor failed; otherwise it is closed even
			// after a metastore error.
			if (client != null)
			{
				client.close();
			}
		}
	}
}
