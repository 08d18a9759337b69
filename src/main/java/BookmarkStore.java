import java.util.Vector;

// The bookmarks: a flat list of entries, each with its folder path in [9] ("/" is the root).
public final class BookmarkStore {
    public Vector entries = new Vector();
    public Vector selection = new Vector();
    public boolean busy;
    public boolean mergeImport;
    public boolean selectionMode;
    public boolean loaded;
    public boolean changed;

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void add(Object[] entry) {
        entries.addElement(entry);
        changed = true;
    }

    public Object getAt(int index) {
        return entries.elementAt(index);
    }

    // The entry whose identity hash code is the id, as the selection holds them.
    public Object getById(Integer id) {
        for (int i = 0; i < entries.size(); i++) {
            if (System.identityHashCode(entries.elementAt(i)) == id.intValue()) {
                return entries.elementAt(i);
            }
        }
        return null;
    }

    // Makes the folder at the path the open one, reading the bookmarks from the RMS first if need be.
    public void openFolder(String path, boolean clearSelection, int cursor) {
        if (!loaded) {
            entries = Util.loadList(1);
            loaded = true;
        }
        Session session = Browser.instance.session;
        session.currentFolder = findFolder(entries, path);
        if (clearSelection) {
            selection.removeAllElements();
        }
        session.refresh(cursor, 0);
    }

    // The path of what the folder entry holds; null is the root.
    public static String getFolderPath(Object[] folder) {
        return folder == null ? "/" : Util.join((String) folder[9], (String) folder[1], "/", "", "");
    }

    public static boolean isFolder(Object[] entry) {
        int type = Util.getEntryType(entry);
        return type == 12 || type == 10;
    }

    // An entry marked as a folder by its url that does not have a folder's type yet.
    public static boolean isFolderPlaceholder(Object[] entry) {
        return Util.getLabel(903).equals(entry[0]) && !isFolder(entry);
    }

    // The bookmarks with the entry's url, but the one at index skip.
    public static Vector findDuplicates(Vector entries, Object[] entry, int skip) {
        Vector found = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            Object[] other = (Object[]) entries.elementAt(i);
            if (i != skip && !isFolder(other) && other[0].equals(entry[0])) {
                found.addElement(other);
            }
        }
        return found;
    }

    public static boolean containsFolder(Vector entries, String title, String parentPath) {
        return findFolder(entries, Util.join(parentPath, title, "/", "", "")) != null;
    }

    // Folders first, then by title; stable.
    public static void sort(Vector entries) {
        for (int i = 1; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            int j = i;
            while (j > 0 && sortKey((Object[]) entries.elementAt(j - 1)).compareTo(sortKey(entry)) > 0) {
                --j;
            }
            entries.removeElementAt(i);
            entries.insertElementAt(entry, j);
        }
    }

    private static String sortKey(Object[] entry) {
        return Util.concat(isFolder(entry) ? "0" : "1", ((String) entry[1]).toLowerCase());
    }

    // Adds the entries to out in tree order, each folder before what it holds; at the root also
    // the entries whose folder is not among them.
    public static Vector flattenTree(Vector entries, Vector out, String path) {
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (!out.contains(entry) && (path.equals(entry[9]) || "/".equals(path) && findFolder(entries, (String) entry[9]) == null)) {
                out.addElement(entry);
                if (isFolder(entry)) {
                    flattenTree(entries, out, getFolderPath(entry));
                }
            }
        }
        return out;
    }

    // The folder entry that holds the path, or null.
    private static Object[] findFolder(Vector entries, String path) {
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = (Object[]) entries.elementAt(i);
            if (isFolder(entry) && getFolderPath(entry).equals(path)) {
                return entry;
            }
        }
        return null;
    }
}
