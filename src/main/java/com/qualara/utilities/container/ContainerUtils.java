package com.qualara.utilities.container;

import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.path.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for turning file trees into container entries.
 */
public final class ContainerUtils {

    private ContainerUtils() {
    }

    /**
     * Lists the zip entry names for the file tree under path, relative to rootPath, parents
     * before their children. A folder gives a name ending in "/" (no data), a file its plain
     * relative name; rootPath itself gives no folder entry. For example a root "/m" holding
     * "data/part-0" and "metadata" gives "data/", "data/part-0", "metadata" (in the order the
     * lister returns them).
     *
     * @param path the folder or file to list
     * @param rootPath the string form of the root the names are relative to, normally
     *        path.asString()
     * @param lister tells for a path whether it is a folder (first) and, if so, its children
     *        (second, absolute paths); a file gives (false, null)
     */
    public static List<String> getZipEntryNames(Path path, String rootPath,
            Function1<Path, Tuple2<Boolean, List<Path>>> lister) {
        List<String> names = new ArrayList<String>();
        collect(path, rootPath, lister, names);
        return names;
    }

    private static void collect(Path path, String rootPath, Function1<Path, Tuple2<Boolean, List<Path>>> lister,
            List<String> names) {
        Tuple2<Boolean, List<Path>> listing = lister.apply(path);
        String relative = relativeName(path, rootPath);
        boolean isFolder = listing != null && Boolean.TRUE.equals(listing.first);
        if (!isFolder) {
            // A root that is a plain file is named by its last part.
            names.add(relative.isEmpty() ? path.lastPart() : relative);
            return;
        }
        if (!relative.isEmpty())
            names.add(relative + "/"); //$NON-NLS-1$
        if (listing.second != null) {
            for (Path child : listing.second)
                collect(child, rootPath, lister, names);
        }
    }

    private static String relativeName(Path path, String rootPath) {
        String full = path.asString();
        String root = rootPath == null ? "" : rootPath; //$NON-NLS-1$
        String relative;
        if (!root.isEmpty() && full.startsWith(root))
            relative = full.substring(root.length());
        else
            relative = full;
        while (relative.startsWith("/")) //$NON-NLS-1$
            relative = relative.substring(1);
        while (relative.endsWith("/")) //$NON-NLS-1$
            relative = relative.substring(0, relative.length() - 1);
        return relative;
    }
}
