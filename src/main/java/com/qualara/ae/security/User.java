package com.qualara.ae.security;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import javax.security.auth.Subject;

/**
 * STAND-IN: a plain holder written so that the file system, store and read provider modules run.
 * There is no sign-in service behind it: whoever creates a User vouches for it.
 * <p>
 * A user of the engine: a name within a consumer. Two users are equal when name and consumer
 * are.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Consumer consumer;
    private final String name;
    private final String password;
    private final transient Subject subject;
    private final String executionId;

    public User(Consumer consumer, String name) {
        this(consumer, name, null, null);
    }

    /**
     * A user signed in with a password or a (Kerberos) subject.
     */
    public User(Consumer consumer, String name, String password, Subject subject) {
        this(consumer, name, password, subject, null);
    }

    private User(Consumer consumer, String name, String password, Subject subject, String executionId) {
        this.consumer = consumer == null ? new Consumer(null) : consumer;
        this.name = name;
        this.password = password;
        this.subject = subject;
        this.executionId = executionId;
    }

    /**
     * The same user acting for the execution with the id.
     */
    public User withExecutionId(String executionId) {
        return new User(consumer, name, password, subject, executionId);
    }

    /**
     * @return the id of the execution the user acts for, or null
     */
    public String getExecutionId() {
        return executionId;
    }

    /**
     * @return the subject the user signed in with, or null
     */
    public Subject getSubject() {
        return subject;
    }

    /**
     * @return the user's name (the account the file systems act for)
     */
    public String getName() {
        return name;
    }

    /**
     * @return the consumer the user belongs to; never null
     */
    public Consumer getConsumer() {
        return consumer;
    }

    /**
     * Writes the user (consumer name, then user name) for {@link #extract(ObjectInput)}.
     */
    public void write(ObjectOutput out) throws IOException {
        out.writeObject(consumer.getName());
        out.writeObject(name);
    }

    /**
     * Reads a user that {@link #write(ObjectOutput)} wrote.
     */
    public static User extract(ObjectInput in) throws IOException, ClassNotFoundException {
        String consumerName = (String) in.readObject();
        return new User(new Consumer(consumerName), (String) in.readObject());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof User)) {
            return false;
        }
        User other = (User) obj;
        return consumer.equals(other.consumer) && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return consumer.hashCode() * 31 + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return consumer.getName() == null ? String.valueOf(name) : consumer.getName() + "/" + name; //$NON-NLS-1$
    }
}
