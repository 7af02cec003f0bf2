/*
 * Static helpers around a PySpark submission: they run the PySpark executor to derive an output
 * data model, unpack an input zip container into passages and files, pack result passages back
 * into zip containers, pick a port and build a Spark job monitor. Passages are the unit exchanged
 * with the executor: a DATAMODEL passage carries XML, CONTENT passages carry text entries and a
 * CONTAINER passage carries a path. The two container methods mirror each other: model-container
 * entries move to or from the file system, and other entries travel as CONTENT passages. Every
 * container is staged as a zip under a temp path.
 */
package com.qualara.ae.pyspark.submit;

import com.qualara.ae.aslcodegen.struct.ContainerData;
import com.qualara.ae.executionshelldef.ExecutionTracker;
import com.qualara.ae.filesystem.FileSystemMeta;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.hadoopcommon.ConfigUtils;
import com.qualara.ae.localclient.FileHelpers;
import com.qualara.ae.orchestrator.utils.OrchestratorUtils;
import com.qualara.ae.pathservice.PathService;
import com.qualara.ae.pyspark.submit.Passage.Type;
import com.qualara.ae.pysparkshell.i18n.Messages;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.spark.RDDResolver;
import com.qualara.ae.spark.utils.SparkJobMonitor;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.container.zip.ZipReadContainer;
import com.qualara.analyticframework.api.container.zip.ZipWriteContainer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.container.ContainerUtils;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;
import com.qualara.utilities.strings.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Only static methods, so callers use it without creating an instance.
 */
public final class ShellUtils {
	
	private static final Logger log = Logger.getLogger(ShellUtils.class);
	
	/**
	 * Runs a separate executor for the data model: the input model goes in as a DATAMODEL passage,
	 * and the first DATAMODEL passage in the result is parsed. A failed run or a result with no
	 * data model throws PySparkException.
	 */
	public static DataModel getOutputDataModel(DataModel inputDataModel,Path contextPath,String executionId,ContextProperties properties){
		
		boolean hasDataModel = false;
		DataModel out = new DataModel();
		PySparkExecutor sparkExecutor = new PySparkExecutor();
		
		Path fullTempLocation = OrchestratorUtils.makeFullTempLocation(contextPath, executionId);
		// Must be in the properties before init below, which receives the map; the path is the
		// temp location plus output/datamodel.
		properties.put("execution.datamodel.path",fullTempLocation.appendPart("output").appendPart("datamodel").asAbsolute().asString());
		
		Passage dataModelPassage=null;
		// A null input model sends no passage, so the executor runs without one.
		if (inputDataModel!=null){
			dataModelPassage = new Passage(inputDataModel.toXmlString(),Type.DATAMODEL);
		}
		sparkExecutor.init(executionId, properties);
		
		if (dataModelPassage!=null){
			sparkExecutor.addInPassage(dataModelPassage);
		}
		
		if (log.isEnabledFor(Level.INFO)){
			log.info("input DM:"+dataModelPassage);
		}
		
		PySparkExecutionResult result = sparkExecutor.execute().getExecutionResult();
		
		// The cause is attached only when the result holds one; the error text goes with either
		// form.
		if (!result.isSuccessful()){
			/***
			 * handle error
			 */
			if (result.getException()!=null){
				throw new PySparkException(Messages.ERROR_CREATE_DATAMODEL,result.getException(),result.getError());
			}else{
				throw new PySparkException(Messages.ERROR_CREATE_DATAMODEL,result.getError());
			}
		}
		
		// Passages of other types are skipped, and the break below keeps only the first DATAMODEL
		// passage even if more follow.
		Iterator<Passage> its = result.iterator();
		while(its.hasNext()){
			Passage p = its.next();
			if (p.getMsgType()!=Type.DATAMODEL){
				continue;
			}
			
			/***
			 * create datamodel, falling back to no validation if validation fails
			 */
			try{
				out.fromXMLString(p.getMsg(), true);
			}catch (Exception e){
				if (log.isEnabledFor(Level.ERROR)){
					log.error("Error on validting DM",e);
				}
				// Second attempt with validation off, so an invalid but parseable model is still
				// returned; if this also fails, the executor's error text is reported.
				try{
					out.fromXMLString(p.getMsg(), false);
				}catch (Exception ex){
					if (log.isEnabledFor(Level.ERROR)){
						log.error("Error on creating DM",ex);
					}
					throw new PySparkException(Messages.ERROR_CREATE_DATAMODEL,ex,result.getError());
				}
			}
			hasDataModel = true;
			break;
		}
		if (hasDataModel){
			return out;
		}else{
			// Reached when the run succeeded but sent back no DATAMODEL passage.
			throw new PySparkException(Messages.NO_OUTPUT_DATAMODEL,result.getError());
		}
		
	}
	
	/**
	 * Validated parse only, with no fallback; the parse exception is dropped and trace is passed
	 * as the error detail.
	 */
	public static DataModel createDataModel(Passage p,String trace){
		DataModel out = new DataModel();
		try{
			out.fromXMLString(p.getMsg(), true);
		}catch (Exception e){
			throw new PySparkException(Messages.ERROR_CREATE_DATAMODEL,trace);
		}
		return out;
	}
	
	/**
	 * Only the first ContainerData is read, so an empty collection throws from next(). The zip is
	 * copied locally to engine temp/executionId/name, then each entry becomes either a file under
	 * hdfsPath or a CONTENT passage. A final CONTAINER passage carries the container's modelname
	 * attribute and hdfsPath.
	 */
	public static Collection<Passage> generateInputContainer(Collection<ContainerData> containerDatas,Path hdfsPath,String executionId){
		
		ContainerData data = containerDatas.iterator().next();
		FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
		PathService ps = ServiceRegistrar.get().getService(PathService.class);
		Path asLocalTempPath = ps.getAnalyticEngineTempPath().appendPart(executionId ).appendPart(data.getName());
		
		
		 // The copy writes a file into this folder, so its parents must exist first.
		 new File(asLocalTempPath.asString()).getParentFile().mkdirs();
		FileHelpers.copyContainerToLocal(fs.readFile(new Path(data.getLocation())), asLocalTempPath.asString());
		
		ZipReadContainer container = new ZipReadContainer(asLocalTempPath.asString());
		
		List<Passage> list = new ArrayList<Passage>();
		
		try{
			container.open();
			Iterator<String> its = container.getEntriesSet().iterator();
			while(its.hasNext()){
				String string = its.next();
				Path tmp = hdfsPath.appendPart(string);
				
				ContainerReadEntry entry = container.getEntry(string);
				String name = entry.getName();
				String type = getEntryAttribute(entry.getMetaData(), "mime-type");
				InputStream is = entry.getData();
				// Spark model entries are written under hdfsPath; any other mime type, including a
				// missing one, is read as text into a CONTENT passage.
				if(MimeType.APPLICATION_VND_SPSS_SPARK_MODEL_CONTAINER.getMimeType().equals(type)){
					// An entry such as a/../../x splits into a, .., .., x and is rejected, so
					// writes stay inside hdfsPath; the stream is closed before throwing.
					if (!isRelativeEntryName(string)){
						IOUtils.close(is);
						throw new IllegalArgumentException("Container entry outside of target folder: " + string);
					}
					fs.createFile(is, tmp, true);
				}else{
					list.add(new Passage(name,IOUtils.stringify(is),Type.CONTENT));
				}
				
				IOUtils.close(is);
			}
			list.add(new Passage(container.getMetaData().getAttribute("modelname"),hdfsPath.asString(),Type.CONTAINER));
		}catch (Exception e){
			throw new LocException(Messages.ERROR_COPY_CONTAINER,e);
			
		}finally{
			IOUtils.close(container);
		}
		
		
		return list;
	}
	
	/**
	 * True when no segment, split on either slash or backslash, equals ".."; null counts as not
	 * relative.
	 */
	private static boolean isRelativeEntryName(String entryName){
		if (entryName == null){
			return false;
		}
		for (String part : entryName.split("[/\\\\]")){
			if ("..".equals(part)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Null-safe so entries without metadata yield a null mime type.
	 */
	private static String getEntryAttribute(MetaData metaData,String key){
		if (metaData==null){
			return null;
		}
		return metaData.getAttribute(key);
	}
	
	/**
	 * Writes a zip named by 8 random characters under localTempPath. When p is given, its message
	 * is a folder path whose tree is copied in as model entries and its name becomes modelname.
	 * CONTENT passages from content then follow as CSV entries, and other types are ignored.
	 */
	public static ReadableContainer constuctOutContainer(Passage p,
			Iterator<Passage> content, Path localTempPath) {

		Map<String, String> attrs = new HashMap<String, String>();
		if (p!=null){
			attrs.put("modelname", p.getName());
		}
		attrs.put("mime-type",MimeType.APPLICATION_VND_SPSS_SPARK_MODEL_CONTAINER.getMimeType());
		Path tempPath = localTempPath.appendPart(
				 StringUtils.randomString(8));
		WritableContainer con = new ZipWriteContainer("model",
				tempPath.asString(), new MetaData(attrs));
		OutputStream os = null;

		try {
			con.open();
			/***
			 * write container entry
			 */
			if (p!=null){
				Path path = new Path(p.getMsg()).asAbsolute();
				FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
				
				List<String> entries = getZipEntryNames(path, fs);
				for (String entry:entries){
					os = con.createEntry(new ContainerEntry(entry,new MetaData(new Tuple2("mime-type",
							MimeType.APPLICATION_VND_SPSS_SPARK_MODEL_CONTAINER.getMimeType()))));
					
					// Names ending in a slash are folders: they get an empty entry and no data is
					// read.
					if(!entry.endsWith("/")){
						Path newPath = path.appendPart(entry);
	
						InputStream is = fs.readFile(newPath);
					
						// Buffer size comes from config key write.buffer.size, defaulting to 32768
						// bytes.
						IOUtils.copyStream(is,os,Config.getInt("write.buffer.size", 32*1024) , true);
					}
					IOUtils.close(os);
				}
			}

			
			
			
			while (content.hasNext()) {
				Passage kp = content.next();
				if (kp.getMsgType() == Type.CONTENT) {
					os = con.createEntry(new ContainerEntry(kp.getName(),new MetaData(new Tuple2("mime-type",
							MimeType.TEXT_CSV.getMimeType()))));
					os.write(kp.getMsg().getBytes("UTF-8"));
					IOUtils.close(os);
				}
			}

		} catch (Exception e) {
			throw new PySparkException(Messages.CANNOT_OUTPUT_CONTAINER, e,null);
		} finally {
			// The zip is closed in finally, before the readable view is taken below, so the view
			// sees the finished archive.
			IOUtils.close(con);
		}

		
		return con.asReadableContainer();
	}
	
	/**
	 * The callback tells ContainerUtils whether a path is a folder and what it holds, letting it
	 * walk the tree into entry names. Children are rebuilt as the parent plus their last part, and
	 * names ending in _SUCCESS, the Hadoop job marker, are left out; files return FALSE with a
	 * null list.
	 */
	public static List<String> getZipEntryNames(final Path path,final FileSystemProvider fs){
		  Function1<Path,Tuple2<Boolean,List<Path>>> f = new Function1<Path,Tuple2<Boolean,List<Path>>>(){
			  public Tuple2<Boolean,List<Path>> apply(Path p){
				  FileSystemMeta meta = fs.getMetaData(p);
				  if(meta.isDir()){
					  List<Path> subAbsFiles = new ArrayList<Path>();
					  for(Path cp : fs.readFolder(p)){
						  if(!(cp.lastPart().endsWith("_SUCCESS"))){
							  subAbsFiles.add(p.appendPart(cp.lastPart()));
						  }
					  }
					  return new Tuple2<Boolean,List<Path>>(Boolean.TRUE,subAbsFiles);
				  }else{
					  return new Tuple2<Boolean,List<Path>>(Boolean.FALSE,null);
				  }
			  }
		  }; 
		return ContainerUtils.getZipEntryNames(path, path.asString(), f);
	  }
	
	/**
	 * Binding port 0 lets the OS choose a free port; the socket is closed before the number is
	 * returned, so the port is only free at that moment.
	 */
	public static int findAvaiblePort(){
		ServerSocket serverSocket = null;
		try{
			serverSocket = new ServerSocket(0);
			return serverSocket.getLocalPort();
		}catch(Exception e){
			//set a random port
		}finally{
			try{
				if (serverSocket!=null){
					serverSocket.close();
				}
			}catch(Exception e){
				//ignore it;
			}
		}
		// Reached only when binding fails: the fallback is 25333 plus a random 3-digit number, for
		// example 417 gives 25750, with 0 added if parsing fails.
		return 25333+StringUtils.toInt(StringUtils.randomNumber(3), 0);
	}
	
	/**
	 * Builds a one-entry zip whose single CSV entry is named cname and holds content as UTF-8
	 * bytes; the zip file name is 8 random characters under localTempPath.
	 */
	public static ReadableContainer createOutContainer(String content,String cname,Path localTempPath) {
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("name", cname);
		attrs.put("mime-type",MimeType.TEXT_CSV.getMimeType());
		Path tempPath = localTempPath.appendPart(
				StringUtils.randomString(8));
		WritableContainer con = new ZipWriteContainer(cname,tempPath.asString(), new MetaData(new Tuple2("name",cname)));
		OutputStream os = null;
		
		/***
		 * write content
		 */
		
		try{
			/**
			 * create container
			 */
			con.open();
			os = con.createEntry(new ContainerEntry(cname,new MetaData(new Tuple2("mime-type",
					MimeType.TEXT_CSV.getMimeType()))));
			os.write(content.getBytes("UTF-8"));
			IOUtils.close(os);
		}catch(Exception e){
			throw new PySparkException(Messages.CANNOT_OUTPUT_CONTAINER, e,null);
		}finally{
			IOUtils.close(con);
		}
		return con.asReadableContainer();
	}
	
	/**
	 * Counts input splits to size the monitor. If counting throws, the number of locations is used
	 * instead; the monitor gets four times that count, or 4 when it is zero or less, so 3 splits
	 * give 12 and no locations give 4.
	 */
	public static SparkJobMonitor createSparkJobMonitor(ExecutionTracker tracker,Collection<? extends LocInfo> locs){
		Configuration hadoopConf = ConfigUtils.buildConfiguration();
		// An unset authentication key becomes an empty string here.
		hadoopConf.set("hadoop.security.authentication", Config.getString("hadoop.security.authentication",""));
		hadoopConf.set("root.folder.path", Config.getString("root.folder.path"));
		hadoopConf.set("record.reader.class","com.qualara.ae.mapreduce.common.input.rec.BinRecordReader");
		int splitNum = locs.size();
		try{
			splitNum = RDDResolver.getSplitsNumber(locs, hadoopConf);
		}catch (Exception ex){
			if (log.isEnabledFor(Level.WARN)){
				log.warn("Error on getting split number", ex);
			}
		}
		return new PySparkJobMonitor(tracker,splitNum<=0?4:splitNum*4);
		
	}
	
}
