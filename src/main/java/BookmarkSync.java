import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// Imports and exports bookmarks, speed dials and search engines as a Netscape bookmark HTML file.
// Task 27 exports, task 28 imports.
public final class BookmarkSync implements Runnable, CommandListener {
    public FileDialog host;
    public int imageMode;
    private short[] imageIndexes;
    public static Object lock = new Object();
    private int pendingTask;
    private byte retryCount;
    private Thread worker;

    private static int importedCount = 0;
    private static int skippedCount = 0;

    public BookmarkSync(FileDialog host) {
        this.host = host;
    }


    private Vector parseBookmarks(char[] html) throws IOException {
        if (html == null || html.length == 0) return null;
        int length = html.length;
        int i = 0;
        int speedDialCount = 0;
        boolean inSpeedDials = false;
        boolean inSearchEngines = false;
        Vector entries = new Vector(0);
        Object[] entry = new Object[10];
        StringBuffer url = new StringBuffer(0);
        StringBuffer title = new StringBuffer(0);
        StringBuffer iconSrc = new StringBuffer(0);
        Integer dat4Default = new Integer(0);
        Integer dat5Default = new Integer(97);
        Integer dat6Default = new Integer(0);
        byte[] dat7Default = new byte[16];
        byte[] dat8Default = new byte[16];
        StringBuffer folder = new StringBuffer(0);
        StringBuffer message = new StringBuffer(0);
        // set initial data, this is a single entry which has not been added into the Vector yet
        entry[0] = url.toString(); // url
        entry[1] = title.toString(); // title
        entry[2] = null; // icon
        entry[3] = new Integer(0); // entry type
        entry[4] = dat4Default;
        entry[5] = dat5Default;
        entry[6] = dat6Default;
        entry[7] = dat7Default;
        entry[8] = dat8Default;
        entry[9] = folder.toString(); // folder path
        do {
            char htmlChar = html[i];
            if (htmlChar == '\n' && (url.length() != 0 || title.length() != 0)) {
                // if no folder was found
                if (entry.length == 10 && ((String) entry[9]).length() == 0) {
                    entry[9] = "/";
                }
                // speed dial and search engine entries have no folder field
                if (entry.length == 10 && (inSpeedDials || inSearchEngines)) {
                    Object[] shortEntry = new Object[9];
                    System.arraycopy(entry, 0, shortEntry, 0, 9);
                    entry = shortEntry;
                }
                // add current entry to the Vector, because it ended
                entries.addElement(entry);
                // reset the buffers
                title.setLength(0);
                url.setLength(0);
                iconSrc.setLength(0);
                folder.setLength(0);
                // initialize new entry for the next line
                entry = new Object[inSpeedDials || inSearchEngines ? 9 : 10];
                entry[0] = url.toString(); // url
                entry[1] = title.toString(); // title
                entry[2] = null; // icon
                entry[3] = new Integer(0); // entry type
                entry[4] = dat4Default;
                entry[5] = dat5Default;
                entry[6] = dat6Default;
                entry[7] = dat7Default;
                entry[8] = dat8Default;
                if (entry.length == 10) {
                    entry[9] = folder.toString(); // folder path
                }
            }
            switch (htmlChar) {
                case '<': {
                    switch (html[i + 1]) {
                        case 'A':
                        case 'a': {
                            if (html[i + 2] != ' ' || html[i + 3] == '\n') break;
                            // find url
                            while (html[i] != '\"' && html[i] != '\n') {
                                ++i;
                            }
                            ++i;
                            while (html[i] != '\"' && html[i] != '\n') {
                                url.append(html[i]);
                                ++i;
                            }
                            String href = url.toString();
                            // url could be folder
                            if ("op:bkmfolder".equals(href)) {
                                entry[0] = Util.getLabel(903);
                            } else {
                                entry[0] = href;
                                if (Util.hasPrefix(href, "search:")) {
                                    inSearchEngines = true;
                                } else if (speedDialCount == 9) {
                                    entry[0] = Util.concat("search:", (String) entry[0]);
                                    inSearchEngines = true;
                                }
                            }
                            while (html[i] != '>') {
                                ++i;
                            }
                            // find title of the bookmark
                            ++i;
                            while (html[i] != '<') {
                                title.append(html[i]);
                                ++i;
                            }
                            entry[1] = title.toString();
                            break;
                        }
                        case 'D':
                        case 'd': {
                            if (!matchTagAt(html, "ata", i + 2)) break;
                            // find "name"
                            while (!matchTagAt(html, "nam", i) && html[i + 3] != '\n') {
                                ++i;
                            }
                            i += 4;
                            while (html[i] != '\"' && html[i] != '\n') {
                                ++i;
                            }
                            ++i;
                            StringBuffer name = new StringBuffer();
                            while (html[i] != '\"' && html[i] != '\n') {
                                name.append(html[i]);
                                ++i;
                            }
                            // name should start with "dat", followed by the index in the entry
                            // find "value"
                            while (!matchTagAt(html, "val", i) && html[i + 3] != '\n') {
                                ++i;
                            }
                            i += 4;
                            while (html[i] != '\"' && html[i] != '\n') {
                                ++i;
                            }
                            ++i;
                            StringBuffer value = new StringBuffer();
                            while (html[i] != '\"' && html[i] != '\n') {
                                value.append(html[i]);
                                ++i;
                            }
                            // get the index of the entry field this data belongs to
                            int index = Integer.parseInt(name.toString().substring(3));
                            switch (index) {
                                case 4:
                                case 5:
                                case 6: {
                                    entry[index] = new Integer(Integer.parseInt(value.toString()));
                                    break;
                                }
                                case 7:
                                case 8: {
                                    entry[index] = Util.hexToBytes(value.toString());
                                    break;
                                }
                            }
                            break;
                        }
                        case 'I':
                        case 'i': {
                            if (!matchTagAt(html, "mg", i + 2)) break;
                            // look for image source
                            while (!matchTagAt(html, "src", i) && html[i + 3] != '\n') {
                                ++i;
                            }
                            while (html[i] != '\"' && html[i] != '\n') {
                                ++i;
                            }
                            ++i;
                            while (html[i] != '\"' && html[i] != '\n') {
                                iconSrc.append(html[i]);
                                ++i;
                            }
                            String src = iconSrc.toString();
                            if (src == null || src.length() < 5) {
                                entry[2] = null;
                                break;
                            }
                            message.setLength(0);
                            if (src.toLowerCase().startsWith("data:image/png;base64,")) {
                                showProgress(Util.getString(528));
                                try {
                                    // source contained the base 64 encoded data
                                    entry[2] = Util.decodeBase64(src.substring(22).getBytes());
                                } catch (Throwable throwable) {/*ignore*/}
                            } else if (!isWithinDirectory(src)) {
                                entry[2] = null;
                            } else {
                                showProgress(message.append(Util.getString(528)).append('\n').append(src).toString());
                                // reset stringbuffer
                                message.setLength(0);
                                entry[2] = (byte[]) readFile(message.append(host.getDirectory()).append(src).toString(), 2);
                            }
                            // reset stringbuffer
                            message.setLength(0);
                            showProgress(Util.getString(385));
                            break;
                        }
                        // entry type and folder
                        case 'P':
                        case 'p': {
                            if (!matchTagAt(html, "ar", i + 2)) break;
                            // find first instance of 'val="'
                            i += 15;
                            while (!matchTagAt(html, "val", i) && html[i + 3] != '\n') {
                                ++i;
                            }
                            i += 4;
                            while (html[i] != '\"' && html[i] != '\n') {
                                ++i;
                            }
                            ++i;
                            StringBuffer type = new StringBuffer();
                            while (html[i] != ':' && html[i] != '\n') {
                                type.append(html[i]);
                                ++i;
                            }
                            int entryType = Util.parseNumber(type.toString());
                            // set the flag bit if smaller than 8
                            if (entryType < 8) {
                                entryType |= 8;
                            }
                            entry[3] = new Integer(entryType);
                            --i;
                            // a folder path follows the type
                            if (html[i + 1] == ':') {
                                ++i;
                                ++i;
                                while (html[i] != '\"' && html[i] != '\n') {
                                    folder.append(html[i]);
                                    ++i;
                                }
                                if ((inSpeedDials || folder.length() == 0) && !inSearchEngines) {
                                    inSpeedDials = true;
                                    ++speedDialCount;
                                    break;
                                }
                                if (inSearchEngines) break;
                                entry[9] = folder.toString();
                            } else {
                                entry[9] = "/";
                            }
                            if (BookmarkStore.isFolderPlaceholder(entry)) {
                                entry[3] = new Integer(12);
                            }
                        }
                    }
                }
            }
        } while (++i < length);
        Browser.instance.repaintNow();
        return entries;
    }

    // Returns false if a path segment of the relative source refers to a parent directory.
    private static boolean isWithinDirectory(String src) {
        String lower = src.toLowerCase();
        int start = 0;
        int length = lower.length();
        for (int i = 0; i <= length; ++i) {
            if (i == length || lower.charAt(i) == '/' || lower.charAt(i) == '\\') {
                String segment = lower.substring(start, i);
                if ("..".equals(segment) || ".%2e".equals(segment) || "%2e.".equals(segment) || "%2e%2e".equals(segment)) {
                    return false;
                }
                start = i + 1;
            }
        }
        return true;
    }

    // Compares the first two characters of the tag name, ignoring case.
    private static boolean matchTagAt(char[] html, String tag, int i) {
        if (html[i] != tag.charAt(0) && html[i] != Util.toUpperCase(tag.charAt(0))
                || html[i + 1] != tag.charAt(1) && html[i + 1] != Util.toUpperCase(tag.charAt(1))) {
            return false;
        }
        return true;
    }

    private Vector buildBookmarkHtml(Vector bookmarks, Vector speedDials, Vector searchEngines) {
        int bookmarkCount = bookmarks != null ? bookmarks.size() : 0;
        int speedDialCount = speedDials != null ? speedDials.size() : 0;
        int size = searchEngines != null ? searchEngines.size() : 0;
        if ((size += bookmarkCount + speedDialCount) == 0) {
            return null;
        }
        Vector output = new Vector(0);
        StringBuffer[] lines = new StringBuffer[size + 2];
        lines[0] = new StringBuffer("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n<!--This is generated file from Opera Mini mod v.4.20.\nIt will be read and overwritten.\nDo Not Edit! -->\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><P>\n");
        lines[lines.length - 1] = new StringBuffer().append("</DL><P>");
        int iconNumber = 0;
        this.imageIndexes = new short[size];
        Object[] entry = null;
        for (int i = 0; i < size; ++i) {
            try {
                lines[i + 1] = new StringBuffer("<DT><img src=\"");
                if (i < bookmarkCount && bookmarks != null) {
                    entry = (Object[]) bookmarks.elementAt(i);
                } else if (i >= bookmarkCount && i < bookmarkCount + speedDialCount && speedDials != null) {
                    entry = (Object[]) speedDials.elementAt(i - bookmarkCount);
                } else if (searchEngines != null) {
                    entry = (Object[]) searchEngines.elementAt(i - bookmarkCount - speedDialCount);
                    if (!Util.hasPrefix((String) entry[0], "search:")) {
                        entry[0] = Util.concat("search:", (String) entry[0]);
                    }
                } else {
                    entry = Util.newEntry(true);
                }
                if (BookmarkStore.isFolderPlaceholder(entry)) {
                    output.addElement(null);
                    this.imageIndexes[i] = 0;
                    lines[i + 1].setLength(0);
                    continue;
                }
                String href = !((String) entry[0]).startsWith("0/") && !((String) entry[0]).startsWith("1/") ? (String) entry[0] : ((String) entry[0]).substring(2);
                String title = (String) entry[1];
                byte[] icon = (byte[]) entry[2];
                icon = icon != null && icon.length > 0 ? icon : null;
                int entryType = ((Integer) entry[3]).intValue();
                String folder = "";
                if ((entryType == 12 || entryType == 10)) {
                    href = "op:bkmfolder";
                }
                if (i < bookmarkCount) {
                    folder = (String) entry[9];
                }
                output.addElement(icon);
                if (entryType == 12 || entryType == 10) {
                    this.imageIndexes[i] = 0;
                } else {
                    ++iconNumber;
                    if (imageMode == 1 && icon != null) {
                        lines[i + 1].append(iconNumber).append(".png");
                        this.imageIndexes[i] = (short) iconNumber;
                    } else if (imageMode == 2 && icon != null) {
                        lines[i + 1].append("data:image/png;base64,").append(new String(Util.encodeBase64(icon, icon.length)));
                        this.imageIndexes[i] = 0;
                    }
                }
                lines[i + 1].append("\" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"").append(href).append("\">").append(title).append("</A><PARAM NAME=\"fav\" VALUE=\"").append(entryType >= 8 ? entryType - 8 : entryType).append(':').append(folder).append("\">").append("<DATA NAME=\"dat4\" VALUE=\"").append(entry[4]).append("\">").append("<DATA NAME=\"dat5\" VALUE=\"").append(entry[5]).append("\">").append("<DATA NAME=\"dat6\" VALUE=\"").append(entry[6]).append("\">");
                lines[i + 1].append("<DATA NAME=\"dat7\" VALUE=\"");
                for (int j = 0; entry[7] != null && j < ((byte[]) entry[7]).length; ++j) {
                    lines[i + 1].append(Util.toHex(((byte[]) entry[7])[j]));
                }
                lines[i + 1].append("\">");
                lines[i + 1].append("<DATA NAME=\"dat8\" VALUE=\"");
                for (int j = 0; entry[8] != null && j < ((byte[]) entry[8]).length; ++j) {
                    lines[i + 1].append(Util.toHex(((byte[]) entry[8])[j]));
                }
                lines[i + 1].append("\">").append('\n');
            } catch (Throwable e) {
                return null;
            }
        }
        try {
            output.addElement(lines);
        } catch (Throwable throwable) {
        }
        return output;
    }

    private void exportBookmarks(Vector bookmarks, Vector speedDials, Vector searchEngines, String fileName) throws IOException {
        Util.collectGarbage();
        boolean written;
        showProgress(Util.concat(Util.getString(384), Util.getString(385)));
        if (bookmarks != null && bookmarks.size() > 0) {
            bookmarks = BookmarkStore.flattenTree(bookmarks, new Vector(), "/");
        }
        Vector output = this.buildBookmarkHtml(bookmarks, speedDials, searchEngines);
        if (output == null || output.isEmpty()) {
            Browser.instance.repaintNow();
            this.host.onFailure();
            return;
        }
        if (this.imageIndexes == null || this.imageIndexes.length == 0) {
            Browser.instance.repaintNow();
            this.host.onFailure();
            return;
        }
        int size = output.size();
        showProgress(Util.getString(386));
        StringBuffer path = new StringBuffer(0);
        // the last element holds the HTML lines, the ones before it the icons
        written = BookmarkSync.writeToFile(output.elementAt(size - 1), path.append(this.host.getDirectory()).append(fileName).toString(), 1);
        if (written) {
            if (this.imageMode == 1) {
                for (int i = 0; i < size - 1; ++i) {
                    short iconNumber;
                    // only entries with an icon file get one written
                    if ((iconNumber = this.imageIndexes[i]) == 0) continue;
                    path.setLength(0);
                    showProgress(path.append(Util.getString(387)).append('\n').append(Integer.toString(i + 1)).append('/').append(Integer.toString(size - 1)).toString());
                    path.setLength(0);
                    BookmarkSync.writeToFile(output.elementAt(i), path.append(this.host.getDirectory()).append(iconNumber).append(".png").toString(), 2);
                }
            }
            Browser.instance.unlockInput(false, Browser.instance.session);
            this.host.onSuccess();
            Browser.instance.showView(8200);
        } else {
            Browser.instance.lockInput(false, Browser.instance.session);
            this.host.onFailure();
        }
        Browser.instance.repaintNow();
        Util.bookmarkStore.busy = false;
    }

    // mode 1 writes the HTML lines, mode 2 writes raw icon bytes
    private static boolean writeToFile(Object data, String path, int mode) throws IOException {
        Connection connection = Util.fileSystems[Browser.instance.session.fileSystemIndex].open(Util.concat("file:///", path), Connector.READ_WRITE);
        byte[] bytes = null;
        char[] chars = null;
        StringBuffer message = new StringBuffer(0);
        StringBuffer progress = new StringBuffer(0);
        if (mode == 1) {
            StringBuffer[] lines = (StringBuffer[]) data;
            int length = lines.length;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < length; ++i) {
                message.setLength(0);
                progress.setLength(0);
                showProgress(message.append(Util.getString(386)).append('\n').append(i != 0 && i != length - 1 ? progress.append(Integer.toString(i)).append('/').append(length - 2).toString() : "").toString());
                chars = lines[i].toString().toCharArray();
                bytes = new byte[Util.encodeUtf8(chars, chars.length, null, true)];
                Util.encodeUtf8(chars, chars.length, bytes, false);
                try {
                    dos.write(bytes);
                } catch (IOException e) {
                    connection.close();
                    return false;
                }
            }
            // write the encoded bookmark file
            Util.fileSystems[Browser.instance.session.fileSystemIndex].write(connection, bos.toByteArray());
        } else {
            // if data is present
            if ((bytes = (byte[]) data) != null) {
                if (bytes.length > 0) {
                    Util.fileSystems[Browser.instance.session.fileSystemIndex].write(connection, bytes);
                }
            }
        }
        Browser.instance.repaintNow();
        return true;
    }

    // reads a file from disk, parses it and then imports the result.
    private void importBookmarks(String fileName) throws IOException {
        if (!fileName.toLowerCase().endsWith(".htm")) {
            return;
        }
        Util.bookmarkStore.setLoaded(true);
        Util.collectGarbage();
        showProgress(Util.concat(Util.getString(384), Util.getString(388)));
        Vector entries;
        char[] content = (char[]) BookmarkSync.readFile(Util.concat(host.getDirectory(), fileName), 1);
        if (content == null) {
            return;
        }
        showProgress(Util.getString(385));
        if ((entries = this.parseBookmarks(content)) == null) {
            host.onFailure();
            return;
        }
        if (entries != null && !entries.isEmpty()) {
            StringBuffer path;
            Util.bookmarkStore.setLoaded(true);
            Util.bookmarkStore.setChanged(true);
            path = new StringBuffer(0);
            int size = entries.size();
            // if adding into current folder
            if (Util.bookmarkStore.mergeImport) {
                for (int i = 0; i < size; ++i) {
                    Object[] curr = (Object[]) entries.elementAt(i);
                    if (curr.length == 10) {
                        boolean isFolder = Util.getEntryType(curr) == 12 || Util.getEntryType(curr) == 10;
                        if (!isFolder && BookmarkStore.findDuplicates(Util.bookmarkStore.entries, curr, -1).isEmpty()
                                || isFolder && !BookmarkStore.containsFolder(Util.bookmarkStore.entries, (String) curr[1], (String) curr[9])) {
                            if (Util.bookmarkStore.mergeImport) {
                                path.setLength(0);
                                // place the entry under the current folder, dropping its leading '/'
                                curr[9] = path.append(Util.bookmarkStore.getFolderPath(Browser.instance.session.currentFolder)).append(curr[9] != null && ((String) curr[9]).length() > 1 ? ((String) curr[9]).substring(1) : "").toString();
                            }
                            Util.bookmarkStore.add(curr);
                            ++importedCount;
                            continue;
                        }
                        ++skippedCount;
                        continue;
                    }
                    ++skippedCount;
                }
            } else {
                if (Util.useBookmarks) {
                    Util.bookmarkStore.entries.removeAllElements();
                    Util.bookmarkStore.setLoaded(true);
                }
                if (Util.useSpeedDials) {
                    Util.speedDials.removeAllElements();
                }
                if (Util.useSearchEngines) {
                    Util.searchEngines.removeAllElements();
                }
                Util.fillSpeedDials();
                int slot = -1;
                for (int i = 0; i < size; ++i) {
                    Object[] curr = (Object[]) entries.elementAt(i);
                    if (curr.length == 10) {
                        if (Util.useBookmarks) {
                            Util.bookmarkStore.add(curr);
                            ++importedCount;
                        }
                        continue;
                    }
                    if (((String) curr[0]).startsWith("search:")) {
                        if (Util.useSearchEngines) {
                            Util.searchEngines.addElement(curr);
                            ++importedCount;
                        }
                        continue;
                    }
                    if (Util.useSpeedDials) {
                        Util.speedDials.setElementAt(curr, ++slot);
                        ++importedCount;
                    }
                }
                Util.bookmarkStore.openFolder("/", true, -1);
            }
            BookmarkStore.sort(Util.bookmarkStore.entries);
            Util.saveList(Util.bookmarkStore.entries, true);
            Util.saveList(Util.speedDials, true);
            Util.saveList(Util.searchEngines, true);
            if (Dialogs.activeScreen != Dialogs.homeScreen) {
                Browser.instance.session.showStatus(Util.getLabel(49), null, null);
            }
            Browser.instance.session.refresh(-1, 0);
            Util.storeRecord(Util.toRecord(Util.bookmarkStore.entries));
            Util.storeRecord(Util.toRecord(Util.speedDials));
        }
        Util.bookmarkStore.busy = false;
        Browser.instance.repaintNow();
    }

    // Reads a file; mode 1 returns its content as char[], any other mode as byte[].
    private static Object readFile(String path, int mode) throws IOException {
        if (path == null || path.length() < 4) {
            return null;
        }
        Connection conn = Util.fileSystems[Browser.instance.session.fileSystemIndex].open(Util.concat("file:///", path), Connector.READ);
        if (!Util.fileSystems[Browser.instance.session.fileSystemIndex].exists(conn)) {
            conn.close();
            return null;
        }
        int size = (int) Util.fileSystems[Browser.instance.session.fileSystemIndex].fileSize(conn);
        byte[] data = Util.fileSystems[Browser.instance.session.fileSystemIndex].readAll(conn);
        if (mode == 1) {
            char[] result = new char[size];
            Util.decodeUtf8(data, 0, data.length, result);
            return result;
        }
        return data;
    }

    private static void showProgress(String text) {
        Browser.instance.lockInput(false, Browser.instance.session);
        lock = new Object();
        Browser.instance.progressText = text;
        Browser.instance.progressTitle = Util.concat(Util.getString(389), "...");
        Util.startThread(new ProgressTask(99));
        try {
            synchronized (lock) {
                lock.wait(200L);
            }
        } catch (Exception exception) {
        }
        lock = null;
        Browser.instance.progressText = null;
        Browser.instance.progressTitle = null;
    }

    public static void wakeWaiter() {
        try {
            synchronized (lock) {
                lock.notify();
            }
        } catch (Exception exception) {
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public final void run() {
        boolean error = false;
        try {
            // export bookmark task
            if (pendingTask == 27) {
                Vector bookmarks;
                if (Util.useBookmarks) {
                    if (Util.bookmarkStore.selectionMode) {
                        Vector selected = new Vector(Util.bookmarkStore.entries.size());
                        for (int i = 0; i < Util.bookmarkStore.selection.size(); i++) {
                            Object[] entry = (Object[]) Util.bookmarkStore.getById((Integer) Util.bookmarkStore.selection.elementAt(i));
                            if (entry != null) {
                                if (!selected.contains(entry)) {
                                    selected.addElement(entry);
                                }
                                // a selected folder also exports everything inside it
                                if (Util.getEntryType(entry) == 12) {
                                    String prefix = Util.bookmarkStore.getFolderPath(entry);
                                    for (int j = 0; j < Util.bookmarkStore.entries.size(); j++) {
                                        Object[] child = (Object[]) Util.bookmarkStore.getAt(j);
                                        if (((String) child[9]).startsWith(prefix) && !selected.contains(child)) {
                                            selected.addElement(child);
                                        }
                                    }
                                }
                            }
                        }
                        bookmarks = selected;
                    } else {
                        bookmarks = Util.bookmarkStore.entries;
                    }
                } else {
                    bookmarks = null;
                }
                exportBookmarks(bookmarks, Util.useSpeedDials ? Util.speedDials : null, Util.useSearchEngines ? Util.searchEngines : null, this.host.exportFileName);
                Util.bookmarkStore.setChanged(true);
            } else if (pendingTask == 28) {
                importedCount = 0;
                skippedCount = 0;
                importBookmarks(this.host.importFileName);
            }
        } catch (SecurityException securityException) {
            error = true;
            Dialogs.showError(Util.getString(150));
        } catch (Exception exception) {
            error = true;
            this.host.onFailure();
        } catch (OutOfMemoryError outOfMemoryError) {
            Util.collectGarbage();
            // do retries
            if (++this.retryCount < 3 && (this.pendingTask == 27 || this.pendingTask == 28 && !Util.bookmarkStore.mergeImport)) {
                this.run();
            } else {
                error = true;
                Dialogs.showError(Util.getString(53));
            }
        }
        Browser.instance.unlockInput(true, Browser.instance.session);
        Util.bookmarkStore.mergeImport = false;
        this.worker = null;
        if (!error && this.pendingTask == 28) {
            Dialogs.showAlert(1500, Util.getString(7), Util.join(Util.getString(932), String.valueOf(importedCount), "\n", Util.getString(933), String.valueOf(skippedCount)));
        }
        this.pendingTask = 0;
        Util.show(Browser.instance);
    }

    public final void startTask(int taskId) {
        if (this.worker == null) {
            this.pendingTask = taskId;
            this.worker = Util.startThread(this);
        }
    }

    public static boolean hasPendingRequest() {
        if (Util.activeTransfer != null && Util.activeTransfer.state != 0) {
            return true;
        }
        return false;
    }
}
