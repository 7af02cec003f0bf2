package com.qualara.utilities.path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An immutable '/'-separated path of the engine's file systems, e.g. "/user/me/data" or
 * "part-00000". A path is a list of parts (names between separators; empty parts are dropped, so
 * "a//b/" is "a/b"), a flag telling whether it is absolute (starts at the root "/"), and an
 * optional "scheme://authority" prefix kept as given (e.g. "hdfs://host:8020"), which makes the
 * path absolute. Every operation returns a new Path.
 * <p>
 * Examples: new Path("/a/b").appendPart("c").asString() is "/a/b/c";
 * new Path("/a/b").dropLast().asString() is "/a"; new Path("a/b").asAbsolute().asString() is
 * "/a/b"; new Path("/a/b").lastPart() is "b".
 */
public final class Path implements Serializable {

    private static final long serialVersionUID = -6208744711390536716L;

    private static final String SEPARATOR = "/"; //$NON-NLS-1$
    private static final Pattern SCHEME_AUTHORITY = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.\\-]*://[^/]*)(.*)$"); //$NON-NLS-1$

    private final String prefix;
    private final boolean absolute;
    private final List<String> parts;

    /**
     * Parses a path string; null is read as the empty relative path.
     */
    public Path(String path) {
        String rest = path == null ? "" : path; //$NON-NLS-1$
        String pre = null;
        Matcher m = SCHEME_AUTHORITY.matcher(rest);
        if (m.matches()) {
            pre = m.group(1);
            rest = m.group(2);
        }
        this.prefix = pre;
        this.absolute = pre != null || rest.startsWith(SEPARATOR);
        this.parts = Collections.unmodifiableList(split(rest));
    }

    private Path(String prefix, boolean absolute, List<String> parts) {
        this.prefix = prefix;
        this.absolute = prefix != null || absolute;
        this.parts = Collections.unmodifiableList(parts);
    }

    private static List<String> split(String s) {
        List<String> result = new ArrayList<String>();
        for (String part : s.split(SEPARATOR)) {
            if (!part.isEmpty())
                result.add(part);
        }
        return result;
    }

    /**
     * @return this path followed by part; a part holding separators adds several parts, e.g.
     *         appendPart("x/y") adds "x" and "y"
     */
    public Path appendPart(String part) {
        List<String> newParts = new ArrayList<String>(parts);
        if (part != null)
            newParts.addAll(split(part));
        return new Path(prefix, absolute, newParts);
    }

    /**
     * @return this path followed by all parts of other (other's root or prefix is ignored)
     */
    public Path concat(Path other) {
        List<String> newParts = new ArrayList<String>(parts);
        if (other != null)
            newParts.addAll(other.parts);
        return new Path(prefix, absolute, newParts);
    }

    /**
     * @return this path without its last part (the parent folder); an empty path stays as it is
     */
    public Path dropLast() {
        if (parts.isEmpty())
            return this;
        return new Path(prefix, absolute, new ArrayList<String>(parts.subList(0, parts.size() - 1)));
    }

    /**
     * @return the last part (the file or folder name), "" for a path without parts such as "/"
     */
    public String lastPart() {
        return parts.isEmpty() ? "" : parts.get(parts.size() - 1); //$NON-NLS-1$
    }

    /**
     * @return the parts in order, without separators (read only)
     */
    public List<String> getParts() {
        return parts;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    /**
     * @return the same parts starting at the root
     */
    public Path asAbsolute() {
        return absolute ? this : new Path(prefix, true, new ArrayList<String>(parts));
    }

    /**
     * @return the path whose string form starts with the separator, i.e. the same parts rooted at
     *         "/" (a path with a scheme prefix is returned as it is)
     */
    public Path withPrefixSlash() {
        return asAbsolute();
    }

    /**
     * @return true when other's parts are the leading parts of this path (a path starts with
     *         itself); both must be absolute or both relative, with the same scheme prefix
     */
    public boolean startsWith(Path other) {
        if (other == null || other.absolute != absolute)
            return false;
        if (prefix == null ? other.prefix != null : !prefix.equals(other.prefix))
            return false;
        if (other.parts.size() > parts.size())
            return false;
        return parts.subList(0, other.parts.size()).equals(other.parts);
    }

    /**
     * @return the path as a string: the prefix if any, "/" before each part of an absolute path
     *         ("/" alone for the root), parts joined by "/" for a relative one ("" when empty)
     */
    public String asString() {
        StringBuilder sb = new StringBuilder();
        if (prefix != null)
            sb.append(prefix);
        if (absolute) {
            if (parts.isEmpty())
                sb.append(SEPARATOR);
            for (String part : parts)
                sb.append(SEPARATOR).append(part);
        } else {
            for (int i = 0; i < parts.size(); i++) {
                if (i > 0)
                    sb.append(SEPARATOR);
                sb.append(parts.get(i));
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return asString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Path))
            return false;
        Path o = (Path) obj;
        return absolute == o.absolute && (prefix == null ? o.prefix == null : prefix.equals(o.prefix))
                && parts.equals(o.parts);
    }

    @Override
    public int hashCode() {
        int h = parts.hashCode();
        h = 31 * h + (absolute ? 1 : 0);
        return 31 * h + (prefix == null ? 0 : prefix.hashCode());
    }
}
