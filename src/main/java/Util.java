/*
 * Holds the state that all parts share: the MIDlet, the bookmark store, the speed dial and search
 * engine lists, and which lists a file task includes. It also holds the helpers they use: a lazily
 * read string table, string and number helpers, and hex, Base64 and UTF-8 coding. A list reaches
 * the RMS store "lists" through toRecord, which tags it with its record id, and then storeRecord,
 * which writes it at that id. loadList reads it back using the same field tags. show is the one
 * path to the display and keeps Dialogs.activeScreen up to date.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Shared state of the browser and the helpers its parts use.
public final class Util {
    /**
     * A character's index in this alphabet is its 6-bit Base64 value.
     */
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String HEX = "0123456789abcdef";
    private static Hashtable strings;
    /**
     * The last non-alert screen shown; an alert returns to it.
     */
    private static Displayable shown;

    public static BookmarksMIDlet midlet;
    public static BookmarkStore bookmarkStore;
    public static Vector speedDials;
    public static Vector searchEngines;
    public static boolean useBookmarks = true;
    public static boolean useSpeedDials = true;
    public static boolean useSearchEngines = true;
    public static FileAccess[] fileSystems = {new FileAccess()};
    public static Transfer activeTransfer = new Transfer();

    // Text of the string table (strings.txt, lines "id=text").
    public static String getString(int id) {
        // The table is read only once. If reading fails with an IOException, the table stays empty
        // and every later call returns the id as text.
        if (strings == null) {
            strings = new Hashtable();
            try {
                byte[] data = readStream(Util.class.getResourceAsStream("/strings.txt"));
                char[] text = new char[data.length];
                // UTF-8 never yields more chars than bytes, so a char array the size of the data
                // is enough.
                String table = new String(text, 0, decodeUtf8(data, 0, data.length, text));
                // Each line runs to the next newline or the end. The '=' must fall inside the line
                // after at least one character, e.g. "1001=Up" stores "Up" under 1001. A line
                // without '=' finds a later line's '=' at or past its end and is skipped.
                for (int start = 0, end; start < table.length(); start = end + 1) {
                    end = table.indexOf('\n', start);
                    end = end < 0 ? table.length() : end;
                    int split = table.indexOf('=', start);
                    if (split > start && split < end) {
                        strings.put(new Integer(Integer.parseInt(table.substring(start, split))), table.substring(split + 1, end));
                    }
                }
            } catch (IOException e) {
                // without the table every text reads as its id
            }
        }
        String text = (String) strings.get(new Integer(id));
        return text != null ? text : Integer.toString(id);
    }

    public static String getLabel(int id) {
        return getString(id);
    }

    public static String concat(String a, String b) {
        return a.concat(b);
    }

    public static String join(String a, String b, String c, String d, String e) {
        return new StringBuffer(a).append(b).append(c).append(d).append(e).toString();
    }

    public static boolean hasPrefix(String text, String prefix) {
        return text != null && text.startsWith(prefix);
    }

    public static char toUpperCase(char c) {
        // ASCII letters only: 'a' (97) becomes 'A' (65), and any other char is returned unchanged.
        return c >= 'a' && c <= 'z' ? (char) (c - 32) : c;
    }

    // The number the leading digits of the text make.
    public static int parseNumber(String text) {
        int value = 0;
        // Stops at the first non-digit and takes no sign: "42px" gives 42, while "" and "-3" give
        // 0.
        for (int i = 0; i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9'; i++) {
            value = value * 10 + text.charAt(i) - '0';
        }
        return value;
    }

    public static String toHex(byte b) {
        // The mask drops the sign bits that >> brings in for negative bytes, so (byte) -1 gives
        // "ff".
        return new String(new char[] {HEX.charAt(b >> 4 & 15), HEX.charAt(b & 15)});
    }

    public static byte[] hexToBytes(String hex) {
        // Two characters make one byte, e.g. "0aff" gives {10, -1}, and a trailing odd character
        // is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static char[] encodeBase64(byte[] data, int length) {
        // Four chars for each 3 input bytes, rounded up, e.g. 4 bytes give 8 chars.
        char[] out = new char[(length + 2) / 3 * 4];
        for (int i = 0, j = 0; i < length; i += 3, j += 4) {
            int bits = (data[i] & 0xFF) << 16 | (i + 1 < length ? (data[i + 1] & 0xFF) << 8 : 0) | (i + 2 < length ? data[i + 2] & 0xFF : 0);
            for (int k = 0; k < 4; k++) {
                // Chars 0 and 1 of a group always come from data, but char 2 needs byte i+1 and
                // char 3 needs byte i+2. With 4 bytes, the second group has one byte and ends in
                // "==".
                out[j + k] = i + k - 1 < length ? BASE64.charAt(bits >> 18 - 6 * k & 63) : '=';
            }
        }
        return out;
    }

    public static byte[] decodeBase64(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            // Bytes outside the alphabet, including '=' and line breaks, are skipped. Four chars
            // give 24 bits and so 3 bytes, whereas two chars give 12 bits, one byte and 4 dropped
            // bits.
            int value = BASE64.indexOf(data[i]);
            if (value < 0) continue; // padding
            bits = bits << 6 | value;
            if ((count += 6) >= 8) {
                out.write(bits >> (count -= 8));
                // Keeps only the bits not yet written, so bits never holds more than 13 bits.
                bits &= (1 << count) - 1;
            }
        }
        return out.toByteArray();
    }

    // Encodes the chars as UTF-8 into out and returns the byte count; countOnly only counts.
    public static int encodeUtf8(char[] chars, int length, byte[] out, boolean countOnly) {
        // Can be called once with countOnly to size out, and then again to fill it. 'é' (0xE9)
        // becomes C3 A9, e.g. 0xC0 | 0xE9 >> 6 = C3.
        int n = 0;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (c < 0x80) {
                if (!countOnly) out[n] = (byte) c;
                n += 1;
            } else if (c < 0x800) {
                if (!countOnly) {
                    out[n] = (byte) (0xC0 | c >> 6);
                    out[n + 1] = (byte) (0x80 | c & 0x3F);
                }
                n += 2;
            } else {
                if (!countOnly) {
                    out[n] = (byte) (0xE0 | c >> 12);
                    out[n + 1] = (byte) (0x80 | c >> 6 & 0x3F);
                    out[n + 2] = (byte) (0x80 | c & 0x3F);
                }
                n += 3;
            }
        }
        return n;
    }

    // Decodes UTF-8 bytes into out and returns the char count.
    public static int decodeUtf8(byte[] data, int offset, int length, char[] out) {
        int n = 0;
        for (int i = offset; i < offset + length; ) {
            int c = data[i++] & 0xFF;
            // A lead byte from 0xE0 starts three bytes and one from 0xC0 starts two, and any lower
            // byte is a char by itself. E.g. C3 A9 gives (3 << 6) | 0x29 = 0xE9.
            if (c >= 0xE0) {
                c = (c & 0x0F) << 12 | (data[i++] & 0x3F) << 6 | data[i++] & 0x3F;
            } else if (c >= 0xC0) {
                c = (c & 0x1F) << 6 | data[i++] & 0x3F;
            }
            out[n++] = (char) c;
        }
        return n;
    }

    // An empty speed dial or search engine entry; a placeholder carries the folder label as url.
    public static Object[] newEntry(boolean placeholder) {
        // Nine fields with no folder path at index 9, matching the speed dial and search engine
        // lists. Bookmarks carry a tenth field.
        return new Object[] {placeholder ? getLabel(903) : "", "", null, new Integer(0), new Integer(0), new Integer(97), new Integer(0), new byte[16], new byte[16]};
    }

    public static int getEntryType(Object[] entry) {
        return ((Integer) entry[3]).intValue();
    }

    public static void fillSpeedDials() {
        // Pads the list to at least 9 entries and keeps any beyond that.
        while (speedDials.size() < 9) {
            speedDials.addElement(newEntry(false));
        }
    }

    // Writes the list to the RMS; without force only when the bookmarks changed.
    public static void saveList(Vector list, boolean force) throws IOException {
        // Without force, the speed dials and search engines too are written only when the bookmark
        // store's changed flag is set. The flag is not cleared here.
        if (force || bookmarkStore.changed) {
            storeRecord(toRecord(list));
        }
    }

    // Serializes a list; the first byte is its record id (1 bookmarks, 2 speed dials, 3 search engines).
    public static byte[] toRecord(Vector list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Chosen by identity, so a list other than these two shared Vectors is stored as the
        // bookmarks.
        out.writeByte(list == speedDials ? 2 : list == searchEngines ? 3 : 1);
        for (int i = 0; i < list.size(); i++) {
            Object[] entry = (Object[]) list.elementAt(i);
            // Each entry is its field count followed by a tag and a value per field. A null or
            // other type is tag 0 with no value.
            out.writeByte(entry.length);
            for (int j = 0; j < entry.length; j++) {
                if (entry[j] instanceof String) {
                    out.writeByte(1);
                    out.writeUTF((String) entry[j]);
                } else if (entry[j] instanceof Integer) {
                    out.writeByte(2);
                    out.writeInt(((Integer) entry[j]).intValue());
                } else if (entry[j] instanceof byte[]) {
                    out.writeByte(3);
                    out.writeInt(((byte[]) entry[j]).length);
                    out.write((byte[]) entry[j]);
                } else {
                    out.writeByte(0);
                }
            }
        }
        return bytes.toByteArray();
    }

    public static void storeRecord(byte[] record) throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore("lists", true);
            // RMS record ids start at 1 and setRecord needs an existing id. Saving list 3 into an
            // empty store therefore adds records 1 to 3 first.
            while (store.getNumRecords() < record[0]) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(record[0], record, 0, record.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    // Reads back the list that toRecord wrote under the id; empty when none was stored.
    public static Vector loadList(int id) {
        Vector list = new Vector();
        try {
            RecordStore store = RecordStore.openRecordStore("lists", true);
            // A record that was never stored reads as the lone id byte, which gives an empty list.
            byte[] record = store.getNumRecords() >= id ? store.getRecord(id) : new byte[1];
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            in.readByte();
            while (in.available() > 0) {
                // Tag 0 leaves the field null, matching what toRecord wrote for it.
                Object[] entry = new Object[in.readByte()];
                for (int j = 0; j < entry.length; j++) {
                    switch (in.readByte()) {
                        case 1:
                            entry[j] = in.readUTF();
                            break;
                        case 2:
                            entry[j] = new Integer(in.readInt());
                            break;
                        case 3:
                            entry[j] = new byte[in.readInt()];
                            in.readFully((byte[]) entry[j]);
                    }
                }
                list.addElement(entry);
            }
        } catch (Exception e) {
            // a store that can't be read starts empty
        }
        return list;
    }

    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads until read returns no bytes, then closes the stream it was given.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static Thread startThread(Runnable task) {
        Thread thread = new Thread(task);
        thread.start();
        return thread;
    }

    // Shows the screen; an alert is shown over the last other screen, which comes back after it.
    public static void show(Displayable screen) {
        Display display = Display.getDisplay(midlet);
        if (screen instanceof Alert) {
            // An alert goes over the last non-alert screen and returns to it, and it does not
            // replace that screen in shown.
            display.setCurrent((Alert) screen, shown);
        } else if (screen != shown) {
            display.setCurrent(screen);
            shown = screen;
        }
        // Set for every screen, alerts included, which the tests poll to see what is up.
        Dialogs.activeScreen = screen;
    }
}
