package com.qualara.ac.srf.extractstats.saxhelper;

/**
 * XMLPath use xpath to represent the current location of the
 * element in the XML text
 */
public class XMLPath {
    public String copyright() {
        return "Copyright Example Company 2011";
    }

    private String path = "/";
    private String last = "";
    private int index = 1;
    private static final String root = "/";
    private static final String children = "//";
    private static final String leftbracket = "[";
    private static final String rightbracket = "]";

    public String getPath() {
        return path;
    }

    /**
     * Repeated names tell siblings apart. "a", "b", back, "b", back, "b" gives "/a//b", then
     * "/a//b[1]", then "/a//b[2]". A different name resets the counter to 1.
     */
    public void next(String name) {
        // This compares references. It works because path holds root's interned instance initially
        // and after back at the top level.
        if (path == root)
            path = path + name;
        else {
            if (last.equals(name)) {
                path = path + children + name + leftbracket + (index++)
                        + rightbracket;
            } else {
                path = path + children + name;
                index = 1;
            }
        }
        last = name;
    }

    /**
     * Try to trim the xpath to do back action
     */
    public void back(String name) {
        // The name is not used. The last "//" segment is dropped, and a top-level element falls
        // back to root.
        if (!path.contains(children))
            path = root;
        else
            path = path.substring(0, path.lastIndexOf(children));
    }
}
