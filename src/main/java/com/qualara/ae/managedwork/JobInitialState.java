/*
 * Holds the state a job starts with (a property set, the user running it, and execution metadata)
 * and carries that state through Java serialization by writing each part by hand. writeExternal
 * sends the properties as one byte array, then the user, then six execution fields in a fixed
 * order. readExternal reads them back in exactly that order and rebuilds the metadata as a private
 * ExecInfo subclass. Externalizable needs the public no-argument constructor, and the object it
 * creates stays empty until readExternal fills it.
 */
package com.qualara.ae.managedwork;

import com.qualara.ae.client.meta.ExecutionInfo;
import com.qualara.ae.security.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Represents the initial state of a job
 */
public class JobInitialState implements Externalizable
{
    private static final long serialVersionUID = 3720973175883293189L;
    /**
     * Stays null after the no-argument constructor until readExternal runs, which is why toString
     * tests it.
     */
    private Properties ivInitialState = null;
    private User user;
    private ExecutionInfo executionInfo;
    private final Logger log = Logger.getLogger(JobInitialState.class);

    public JobInitialState()
    {
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("JobInitialState.<defaultConstructor>" + toString());
    }

    /**
     * @param props
     *            that contains the persisted state of the Job
     * @param user
     *            running the job
     * @param execInfo
     *            Job execution meta data
     */
    public JobInitialState(Properties props, User user, ExecutionInfo execInfo)
    {
        // A null props is replaced with an empty Properties, so an object built this way always
        // has a property set to store; user and execInfo are kept as given, even when null.
        if (props == null)
            ivInitialState = new Properties();
        else
            ivInitialState = props;
        this.user = user;
        this.executionInfo = execInfo;

        if (log.isEnabledFor(Level.DEBUG))
            log.debug("JobInitialState.<NonDefaultConstructor>" + toString());
    }

    /**
     * @return job's persisted state
     */
    public Properties getProperties()
    {
        return ivInitialState;
    }

    /**
     * @return user running the job
     */
    public User getUser()
    {
        return user;
    }

    /**
     * @return job execution meta data
     */
    public ExecutionInfo getExecutionInfo()
    {
        return executionInfo;
    }

    /**
     * @return String representation of this class
     */
    @Override
    public String toString()
    {
        if (ivInitialState == null)
            return super.toString() + ": initialStateInstanceId=null";

        // Reached only once properties are set, and it then reads the user's name too.
        return super.toString() + ": initialStateInstanceId=" + ivInitialState.toString() + ", user=" + user.getName();
    }

    /**
     * Serializes the object
     * 
     * @param out
     *            the output stream
     * @throws IOException
     *             io exception
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        if (log.isEnabledFor(Level.DEBUG))
            log.debug("writing locale=" + executionInfo.getLocale() + " to stream");
        // Properties.store writes its text lines into an ObjectOutputStream over a byte buffer, so
        // the stream header and the properties travel as a single byte[] object that readExternal
        // reads back in one readObject call.
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ObjectOutputStream outStream = new ObjectOutputStream(outBytes);
        ivInitialState.store(outStream, null);
        out.writeObject(outBytes.toByteArray());
        // From here the order must match readExternal: user, coreDump, description, locale,
        // program, project, async.
        user.write(out);
        out.writeBoolean(executionInfo.coreDump());
        out.writeObject(executionInfo.getDescription());
        out.writeObject(executionInfo.getLocale());
        out.writeObject(executionInfo.getProgram());
        out.writeObject(executionInfo.getProject());
        out.writeBoolean(executionInfo.isAsynchronous());
    }

    /**
     * De-serializes the object
     * 
     * @param in
     *            the input stream
     * @throws IOException
     *             io exception
     * @throws ClassNotFoundException
     *             class not found
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {

        // Reverses the writing step: the byte[] is wrapped in an ObjectInputStream, which consumes
        // the header that ObjectOutputStream wrote, before Properties.load parses the lines.
        byte[] inBytes = (byte[]) in.readObject();
        ByteArrayInputStream inBStr = new ByteArrayInputStream(inBytes);
        ObjectInputStream inStream = new ObjectInputStream(inBStr);
        ivInitialState = new Properties();
        ivInitialState.load(inStream);
        user = User.extract(in);
        // Java evaluates arguments left to right, so the reads follow the written order. The
        // fourth value, written from getProgram, lands in the constructor's asl parameter.
        executionInfo = new ExecInfo(in.readBoolean(), (String) in.readObject(), (Locale) in.readObject(),
                (String) in.readObject(), (String) in.readObject(), in.readBoolean());

        if (log.isEnabledFor(Level.DEBUG))
            log.debug(JobInitialState.class.getSimpleName() + ".readExternal: instanceID=" + toString() + ", executionInfo instance="
                    + executionInfo.toString());

    }

    // ExecutionInfo rebuilt from the fields read in readExternal
    private class ExecInfo extends ExecutionInfo
    {
        /**
         * These fields back the overridden getters, so the rebuilt metadata returns exactly the
         * values that were read from the stream.
         */
        String asl;
        String project;
        String desc;
        Locale loc;
        boolean coreDump;
        boolean async;
        /**
         * This logger is separate from the outer class's logger, so constructor messages are
         * logged under ExecInfo's own class.
         */
        private final Logger log = Logger.getLogger(ExecInfo.class);

        public ExecInfo(boolean cDump, String desc, Locale loc, String asl, String project, boolean async)
        {
            this.asl = asl;
            this.project = project;
            this.desc = desc;
            this.loc = loc;
            coreDump = cDump;
            this.async = async;

            if (log.isEnabledFor(Level.DEBUG))
                log.debug("<init>: project=" + project + ", locale=" + loc + ", coreDump=" + cDump + ", description=" + desc);

        }

        /**
         * Returns asl, which holds the value written from the original getProgram.
         */
        public String getProgram()
        {
            return asl;
        }

        public String getProject()
        {
            return project;
        }

        public String getDescription()
        {

            return desc;
        }

        public Locale getLocale()
        {
            return loc;
        }

        public boolean coreDump()
        {
            return coreDump;
        }

        public boolean isAsynchronous()
        {
            return async;
        }

    }

}
