/*
 * Wraps a Spark ML result stored at the msg path as a zip container, with three factories that
 * each return an anonymous subclass implementing persistent differently. The binary variant copies
 * every zip entry listed under msg. The text variant writes a single model.json, taken either from
 * an existing file or built from parquet model data. The Pi variant writes the supplied content
 * string as pi.json. Every variant writes its container under a random 8-character subfolder of
 * userPath, wraps any failure in SparkMLException, and closes the container in a finally block
 * before returning its readable view.
 */
package com.qualara.ae.sparkmlshell;

import com.ibm.json.java.JSON;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.spark.SparkJobRunner;
import com.qualara.ae.sparkmlshell.i18n.Messages;
import com.qualara.ae.pyspark.submit.ShellUtils;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.analyticframework.api.container.zip.ZipWriteContainer;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.mimetype.MimeType;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;
import com.qualara.utilities.strings.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;

public abstract class MLlibResultContainer extends MLlibResult {

    private static final long serialVersionUID = 155964126525294309L;

    static final Logger log = Logger.getLogger(MLlibResultContainer.class);

    /**
     * Passed as the container name to ZipWriteContainer by each factory variant.
     */
    protected String containerName = null;

    public MLlibResultContainer(final String name, final Path msg, final String containerName) {
        super(name, msg, ResultType.CONTAINER);
        this.containerName = containerName;
    }

    /**
     * Implementations create a new zip container below userPath, fill it from this result, and
     * return its readable view. They throw SparkMLException on any failure.
     */
    public abstract ReadableContainer persistent(Path userPath);

    /**
     * msg must point at content whose zip entry names ShellUtils can list. Each listed name is
     * read back relative to msg.
     */
    public static MLlibResultContainer createBinContainer(final String name, final Path msg, final String containerName) {

        return new MLlibResultContainer(name, msg, containerName) {

            private static final long serialVersionUID = -5707639076280500786L;

            @Override
            public ReadableContainer persistent(final Path userPath) {
                final Map<String, String> attrs = new HashMap<String, String>();
                attrs.put("modelname", getName());
                attrs.put("mime-type", MimeType.APPLICATION_VND_SPSS_SPARK_MODEL_CONTAINER.getMimeType());
                // Eight random characters are appended, so each call writes under its own
                // generated folder name rather than a fixed one.
                final Path tempPath = userPath.appendPart(StringUtils.randomString(8));

                final WritableContainer con = new ZipWriteContainer(containerName, tempPath.asString(), new MetaData(attrs));
                try {

                    // The container must be opened before createEntry is called.
                    con.open();
                    final Path path = this.getMsg();
                    final FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
                    final List<String> entries =  ShellUtils.getZipEntryNames(path, fs);

                    for (final String entry : entries) {
                        // Every listed name, including directory names, becomes a container entry
                        // tagged with the Spark model container mime type.
                        final OutputStream os = con.createEntry(new ContainerEntry(entry, new MetaData(new Tuple2<String, String>("mime-type",MimeType.APPLICATION_VND_SPSS_SPARK_MODEL_CONTAINER.getMimeType()))));

                        // Names ending in "/" are directories, so they get an empty entry and no
                        // file read.
                        if(!entry.endsWith("/")) {
                            final Path newPath = path.appendPart(entry);
                            final InputStream is = fs.readFile(newPath);

                            // The buffer size comes from the write.buffer.size setting and falls
                            // back to 32768 bytes.
                            IOUtils.copyStream(is, os, Config.getInt("write.buffer.size", 32768), true);
                        }

                        // Each entry's stream is closed before the next createEntry.
                        IOUtils.close(os);
                    }

                } catch(final Exception e) {
                    // Failures from the filesystem lookup, the entry listing or the copying all
                    // surface as this single message.
                    throw new SparkMLException(Messages.CANNOT_OUTPUT_CONTAINER, e);
                } finally {
                    // This runs on success and on failure, so the container is already closed when
                    // its readable view is taken below.
                    IOUtils.close(con);
                }

                return con.asReadableContainer();
            }
        };
    }

    /**
     * The container always holds exactly one entry, model.json, with a JSON mime type.
     */
    public static MLlibResultContainer createTextContainer(final String name, final Path msg, final String containerName) {
        return new MLlibResultContainer(name, msg, containerName) {

            private static final long serialVersionUID = -7448100482813716874L;

            @Override
            public ReadableContainer persistent(final Path userPath) {
                final Map<String, String> attrs = new HashMap<String, String>();
                attrs.put("modelname", getName());
                attrs.put("mime-type", MimeType.APPLICATION_JSON.getMimeType());
                final Path tempPath = userPath.appendPart(StringUtils.randomString(8));

                final WritableContainer con = new ZipWriteContainer(containerName, tempPath.asString(), new MetaData(attrs));
                InputStream is = null;
                try {
                    final FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
                    // An existing model.json directly under msg is copied as is and takes
                    // precedence over the parquet data.
                    final Path descFile = this.getMsg().appendPart("model.json");

                    if(fs.exists(descFile)) {
                        is = fs.readFile(descFile);
                    } else {
                        // Otherwise the model data is read as parquet from the path formed by
                        // dropLast on msg followed by the parts .container.model and data.
                        final Path modelPath = this.getMsg().dropLast().appendPart(".container.model").appendPart("data");

                        final SQLContext sc = SQLContext.getOrCreate(SparkJobRunner.getSparkContext().sc());
                        final Dataset<Row> data = sc.read().parquet(modelPath.asString());
                        // Each row becomes one JSON string, and all of them are collected on the
                        // driver.
                        final List<String> model = data.toJSON().collectAsList();

                        String modelString = "";

                        // Several rows become a pretty-printed JSON array of the parsed rows. A
                        // single row is written as its own JSON text, not wrapped in an array.
                        // With zero rows, get(0) throws, and that exception ends up wrapped in
                        // SparkMLException.
                        if(model.size() > 1) {
                            final JsonWriter writer = new JsonWriter(true);
                            writer.openArray();
                            for(final String value : model) {
                                writer.value(JSON.parse(value));
                            }
                            writer.closeArray();
                            modelString = writer.toString();
                        } else {
                            modelString = model.get(0);
                        }

                        is = new ByteArrayInputStream(modelString.getBytes("UTF-8"));
                    }

                    // The container is opened only after the source stream has been resolved.
                    con.open();
                    final OutputStream os = con.createEntry(new ContainerEntry("model.json", new MetaData(new Tuple2<String, String>("mime-type",MimeType.APPLICATION_JSON.getMimeType()))));

                    IOUtils.copyStream(is, os, Config.getInt("write.buffer.size", 32768), true);
                    IOUtils.close(os);
                } catch(final Exception e) {
                    throw new SparkMLException(Messages.CANNOT_OUTPUT_CONTAINER, e);
                } finally {
                    IOUtils.close(is);
                    IOUtils.close(con);
                }

                return con.asReadableContainer();
            }
        };
    }

    /**
     * The content string is captured by the anonymous subclass and written verbatim as UTF-8.
     * persistent never reads msg in this variant.
     */
    public static MLlibResultContainer createPiContainer(final String name, final Path msg, final String containerName, final String content) {
        return new MLlibResultContainer(name, msg, containerName) {

            private static final long serialVersionUID = -9206868169307884016L;

            @Override
            public ReadableContainer persistent(final Path userPath) {
                final Map<String, String> attrs = new HashMap<String, String>();
                attrs.put("modelname", getName());
                attrs.put("mime-type", MimeType.APPLICATION_JSON.getMimeType());
                final Path tempPath = userPath.appendPart(StringUtils.randomString(8));

                final WritableContainer con = new ZipWriteContainer(containerName, tempPath.asString(), new MetaData(attrs));
                InputStream is = null;
                try {
                    is  = new ByteArrayInputStream(content.getBytes("UTF-8"));

                    con.open();
                    final OutputStream os = con.createEntry(new ContainerEntry("pi.json", new MetaData(new Tuple2<String, String>("mime-type",MimeType.APPLICATION_JSON.getMimeType()))));

                    IOUtils.copyStream(is, os, Config.getInt("write.buffer.size", 32768), true);
                    IOUtils.close(os);
                } catch(final Exception e) {
                    throw new SparkMLException(Messages.CANNOT_OUTPUT_CONTAINER, e);
                } finally {
                    IOUtils.close(is);
                    IOUtils.close(con);
                }

                return con.asReadableContainer();
            }
        };
    }
}
