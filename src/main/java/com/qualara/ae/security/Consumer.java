package com.qualara.ae.security;

import java.io.Serializable;

/**
 * STAND-IN: a plain holder written so that the file system, store and read provider modules run.
 * There is no sign-in service behind it.
 * <p>
 * The consumer (tenant) a user belongs to, known by its name. A null name is the default
 * consumer.
 */
public class Consumer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public Consumer(String name) {
        this.name = name;
    }

    /**
     * @return the consumer's name, null for the default consumer
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Consumer)) {
            return false;
        }
        String other = ((Consumer) obj).name;
        return name == null ? other == null : name.equals(other);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name == null ? "" : name; //$NON-NLS-1$
    }
}
