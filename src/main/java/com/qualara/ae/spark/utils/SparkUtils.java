/*
 * Helpers for a Spark job layer: it formats key/value pairs as trace text, builds the job's User
 * from configuration, picks the emitter that writes job output, and supplies an empty iterator.
 * makeUser(JobProperties) copies the properties into a Configuration and delegates to
 * makeUser(Configuration). That method decodes a ticket with convertStrTokenToKerberosTicket and
 * wraps it with getClientSubject. getDefaultEmitter and getDefaultEmitterClass apply the same
 * selection rules, one returning an instance and the other a class. The only shared state is the
 * logger.
 */
package com.qualara.ae.spark.utils;

import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;
import com.qualara.ae.spark.ListEmitter;
import com.qualara.ae.spark.jobs.BinaryEmitter;
import com.qualara.ae.spark.jobs.CompressedBinaryEmitter;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.job.JobProperties;
import com.qualara.utilities.config.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SparkUtils {
    private static final Logger log = Logger.getLogger(SparkUtils.class);

    /**
     * Reads field 1 of a Record as an IntVal stat code and maps 1, 2 and 3 to names. Any other
     * code keeps the prefix form, so a code of 7 under key k gives "StatType k : ?-7". A value
     * that is not a Record, has at most one field, or has a non-IntVal field 1 gives "?".
     */
    public static <K,V> String traceBinStats(K k, V v) {
        if (v instanceof Record) {
            Record r = (Record)v;
            if (r.getNumFields() > 1) {
                DataVal dataVal = r.getField(1);
                if (dataVal instanceof IntVal) {
                    IntVal st = (IntVal)dataVal;
                    String str = "?-" + st.getVal();
                    switch ((int)st.getVal()) {
                        case 1:
                            str = "TIME";
                            break;

                        case 2:
                            str = "FIELD_STAT_WITHOUT_BIN";
                            break;

                        case 3:
                            str = "ORDER_BIN";
                            break;
                    }
                    return "StatType " + k + " : " + str;
                }
            }
        }
        return "?";
    }
    /**
     * Describes a Record with at least one field by class name, field count and toString. Anything
     * else, including an empty Record, yields only the class name of v, so v must not be null.
     */
    public static <K,V> String traceBinRec(K k, V v) {
        if (v instanceof Record) {
            Record r = (Record)v;
            if (r.getNumFields() > 0) {
                return r.getClass().getName() + " (" + r.getNumFields() + ") " + r.toString();
            }
        }
        return v.getClass().getName();
    }

    /**
     * The user of a job, as makeUser(Configuration) finds it in the job's properties.
     */
    public static User makeUser(JobProperties props) {
        // Passing false loads no default resources, so makeUser sees only the pairs copied from
        // props; a repeated key keeps its last value.
        Configuration configuration = new Configuration(false);
        for (com.qualara.mapreduce.Pair<String, String> p : props)
            configuration.set(p.getKey(), p.getValue());
        return makeUser(configuration);
    }

    /**
     * When hadoop.job.ugi splits on commas into exactly two values, the first is the user name and
     * the second is a serialized ticket. Any other count, or a ticket that cannot be read, falls
     * back to ae.user.name. Both paths
     * take the consumer from ae.consumer.
     */
    public static User makeUser(Configuration configuration) {
        // Hadoop's getStrings returns null for an unset or empty property, which the null check on
        // the next line covers.
        String[] users = StringUtils.getStrings(configuration.get("hadoop.job.ugi"));
        // The length check guards the users[1] access; a missing or unreadable ticket gives null
        // and leads to the fallback below.
        KerberosTicket kt = ((users != null) && (users.length == 2)) ? convertStrTokenToKerberosTicket(users[1]) : null;
        if (kt != null) {
            Subject subject = getClientSubject(kt);
            if (log.isEnabledFor(Level.DEBUG))
                log.debug(
                        "SparkUtils.makeUser: user0 : " + users[0] +
                                ", and user1 : " + users[1] + " - from hadoop.job.ugi" +
                                ", subject=" + subject +
                                ", configuration=" + configuration);

            // The password argument is null; authentication rests on the Subject that carries the
            // ticket.
            return new User(new Consumer(configuration.get("ae.consumer")), users[0], null, subject);
        }
        if (log.isEnabledFor(Level.DEBUG))
            log.debug(
                    "SparkUtils.makeUser: No serialized hadoop.job.ugi ticket found, config -> " + Config.stringify() );

        return new User(new Consumer(configuration.get("ae.consumer")),
                configuration.get("ae.user.name"));
    }

    /**
     * Returns null on any decode or deserialization failure, which makes makeUser use ae.user.name
     * instead.
     */
    private static KerberosTicket convertStrTokenToKerberosTicket(String strToken) {
        KerberosTicket kt = null;
        byte[] bytes = null;

        try {
            // The serialized ticket is base64 encoded twice.
            String base64EncodedString = new String(Base64.decodeBase64(strToken.getBytes("UTF-8")));
            // The second decode yields the raw serialized object bytes.
            bytes = Base64.decodeBase64(base64EncodedString);
        } catch (UnsupportedEncodingException e) {
            if (log.isEnabledFor(Level.ERROR)) log.error("Unable to convert serialized token. " + e);
            return kt;
        }

        // Empty bytes skip deserialization and leave the result null.
        if ((bytes != null) && (bytes.length > 0)) {

            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                // A stream that holds some other type throws ClassCastException here. Like the I/O
                // and class-lookup errors, it is only logged and leaves kt null.
                kt = (KerberosTicket) ois.readObject();
            } catch (IOException ioe) {
                if (log.isEnabledFor(Level.ERROR)) log.error("Unable to convert serialized token. " + ioe);
            } catch (ClassNotFoundException cnfe) {
                if (log.isEnabledFor(Level.ERROR)) log.error("Unable to convert serialized token. " + cnfe);
            } catch (ClassCastException clce) {
                if (log.isEnabledFor(Level.ERROR)) log.error("Unable to convert serialized token. " + clce);
            }
        }
        return kt;
    }

    /**
     * The client principal goes in the principals set, and the same ticket goes in both the public
     * and private credential sets.
     */
    private static Subject getClientSubject(KerberosTicket ticket) {
        Subject subject = new Subject();
        subject.getPrincipals().add(ticket.getClient());
        subject.getPublicCredentials().add(ticket);
        subject.getPrivateCredentials().add(ticket);
        return subject;
    }

    /**
     * With spark.default.emitter.class unset, the global flag spark.default.emitter.compressed
     * (default true) picks the compressed or plain emitter. Otherwise the named class is loaded
     * and built with its no-arg constructor.
     */
    public static ListEmitter getDefaultEmitter(JobProperties props) {
        String confEmitter = props.get("spark.default.emitter.class");
        if (confEmitter == null) {
            return Config.getBoolean(
                    "spark.default.emitter.compressed", Boolean.valueOf(true)) ?
                    new CompressedBinaryEmitter() :
                    new BinaryEmitter();
        }
        else {
            try {
                Class<? extends ListEmitter> emitterClass =
                        (Class<? extends ListEmitter>) Class.forName(confEmitter);
                return emitterClass.newInstance();
            } catch (Exception e) {
                if (log.isEnabledFor(Level.WARN)) log.warn("Can not use the emitter class " + confEmitter + ". Default to CompressedBinaryEmitter.", e);
                return new CompressedBinaryEmitter();
            }
        }
    }

    /**
     * Applies the same rules as getDefaultEmitter but never instantiates, so only a failed class
     * lookup triggers the fallback.
     */
    public static Class<? extends ListEmitter> getDefaultEmitterClass(JobProperties props) {
        String confEmitter = props.get("spark.default.emitter.class");
        if (confEmitter == null) {
            return Config.getBoolean(
                    "spark.default.emitter.compressed", Boolean.valueOf(true)) ?
                    CompressedBinaryEmitter.class :
                    BinaryEmitter.class;
        }
        else {
            try {
                Class<? extends ListEmitter> emitterClass =
                        (Class<? extends ListEmitter>) Class.forName(confEmitter);
                return emitterClass;
            } catch (Exception e) {
                if (log.isEnabledFor(Level.WARN)) log.warn("Can not use the emitter class " + confEmitter + ". Default to CompressedBinaryEmitter.", e);
                return CompressedBinaryEmitter.class;
            }
        }
    }

    /**
     * Yields an iterator with no elements: hasNext always reports false, and remove does nothing.
     */
    public static<T> Iterator<T> makeEmptyIterator() {
        return new Iterator<T>() {
            public boolean hasNext() { return false; }
            public T next() { return null; }
            public void remove() { }
        };
    }
}
