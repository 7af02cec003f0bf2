package com.qualara.analyticframework.directorrunner;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.json.JsonParamConvertor;
import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.ae.module.Module;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.notification.NotificationProducer;
import com.qualara.ae.notification.impl.NotificationProducerImpl;
import com.qualara.ae.orchestrator.engine.AnalyticEngine;
import com.qualara.ae.orchestrator.reader.DataReadProviderService;
import com.qualara.ae.orchestrator.reader.impl.DataReadProviderServiceImpl;
import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.zip.ContainerFiles;
import com.qualara.analyticframework.api.container.zip.ZipMemoryWriteContainer;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults.Result;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.container.ContainerMetaData;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.io.FileUtils;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The program's start: runs one director, or one component, named by module id and id.
 *
 * <pre>
 * DirectorRunnerMain moduleId id [--data input.csv]... [--datamodel model.xml] [--params params.json]
 *                    [--container file]... [--out folder] [--set key=value]...
 *                    [--format parser] [--output-format writer] [--spark master]
 * </pre>
 *
 * Input records are read with the parser the engine registered for the data file's extension
 * (CSV: the delimited parser), described by the data model XML file or, without one, by the file's
 * header. Parameters come from a JSON object file. Each --container file (a container zip, or a
 * PMML/StatXML/data-model XML file wrapped as a one-entry container) is an input container;
 * --container NAME=file names it (attribute aeName, a plain file's entry "MAIN"); a data model's
 * entry is always DataModel.xml. Each
 * data result is written with the engine's writer for --output-format (a writer name or MIME type,
 * default csv) to folder/name.format, each output container to folder/name.zip. The input parser
 * is the one registered for --format (a parser name or MIME type), by default for the data file's
 * extension. --set passes a parser setting (delimiter, header, dateFormat, fieldWidths ...).
 * Several --data files are several inputs (the first is the main one; a union reads them all).
 * Parameters whose "fields" list describes the input fields (and a director that takes no
 * "fields" parameter of its own) give the data model the records are read with, unless
 * --datamodel is given.
 * --spark runs the director's plans as Spark jobs on that master, e.g. local[*]: each plan in the
 * execution shell the engine's selector picks (else by the Spark code's AFController).
 */
public class DirectorRunnerMain {

    public static void main(String[] args) {
        try {
            System.exit(run(args, System.out));
        } catch (LocException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        } catch (IllegalArgumentException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(2);
        }
    }

    /**
     * Runs as main does and returns the exit status; the files written are listed on out.
     */
    public static int run(String[] args, PrintStream out) {
        if (args.length < 2)
            throw new IllegalArgumentException("usage: moduleId id [--data file]... [--datamodel file] "
                    + "[--params file] [--container file]... [--out folder] [--set key=value]... [--format parser] "
                    + "[--output-format writer] [--spark master]");
        String moduleId = args[0], id = args[1];
        File dataModelFile = null, paramsFile = null, outFolder = new File("output");
        List<File> dataFiles = new ArrayList<File>();
        String inputFormat = null, outputFormat = "csv";
        String spark = null;
        List<File> containerFiles = new ArrayList<File>();
        List<String> containerNames = new ArrayList<String>();
        Properties parserProps = new Properties();
        for (int i = 2; i < args.length; i++) {
            String option = args[i];
            if (i + 1 >= args.length)
                throw new IllegalArgumentException("missing value after " + option);
            String value = args[++i];
            if (option.equals("--data"))
                dataFiles.add(existing(value));
            else if (option.equals("--datamodel"))
                dataModelFile = existing(value);
            else if (option.equals("--params"))
                paramsFile = existing(value);
            else if (option.equals("--container")) {
                // NAME=file names the container (its aeName attribute) for components that sort
                // their input containers by name.
                boolean named = value.indexOf('=') > 0 && !new File(value).isFile();
                containerNames.add(named ? value.substring(0, value.indexOf('=')) : null);
                containerFiles.add(existing(named ? value.substring(value.indexOf('=') + 1) : value));
            }
            else if (option.equals("--out"))
                outFolder = new File(value);
            else if (option.equals("--format"))
                inputFormat = value;
            else if (option.equals("--output-format"))
                outputFormat = value;
            else if (option.equals("--spark"))
                spark = value;
            else if (option.equals("--set") && value.contains("="))
                parserProps.setProperty(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
            else
                throw new IllegalArgumentException("unknown option " + option + " " + value);
        }

        RegistryPluginProvider provider = RegistryPluginProvider.get();
        DirectorRunner runner = spark == null ? new DirectorRunner(provider, new RunExecutionContext())
                : sparkRunner(provider, spark);
        // The engine's own services, which modules plug into once they are there.
        ServiceRegistrar.get().registerServiceIfMissing(AnalyticEngine.class, runner);
        ServiceRegistrar.get().registerServiceIfMissing(DataReadProviderService.class, new DataReadProviderServiceImpl());
        List<Module> modules = new ArrayList<Module>();
        File context = null;
        try {
            for (String name : provider.getEngineModules())
                modules.addAll(bootModules(Collections.singletonList(name)));
            IODataService io = ServiceRegistrar.get().getService(IODataService.class);
            if (dataModelFile != null) {
                DataModel model = new DataModel();
                model.fromXMLString(read(dataModelFile));
                parserProps.put("dataModel", model);
            }
            Parameters parameters = paramsFile == null ? new Parameters() : readParameters(paramsFile);
            // Parameters describing the fields of the input say how its values are read.
            ExecutionDirector named = provider.getDirector(moduleId, id);
            if (dataModelFile == null && named != null
                    && DescribedFields.describesFields(named.getDescriptor().getSupportedParameters(), parameters))
                parserProps.put("dataModel", DescribedFields.dataModel(parameters));
            List<RecordChannel> inputs = new ArrayList<RecordChannel>();
            for (File data : dataFiles)
                inputs.add(new FileRecordChannel(io, data, inputFormat, (Properties) parserProps.clone()));
            RecordChannel input = inputs.isEmpty() ? null : inputs.get(0);
            ContainerChannel containers = containerFiles.isEmpty() ? null : containerChannel(containerFiles, containerNames);

            DirectorExecutionResults results;
            if (provider.getDirector(moduleId, id) != null) {
                context = Files.createTempDirectory("af-" + moduleId).toFile();
                context.deleteOnExit();
                DirectorWork work = new DirectorWork(moduleId, id, parameters, input, containers,
                        new Path(context.getAbsolutePath()));
                for (int i = 1; i < inputs.size(); i++)
                    work.addInputData(inputs.get(i));
                results = runner.run(work);
            } else {
                results = runner.runComponent(moduleId, id, parameters, inputs, containers);
            }
            writeResults(io, outputFormat, results, outFolder, out);
            return 0;
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            runner.terminate();
            releaseModules(modules);
            FileUtils.deleteFolder(context);
            // the ended runner is the engine no longer (a later run in this process registers its own)
            if (ServiceRegistrar.get().getServiceOrNull(AnalyticEngine.class) == runner)
                ServiceRegistrar.get().removeService(AnalyticEngine.class);
        }
    }

    /**
     * The runner of --spark: the engine's ShellDirectorRunner (a SparkDirectorRunner of com.ibm.spss whose
     * plans go to the execution shells the selector picks) on a Spark application started on
     * master; its terminate() stops the application. Loaded by name, since it extends Scala code.
     */
    static DirectorRunner sparkRunner(PluginProvider provider, String master) {
        try {
            return (DirectorRunner) Class.forName("com.qualara.ae.executionshelldef.ShellDirectorRunner")
                    .getConstructor(PluginProvider.class, com.qualara.analyticframework.api.ExecutionContext.class,
                            String.class)
                    .newInstance(provider, new RunExecutionContext(), master);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("Cannot start Spark on " + master + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Spark runner not available", e);
        }
    }

    /**
     * Boots the engine modules in order, as the engine does; returns them for release.
     */
    static List<Module> bootModules(List<String> classNames) {
        List<Module> modules = new ArrayList<Module>();
        for (String name : classNames) {
            try {
                Module m = (Module) Class.forName(name).getDeclaredConstructor().newInstance();
                m.boot();
                modules.add(m);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot boot engine module " + name, e);
            }
        }
        return modules;
    }

    /**
     * Releases the modules in the reverse order of boot, so a module still finds the services it
     * booted on (monitoring unregisters from the notification service); the notifications still
     * queued reach their consumers first.
     */
    static void releaseModules(List<Module> modules) {
        NotificationProducer notifications = ServiceRegistrar.get().getServiceOrNull(NotificationProducer.class);
        if (notifications instanceof NotificationProducerImpl)
            ((NotificationProducerImpl) notifications).close();
        for (int i = modules.size() - 1; i >= 0; i--)
            if (modules.get(i) instanceof ReleasableModule)
                ((ReleasableModule) modules.get(i)).release();
    }

    static Parameters readParameters(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return JsonParamConvertor.json2Params(JSONObject.parse(in));
        } finally {
            IOUtils.close(in);
        }
    }

    static ContainerChannel containerChannel(final List<File> files, List<String> names) {
        final List<ReadableContainer> containers = new ArrayList<ReadableContainer>();
        for (int i = 0; i < files.size(); i++)
            containers.add(names.get(i) == null ? ContainerFiles.readContainer(files.get(i))
                    : namedContainer(names.get(i), files.get(i)));
        return new ContainerChannel() {
            @Override
            public String getName() {
                return "input";
            }

            @Override
            public ContainerIterator getContainerIterator() {
                return new ContainerIterator() {
                    private int next = 0;

                    @Override
                    public boolean hasNext() {
                        return next < containers.size();
                    }

                    @Override
                    public ReadableContainer next() {
                        return containers.get(next++);
                    }

                    @Override
                    public float getProgress() {
                        return containers.isEmpty() ? 1f : (float) next / containers.size();
                    }
                };
            }
        };
    }

    /**
     * The container of the file named name, with the attribute aeName=name; a plain (not zip)
     * file becomes its single entry "MAIN" (a data model: DataModel.xml).
     */
    static ReadableContainer namedContainer(final String name, File file) {
        final MetaData attrs = new MetaData(new Tuple2<String, String>("aeName", name));
        if (ContainerFiles.isZipFile(file)) {
            final ReadableContainer zip = ContainerFiles.readContainer(file);
            return new ReadableContainer() {
                public void open() {
                    zip.open();
                }

                public void close() {
                    zip.close();
                }

                public String getName() {
                    return name;
                }

                public Set<String> getEntriesSet() {
                    return zip.getEntriesSet();
                }

                public ContainerReadEntry getEntry(String entry) {
                    return zip.getEntry(entry);
                }

                public ContainerReadEntry getEntryByMimeType(String mimeType) {
                    return zip.getEntryByMimeType(mimeType);
                }

                public MetaData getMetaData() {
                    return new MetaData(new ContainerMetaData(zip.getMetaData() == null ? new ContainerMetaData()
                            : zip.getMetaData(), attrs));
                }

                public InputStream asInputStream() {
                    return zip.asInputStream();
                }
            };
        }
        String mimeType = ContainerFiles.guessMimeType(file);
        ZipMemoryWriteContainer container = new ZipMemoryWriteContainer(name, new MetaData(
                new Tuple2<String, String>("aeName", name), new Tuple2<String, String>(ContainerMetaData.MIME_TYPE, mimeType)));
        container.open();
        try {
            OutputStream os = container.createEntry(new ContainerEntry(ContainerFiles.entryName("MAIN", mimeType),
                    new MetaData(new Tuple2<String, String>(ContainerMetaData.MIME_TYPE, mimeType))));
            os.write(Files.readAllBytes(file.toPath()));
            os.close();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
        container.close();
        return container.asReadableContainer();
    }

    /**
     * Writes each data result with the engine's writer for format and each container as a zip file;
     * results that share a name get a numbered suffix.
     */
    static void writeResults(IODataService io, String format, DirectorExecutionResults results, File folder, PrintStream out)
            throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Cannot create output folder " + folder);
        Map<String, Integer> used = new LinkedHashMap<String, Integer>();
        for (Result result : results) {
            if (result.getType() == Result.ResultType.DATA) {
                RecordChannel channel = result.asRecordChannel();
                Writer writer = io.createWriter(format);
                String extension = format.contains("/") ? writer.getName() : format;
                File file = new File(folder, unique(used, safe(result.getLocation())) + "." + extension);
                OutputStream os = new FileOutputStream(file);
                long count = 0;
                try {
                    writer.init(os, channel.getDataModel(), new Properties());
                    RecordIterator it = channel.getRecordIterator();
                    while (it.hasNext()) {
                        Record r = it.next();
                        if (r != null) {
                            writer.write(r);
                            count++;
                        }
                    }
                } finally {
                    try {
                        writer.close();
                    } finally {
                        IOUtils.close(os);
                    }
                }
                out.println("wrote " + file.getPath() + " (" + count + " records)");
            } else {
                ContainerIterator it = result.asContainerChannel().getContainerIterator();
                while (it.hasNext()) {
                    ReadableContainer c = it.next();
                    String name = c.getName() != null ? c.getName() : result.getLocation();
                    File file = new File(folder, unique(used, safe(name)) + ".zip");
                    ContainerFiles.writeContainer(c, file);
                    out.println("wrote " + file.getPath() + " (container " + name + ")");
                }
            }
        }
    }

    private static String unique(Map<String, Integer> used, String name) {
        Integer n = used.get(name);
        used.put(name, n == null ? 1 : n + 1);
        return n == null ? name : name + "-" + (n + 1);
    }

    private static String safe(String name) {
        return name == null || name.isEmpty() ? "result" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static File existing(String path) {
        File f = new File(path);
        if (!f.isFile())
            throw new IllegalArgumentException("no such file: " + path);
        return f;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * The records of a data file; every pass parses the file again with a new parser.
     */
    static class FileRecordChannel implements RecordChannel {
        private final IODataService io;
        private final File file;
        private final Properties props;
        private final String format;
        private DataModel dataModel;

        FileRecordChannel(IODataService io, File file, String format, Properties props) {
            this.io = io;
            this.file = file;
            this.props = props;
            String name = file.getName();
            this.format = format != null ? format
                    : name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "csv";
            this.dataModel = (DataModel) props.get("dataModel");
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public synchronized DataModel getDataModel() {
            if (dataModel == null) {
                Parser parser = open();
                try {
                    dataModel = parser.getDataModel();
                } finally {
                    parser.close();
                }
                // Later passes read the file with this model, so every pass types values alike.
                props.put("dataModel", dataModel);
            }
            return dataModel;
        }

        private Parser open() {
            Parser parser = io.createParser(format);
            try {
                parser.init(new FileInputStream(file), props);
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot read " + file, e);
            }
            return parser;
        }

        @Override
        public RecordIterator getRecordIterator() {
            getDataModel();
            final Parser parser = open();
            return new RecordIterator() {
                private boolean closed = false;

                @Override
                public boolean hasNext() {
                    boolean more = !closed && parser.hasNext();
                    if (!more && !closed) {
                        parser.close();
                        closed = true;
                    }
                    return more;
                }

                @Override
                public Record next() {
                    return parser.next();
                }

                @Override
                public float getProgress() {
                    return closed ? 1f : parser.getProgress();
                }
            };
        }
    }
}
