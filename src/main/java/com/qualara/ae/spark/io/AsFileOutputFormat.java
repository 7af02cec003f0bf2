/*
 * Builds Hadoop record writers and output committers for ASBF, CSV or sequence-file output,
 * running every file system step inside FSAuthenticator.doAs. The concrete format is picked once
 * from the job configuration keys "type" and "is_sequence_file", then cached. Each wrapped call
 * turns a checked IOException into a RuntimeException, because the callback may only throw
 * FileSystemException. The static buildOutputProps turns a FileLocInfo into a string map holding
 * those keys, plus valueClass, compressor_class and CSV escape settings.
 */
package com.qualara.ae.spark.io;

import com.qualara.ae.datacompressordef.DataCompressorCodec;
import com.qualara.ae.filesystem.FileSystemAuth;
import com.qualara.ae.filesystem.exception.FileSystemException;
import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.ae.orchestrator.engine.ReadWriteInjector;
import com.qualara.ae.sharedobjectmodel.locations.FileLocInfo;
import com.qualara.ae.spark.io.i18n.Messages;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.mimetype.MimeType;
import com.qualara.utilities.services.ServiceRegistrar;
import com.qualara.utilities.strings.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Output format that writes ASBF, CSV or sequence file data to DFS,
 * running the file system calls through an {@link FSAuthenticator}.
 */
@SuppressWarnings("rawtypes")
public class AsFileOutputFormat extends FileOutputFormat<IntWritable,List<Object>> {

	private static Logger log = Logger.getLogger(AsFileOutputFormat.class);

	/**
	 * Delegate format, created on the first getRecordWriter call and reused afterwards, so
	 * configuration seen by later calls on the same instance does not change it.
	 */
	private FileOutputFormat<IntWritable,List<Object>> fileOutputFormat;

	@Override
    public RecordWriter<IntWritable,List<Object>> getRecordWriter(final TaskAttemptContext context) 
    	throws IOException, InterruptedException {
		if(fileOutputFormat == null){
			// A missing "type" or "is_sequence_file" (parseBoolean of null is false) falls through
			// to ASBF.
			String type = context.getConfiguration().get("type");
			boolean isSeq = Boolean.parseBoolean(context.getConfiguration().get("is_sequence_file"));
			// The sequence-file check comes first, so type "csv" with is_sequence_file "true"
			// still yields SeqFileOutputFormat.
			if("seq".equals(type) || isSeq){
				// The type string is passed on as is, so it may be "asbf" or "csv" when the flag
				// alone chose this branch.
				fileOutputFormat = new SeqFileOutputFormat(type);
			}else if("csv".equals(type)){
				fileOutputFormat = new TextFileOutputFormat();
	    	}else{
	    		fileOutputFormat =new AsbfFileOutputFormat();
	    	}
		}
		
		final TaskAttemptContext taskContext = context;
		// A fresh authenticator is built from the task configuration on every call.
		FSAuthenticator fauth = new FSAuthenticator(context.getConfiguration());
		return fauth.doAs(new FileSystemAuth.Callback<RecordWriter<IntWritable,List<Object>>>(){
			@Override
			public RecordWriter<IntWritable,List<Object>> call() throws FileSystemException{
				try {
					return fileOutputFormat.getRecordWriter(taskContext);
				} catch (IOException e) {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug(e);
					}
					// Callback.call declares only FileSystemException, so the checked exception is
					// rethrown unchecked.
					throw new RuntimeException(e);
				} catch (InterruptedException e) {
					if (log.isEnabledFor(Level.DEBUG)) {
						log.debug(e);
					}
					// Restores the interrupt flag before wrapping, so callers can still see that
					// the thread was interrupted.
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}
			}
		});
    }
	
	@Override
    public void checkOutputSpecs(final JobContext job) throws IOException{
		FSAuthenticator fauth = new FSAuthenticator(job.getConfiguration());
    	fauth.doAs(new FileSystemAuth.Callback<Void>(){
    		@Override
    		public Void call() throws FileSystemException{
    			try {
					// The qualified super call is needed to reach FileOutputFormat's check from
					// inside the anonymous callback.
					AsFileOutputFormat.super.checkOutputSpecs(job);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
    			return null;
    		}
    	});
    }
    
	@Override
    public OutputCommitter getOutputCommitter(final TaskAttemptContext ctx) throws IOException{
    	// The superclass committer is obtained outside doAs; the returned wrapper forwards each
    	// lifecycle step to it inside doAs.
    	final OutputCommitter committer = super.getOutputCommitter(ctx);
    	return new OutputCommitter(){
    		// One authenticator, built from the task context, is shared by all committer methods
    		// of this wrapper.
    		FSAuthenticator fauth = new FSAuthenticator(ctx.getConfiguration());
    		@Override
    		public void commitJob(final JobContext jobContext){
    			fauth.doAs(new FileSystemAuth.Callback<Void>(){
    				@Override
    				public Void call() throws FileSystemException{
    					try {
							committer.commitJob(jobContext);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
    					return null;
    				}
    			});
    		}
    		
    		@Override
    		public void abortJob(final JobContext jobContext, final JobStatus.State state) throws IOException{
    			fauth.doAs(new FileSystemAuth.Callback<Void>(){
    				@Override
    				public Void call() throws FileSystemException{
    					try {
							committer.abortJob(jobContext, state);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
    					return null;
    				}
    			});
    		}
    		
    		@Override
    		public void abortTask(final TaskAttemptContext ctx) throws IOException{
    			fauth.doAs(new FileSystemAuth.Callback<Void>(){
    				@Override
    				public Void call() throws FileSystemException{
    					try {
							committer.abortTask(ctx);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
    					return null;
    				}
    			});
    		}
    		
    		@Override
    		public void commitTask(final TaskAttemptContext ctx) throws IOException{
    			fauth.doAs(new FileSystemAuth.Callback<Void>(){
    				@Override
    				public Void call() throws FileSystemException{
    					try {
							committer.commitTask(ctx);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
    					return null;
    				}
    			});
    		}
    		
    		@Override
    		public boolean needsTaskCommit(final TaskAttemptContext ctx) throws IOException{
    			// The delegate's answer is boxed through the callback and unboxed on return.
    			return fauth.doAs(new FileSystemAuth.Callback<Boolean>(){
    				@Override
    				public Boolean call() throws FileSystemException{
    					try {
							return committer.needsTaskCommit(ctx);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
    				}
    			});
    		}
    		
    		@Override
    		public void setupJob(final JobContext ctx) throws IOException{
    			fauth.doAs(new FileSystemAuth.Callback<Void>(){
    				@Override
    				public Void call() throws FileSystemException{
    					try {
							committer.setupJob(ctx);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
    					return null;
    				}
    			});
    		}
    		
    		@Override
    		public void setupTask(final TaskAttemptContext ctx) throws IOException{
    			fauth.doAs(new FileSystemAuth.Callback<Void>(){
    				@Override
    				public Void call() throws FileSystemException{
    					try {
							committer.setupTask(ctx);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
    					return null;
    				}
    			});
    		}
    	};
    }
    
	/**
	 * Starts from defaults, then overrides them from the "writer" entry of the read properties or,
	 * only when those are null or empty, from the attributes map.
	 */
	public static Map<String, String> buildOutputProps(FileLocInfo fileLocInfo){
		// The builder's mime type sets the default type: "seq" for the sequence-file mime type,
		// otherwise "asbf".
		ReadWriteInjector.ReadWriteBuilder rwbuilder = ServiceRegistrar.get().getService(ReadWriteInjector.class).getBuilder();
		Map<String, String> props = new HashMap<String, String>();
		props.put("valueClass", "org.apache.hadoop.io.BytesWritable");//asbf
		props.put("compressor_class", "");
		props.put("is_sequence_file", String.valueOf(false));
		if(MimeType.APPLICATION_VND_HADOOP_SEQUENCE_FILE.getMimeType().equals(rwbuilder.getMimeType())) {
			props.put("type", "seq");//for default case
		}else {// for asbf or csv
			props.put("type", "asbf");//for default case
		}
		if(fileLocInfo == null){
			return props;
		}
		Properties readProps = fileLocInfo.getReadProps();
		Map<String, String> attributes = fileLocInfo.getAttributes();
		// With neither source present, the defaults above are returned unchanged.
		if((readProps == null || readProps.isEmpty())&&(attributes == null||attributes.isEmpty())){
			return props;
		}
		if(readProps != null && !readProps.isEmpty()){
			// The "writer" entry is cast to Properties, so it must hold a nested Properties
			// object.
			Properties writerProps = (Properties)readProps.get("writer");
			// get specific props for format
			if(writerProps == null){//no writer given, use asbf
				// Without a writer entry the type is forced to "asbf", even if the builder default
				// was "seq".
				props.put("type", "asbf");//for default case
				return props;
			}
			
			Properties configProps = (Properties)writerProps.get("config");
			if(configProps != null){
				// config compress class
				props.put("compressor_class", getCompressName(configProps.getProperty("compressor_class")));
				// Only a Boolean TRUE object matches here; the string "true" does not, unlike the
				// attributes branch, which parses strings.
				if(Boolean.TRUE.equals(configProps.get("is_sequence_file"))){
					props.put("is_sequence_file", String.valueOf(true));
				}
			}
			String className = writerProps.getProperty("class", "com.qualara.ae.asbfwriter.AsbfWriter");//default to asbf
			if("com.qualara.ae.csvwriter.CsvWriter".equals(className)){
				props.put("type", "csv");
				props.put("valueClass", "org.apache.hadoop.io.Text");
			}else if("com.qualara.ae.seqwriter.SeqWriter".equals(className)){
				props.put("type", "seq");
			}else if("com.qualara.ae.asbfwriter.AsbfWriter".equals(className)){
				props.put("type", "asbf");
			} else {
				// For any other writer class, an instance is tried only to get a readable name for
				// the error, falling back to the class name; this branch always throws.
				String name;
				try {
					name = ((Writer) Class.forName(className).newInstance()).getName();
				} catch (Exception e) {
					name = className;
				}
				throw new LocException(Messages.NO_SUPPORT_OUTPUT_FORMAT, name);
			}
		}else if(!attributes.isEmpty()){
			props.put("compressor_class", getCompressName(attributes.get("compressor_class")));
			if(Boolean.parseBoolean(attributes.get("is_sequence_file"))){
				props.put("is_sequence_file", String.valueOf(true));
			}
			//for csv
			String type = attributes.get("type");
			// An empty type, "asbf" or any of the three SPSS binary mime types map to ASBF.
			if(StringUtils.isEmpty(type) || "asbf".equals(type) || MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType().equals(type)
					|| MimeType.APPLICATION_VND_SPSS_VDS_BIN.getMimeType().equals(type) || MimeType.APPLICATION_VND_SPSS_HDS_BIN.getMimeType().equals(type)){
				props.put("type", "asbf");
			}else if(MimeType.TEXT_CSV.getMimeType().equals(type) || "csv".equals(type)){
				props.put("type", "csv");
				// The escape settings are copied as given and may be null, since HashMap accepts
				// null values.
				props.put("backslashEscape", attributes.get("backslashEscape"));
				props.put("doubleQuoteValue", attributes.get("doubleQuoteValue"));
				props.put("valueClass", "org.apache.hadoop.io.Text");
			}else if(MimeType.APPLICATION_VND_HADOOP_SEQUENCE_FILE.getMimeType().equals(type) || "seq".equals(type)){
				props.put("type", "seq");//for default case
			}else{
				// Any other type, for example "json", is rejected with a localized exception.
				throw new LocException(Messages.NO_SUPPORT_OUTPUT_FORMAT, type);
			}
		}
		return props;
    }
	
	/**
	 * Instantiates the named DataCompressorCodec and returns its codec class name; any failure,
	 * including a null or unknown name, yields an empty string.
	 */
	private static String getCompressName(String asName) {
		try{
			Class<? extends DataCompressorCodec> c = (Class<? extends DataCompressorCodec>) Class.forName(asName);
			return c.newInstance().getCodecClass().getName();
		}catch(Exception e){
			//do nothing as if class name invalid.
		}
		return "";
	}
	
}
