/*
 * Round-trips a JobInitialState through Java serialization in memory, then checks that the
 * properties, the user and every value of the execution info come back equal. The restored
 * execution info is checked through its getters, joined into one string.
 */
package com.qualara.ae.managedwork;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ae.client.meta.ExecutionInfo;
import com.qualara.ae.security.Consumer;
import com.qualara.ae.security.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A job's initial state is saved and restored with the user and execution info it ran with.
 */
class JobInitialStateTest {

    @Test
    void aJobsInitialStateIsSavedAndRestored() throws Exception {
        Properties props = new Properties();
        props.setProperty("step", "3");
        props.setProperty("input", "/data/in.csv");
        ExecutionInfo info = new ExecutionInfo() {
            public String getProgram() { return "aggregate(sales)"; }
            public String getProject() { return "retail"; }
            public String getDescription() { return "nightly"; }
            public Locale getLocale() { return Locale.GERMANY; }
            public boolean coreDump() { return true; }
            public boolean isAsynchronous() { return false; }
        };
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(saved);
        // Serializes into an in-memory byte buffer. The stream is closed before its bytes are read
        // back.
        out.writeObject(new JobInitialState(props, new User(new Consumer("acme"), "ann"), info));
        out.close();

        // Deserializes from a copy of the same bytes.
        JobInitialState restored = (JobInitialState) new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())).readObject();
        assertEquals(props, restored.getProperties());
        assertEquals(new User(new Consumer("acme"), "ann"), restored.getUser());
        ExecutionInfo back = restored.getExecutionInfo();
        // Locale.GERMANY prints as de_DE, and the two flags print as true and false.
        assertEquals("aggregate(sales) retail nightly de_DE true false", back.getProgram() + " " + back.getProject() + " "
                + back.getDescription() + " " + back.getLocale() + " " + back.coreDump() + " " + back.isAsynchronous());
    }
}
