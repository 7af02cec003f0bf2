/*
 * Runs a Python script as a child process that talks back to the JVM through a Py4J gateway whose
 * entry point is an ExecutionContext. init creates the context and starts the gateway. execute
 * then writes the script to a per-execution temp file, builds the command and environment, starts
 * the process and pumps its stdout and stderr on two threads until it exits. It then hands data
 * passages to the listener and cleans up the process, gateway and temp file. The exit value,
 * failure cause and output buffers are shared fields that getExecutionResult reads when asked.
 * init must precede execute and cancel, since both dereference the context.
 */
package com.qualara.ae.pyspark.submit;

import com.qualara.ae.codes.ApplicationCode;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.pathservice.PathService;
import com.qualara.ae.pyspark.deploy.PythonResolver;
import com.qualara.ae.pysparkshell.i18n.Messages;
import com.qualara.ae.spark.SparkJobRunner;
import com.qualara.ae.spark.SparkListener;
import com.qualara.ae.spark.utils.SparkJobMonitor;
import com.qualara.analyticframework.api.ContextProperties;
import com.qualara.utilities.collections.IterableUtils;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.control.Cancelable;
import com.qualara.utilities.env.EnvUtils;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.io.FileUtils;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;
import com.qualara.utilities.strings.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import py4j.GatewayServer;

public class PySparkExecutor implements Cancelable {

    private static final Logger log = Logger.getLogger(PySparkExecutor.class);

    /**
     * Null until init; the child process finds it through the port placed in PYSPARK_GATEWAY_PORT.
     */
    private GatewayServer gatewayServer = null;

    protected ExecutionContext context;

    protected Process process;

    /**
     * Stays null if no process has finished; set to the process exit code, or -1 when starting or
     * waiting fails.
     */
    private Integer exitValue = null;

    /**
     * Set only when interalExec catches a failure; when present it suppresses onSucessful and
     * replaces the stderr text in getError.
     */
    private PySparkException cause;

    private PySparkExecutionListener listener;

    /**
     * Each builder is appended by one pump thread only, and is read by results after both pumps
     * are joined.
     */
    private StringBuilder outputMsg = new StringBuilder();
    private StringBuilder errorMsg = new StringBuilder();

    /**
     * Recreated for each started process; interalExec joins them so every line is consumed before
     * the exit value is recorded.
     */
    private PumpHandler outPump;
    private PumpHandler errPump;

    public PySparkExecutor setExecutionListener(PySparkExecutionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Each call builds a fresh context and starts a new gateway on a port from
     * ShellUtils.findAvaiblePort, with the context as the Python side's entry object.
     */
    public PySparkExecutor init(String executionId, ContextProperties props) {
        this.context = new ExecutionContext().setExecutionId(executionId).setProps(props);

        this.gatewayServer = new GatewayServer(context, ShellUtils.findAvaiblePort());

        gatewayServer.start();
        return this;
    }

    public PySparkExecutor init(String executionId, ContextProperties props, Passage... passages) {
        init(executionId, props).addInPassage(passages);
        return this;
    }

    /**
     * Passages passed before init are silently dropped because there is no context to hold them.
     */
    public PySparkExecutor addInPassage(Passage... passages) {
        if (context != null)
            this.context.addIn(passages);
        return this;
    }

    public PySparkExecutor addInPassage(Collection<Passage> passages) {
        if (context != null)
            this.context.addIn(passages);
        return this;
    }

    /**
     * The monitor is keyed by executionId in the singleton SparkListener; removeSparkMonitor must
     * be given the same id to unregister it.
     */
    public PySparkExecutor addSparkMonitor(String executionId, SparkJobMonitor monitor) {
        SparkListener.getInstance().addJobListener(executionId, monitor);
        return this;
    }

    public void removeSparkMonitor(String executionId) {
        SparkListener.getInstance().removeListener(executionId);
    }

    /**
     * Order matters: createCmd writes the script and records pyTempFile, which cleanup later
     * deletes. Process failures do not throw; they surface through exitValue and cause.
     * LocException passes through unchanged and JVM Errors are wrapped. The finally block shuts
     * the gateway whether or not the run worked.
     */
    public PySparkExecutor execute() {

        try {

            String pythonExec = resolvePythonExec();

            CmdLine cmd = createCmd(pythonExec);

            ProcessBuilder builder = new ProcessBuilder(cmd.toCmd());

            Map<String, String> env = builder.environment();

            prepareEnv(env);

            interalExec(builder);

            postExec();
        } catch (LocException e) {
            throw e;
        } catch (Error e) {
            throw new LocException(ApplicationCode.ANALYTIC_EXECUTION_UNKNOWN, e);
        } finally {
            cleanup();
        }

        return this;
    }

    /**
     * context.cancel runs only once a process exists; the cleanup afterwards destroys the process,
     * which lets the thread blocked in waitFor continue.
     */
    public void cancel() {
        if (this.process != null) {
            this.context.cancel();
        }
        if (listener != null) {
            this.listener.onCancel();
        }
        cleanup();
    }

    public PySparkExecutionResult getExecutionResult() {
        // The anonymous result reads the executor's fields on every call, so it reflects later
        // changes rather than a snapshot.
        return new PySparkExecutionResult() {
            @Override
            public Iterator<Passage> iterator() {
                if (context == null) return IterableUtils.asIterator();
                return context.getOutputPassages();
            }

            @Override
            public boolean isCanceled() {
                if (context == null) return false;
                return context.isCanceled();
            }

            @Override
            public String getMessage() {
                // Concatenated OUTPUT passage texts, a newline, then every stdout line each
                // followed by a newline.
                return StringfyMessage(Passage.Type.OUTPUT) + "\n" + outputMsg.toString();
            }

            @Override
            public PySparkException getException() {
                return cause;
            }

            @Override
            public boolean isSuccessful() {
                // Null means the process never finished; an exit of 0 still counts as unsuccessful
                // after cancellation.
                return exitValue != null && exitValue == 0 && !isCanceled();
            }

            @Override
            public String getError() {
                // A caught failure takes precedence over stderr text.
                if(cause != null)
                 return StringfyMessage(Passage.Type.ERROR) + "\n" + cause.getLocalizedMessage();
                String ero = errorMsg.toString();
                // With empty stderr the result is "" even when ERROR passages exist; otherwise
                // ERROR passage texts, a newline, then stderr lines.
                return ero.isEmpty() ? ero : StringfyMessage(Passage.Type.ERROR) + "\n" + ero;
            }

            @Override
            public Integer exitValue() {
                return exitValue;
            }
        };
    }

    /**
     * Exceptions from destroy are ignored so that the gateway shutdown and temp deletion still
     * run.
     */
    protected void cleanup() {
        if (this.process != null) {
            try {
                this.process.destroy();
            } catch (Exception e) {
            }
        }
        if (gatewayServer != null) {
            gatewayServer.shutdown();
            if (log.isEnabledFor(Level.INFO)) {
                log.info("Closed the gateway server.");
            }
        }

        //clear temporary python file 
        FileUtils.deleteFolder(context.getProperties().getAs("pyTempFile", File.class));
    }

    protected void interalExec(ProcessBuilder builder) {

        try {

            process = builder.start();

            // Pumps start before waitFor so both pipes are drained while the child runs.
            processOutput();

            process.waitFor();
            // Joining after waitFor collects the final buffered lines before exitValue is read.
            outPump.join();
            errPump.join();

            exitValue = process.exitValue();

        } catch (Throwable e) {
            // Any Throwable, including interruption, is recorded as exit -1 with the stderr
            // gathered so far attached to the exception.
            exitValue = -1;
            if (log.isEnabledFor(Level.ERROR)) {
                log.error("Error on executing the script");
            }
            this.cause = new PySparkException(Messages.ERROR_EXECUTING_SCRIPT, e, errorMsg.toString());
        } finally {
            if (log.isEnabledFor(Level.INFO)) {
                log.info("python process exit with return value:" + exitValue);
            }
        }
    }

    protected void postExec() {
        // exitValue is non-null here because interalExec sets it on both paths; only DATA,
        // DATAMODEL and CONTAINER passages reach the listener, and null entries are skipped.
        if (listener != null && exitValue == 0 && cause == null) {
            listener.onSucessful(context.filter(new Function1<Passage, Boolean>() {
                @Override
                public Boolean apply(Passage p) {
                    if (p == null) return false;
                    Passage.Type t = p.getMsgType();
                    return t == Passage.Type.DATA || t == Passage.Type.DATAMODEL || t == Passage.Type.CONTAINER;
                }
            }));
        }
    }

    private void processOutput() {

        // Each stdout line goes to the listener first, then into outputMsg, then to the log.
        outPump = new PumpHandler(process.getInputStream(), new Function1Unit<String>() {
            @Override
            public void apply(String t) {
                if (listener != null) {
                    listener.onOutput(t);
                }
                outputMsg.append(t).append("\n");
                if (log.isEnabledFor(Level.INFO)) {
                    log.info("PySpark output:" + t);
                }
            }
        });
        outPump.start();

        // The listener sees every stderr line, empty ones included, along with the current cause,
        // which is normally still null while the process runs.
        errPump = new PumpHandler(process.getErrorStream(), new Function1Unit<String>() {
            @Override
            public void apply(String t) {
                if (listener != null) {
                    listener.onError(t, cause);
                }
                if(!StringUtils.isEmpty(t))
                 errorMsg.append(t).append("\n");
                if (log.isEnabledFor(Level.INFO)) {
                    log.info("PySpark error:" + t);
                }
            }
        });
        errPump.start();
    }

    /**
     * Reads a stream line by line until end of stream, handing each line to its callback; an
     * IOException ends the pump with only an INFO log.
     */
    private static class PumpHandler extends Thread {

        private InputStream in;

        private Function1Unit<String> func;

        public PumpHandler(InputStream in, Function1Unit<String> func) {
            this.in = in;
            this.func = func;
        }

        @Override
        public void run() {
            LineNumberReader reader = null;
            String str = null;
            try {
                // UTF-8 here matches the PYTHONIOENCODING set for the child in prepareEnv.
                reader = new LineNumberReader(new InputStreamReader(in, "UTF-8"));
                while ((str = reader.readLine()) != null) {
                    func.apply(str);
                }
            } catch (IOException e) {
                if (log.isEnabledFor(Level.INFO)) {
                    log.info("Error on pump stream.");
                }
            } finally {
                IOUtils.close(reader);
            }
        }
    }

    /**
     * filter is called only for its side effect; matching messages are joined with no separator,
     * so OUTPUT passages "a" and "b" yield "ab".
     */
    private String StringfyMessage(final Passage.Type type) {
        if (context == null) return "";
        final StringBuilder sb = new StringBuilder();
        context.filter(new Function1<Passage, Boolean>() {
            @Override
            public Boolean apply(Passage p) {
                Boolean rtn = p.getMsgType() == type;
                if (rtn) sb.append(p.getMsg());
                return rtn;
            }
        });
        return sb.toString();
    }

    private CmdLine createCmd(String pythonExec) {

        // A missing isFile reads as not TRUE, so the script property is treated as script text.
        Boolean isFile = context.getProperties().getBoolean("isFile");
        String script = context.getProperties().getAsString("script");

        PathService ps = ServiceRegistrar.get().getService(PathService.class);

        // The script goes to <engine temp path>/<executionId>/as.py, one folder per execution id.
        Path tempFilesPath = ps.getAnalyticEngineTempPath()
                .appendPart(context.getExecutionId())
                .appendPart("as.py");

        File file = new File(tempFilesPath.asString());

        File parentFile = file.getParentFile();
        // If the folder is created now, the whole folder is recorded for deletion; if it already
        // existed, only as.py is removed later.
        if (!parentFile.exists()) {
            parentFile.mkdirs();
            context.getProperties().put("pyTempFile", parentFile);
        } else {
            context.getProperties().put("pyTempFile", file);
        }
        // isFile means the script property is a path read through the file system provider;
        // otherwise it is the script text. A failed write is logged and stops the execution.
        if (!Boolean.TRUE.equals(isFile)) {
            try {

                IOUtils.writeFile(file, script.getBytes("UTF-8"));

            } catch (Exception e) {
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("Cannot save the script", e);
                }
                throw new LocException(ApplicationCode.ANALYTIC_EXECUTION_UNKNOWN, e);
            }
        } else {
            // Here the script property is a path, and the file it names is copied into the temp
            // script file.
            Path p = new Path(script);
            FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);
            InputStream is = fs.readFile(p);
            try {
                IOUtils.writeFile(file, is);
            } catch (IOException e) {
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("Cannot save the script", e);
                }
                throw new LocException(ApplicationCode.ANALYTIC_EXECUTION_UNKNOWN, e);
            }
        }

        CmdLine cmd = new CmdLine(pythonExec, true);

        // The temp script path is the only argument passed to the interpreter.
        cmd.addArgument(tempFilesPath.asString());

        return cmd;
    }

    private boolean isAutoConvert() {

        String ver = SparkJobRunner.getSparkContext()
                .sc()
                .version();

        if (ver != null) {
            // Only the first three characters are parsed: "1.6.0" gives 1.6, which is at least
            // 1.4, so true; "1.3.1" gives 1.3, so false; a non-numeric prefix gives false.
            Double d = StringUtils.toDouble(ver.trim().substring(0, 3));
            if (d != null)
                return Double.compare(d, 1.4) >= 0;
        }

        return false;
    }

    /**
     * Prepare the environment for the running the python process.
     */
    private void prepareEnv(Map<String, String> env) {

        String path = PythonResolver.get().getPythonPath();
        env.put("PYTHONPATH", path);
        env.put("PYTHONUNBUFFERED", "YES");//Force the output at real time.
        // Reads the port of the gateway started in init.
        env.put("PYSPARK_GATEWAY_PORT", String.valueOf(gatewayServer.getListeningPort()));
        env.put("AUTO_CONVERT", String.valueOf(isAutoConvert()));
        env.put("PYTHONIOENCODING", "UTF-8");

        String ugi = context.getProperties().getAsString("hadoop.job.ugi");
        if (ugi != null) {
            env.put("HADOOP_JOB_UGI", ugi);
        }
        String pythonExec = Config.getString("spark.driver.python");
        if (!StringUtils.isEmpty(pythonExec)) {
            // dropLast keeps the directory of the configured interpreter, so "/opt/py/bin/python"
            // becomes "/opt/py/bin"; any name/value pair EnvUtils returns is added to the
            // environment.
            Tuple2<String, String> tp2 = EnvUtils.resolvePath(new Path(pythonExec).dropLast().asString());
            if (tp2 != null) {
                env.put(tp2._1(), tp2._2());
            }
        }
    }

    private String resolvePythonExec() {
        String pythonExec = Config.getString("spark.driver.python");
        if (StringUtils.isEmpty(pythonExec)) {
            if (log.isEnabledFor(Level.WARN)) {
                log.warn(Messages.NO_EXECUTABLE);
            }
            // An unset spark.driver.python falls back to the bare name "python", which the
            // operating system resolves when the process starts.
            pythonExec = "python";
        }
        return pythonExec;
    }
}
