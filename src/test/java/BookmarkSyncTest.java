/*
 * Boots the MIDlet once in a headless MicroEmulator phone backed by a temporary home directory,
 * then resets its lists to a fixed fixture before each test. It drives the Browser and FileDialog
 * through their own commands and keys, as a user would. Export and import round trips are checked
 * against the files under the emulated "c" root, the alert texts, the RMS after a restart and the
 * lists in memory. Tests share one running MIDlet, so each relies on fill and on leaving the
 * transfer state idle.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs the program in MicroEmulator's headless phone, as the README's start does, and drives it as a user.
public class BookmarkSyncTest {
    /**
     * Three distinct icons with the same first four bytes but different lengths and contents, so
     * their exported files can be told apart.
     */
    static final byte[] ICON1 = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    static final byte[] ICON2 = {(byte) 0x89, 'P', 'N', 'G', (byte) 200, 0, 7, 8};
    static final byte[] ICON3 = {(byte) 0x89, 'P', 'N', 'G', 9};
    static File dir;
    Browser browser;

    @BeforeClass
    public static void startPhone() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        // Pointing user.home at a fresh directory gives the emulator's file system an empty root,
        // and dir is its "c" folder, FileDialog's default directory.
        System.setProperty("user.home", home.getPath());
        dir = new File(home, ".microemulator/filesystem/c");
        org.microemu.app.Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "BookmarksMIDlet"});
        // Waits up to 100 × 50 ms for startApp to show its first screen.
        for (int i = 0; i < 100 && Dialogs.activeScreen == null; i++) Thread.sleep(50);
    }

    static Object[] entry(String url, String title, byte[] icon, int type, String folder) {
        byte[] dat7 = new byte[16];
        byte[] dat8 = new byte[16];
        for (int i = 0; i < 16; i++) {
            // dat7 is 0x00, 0x11 … 0xff (i × 17), which export writes as
            // "00112233445566778899aabbccddeeff".
            dat7[i] = (byte) (i * 17);
            dat8[i] = (byte) (255 - i);
        }
        return new Object[] {url, title, icon, new Integer(type), new Integer(3), new Integer(97), new Integer(5), dat7, dat8, folder};
    }

    static Vector fixture() {
        String folder = Util.getLabel(903);
        // Six bookmarks: Alpha and the folders Work and Workshop at the root, Wiki in /Work/, and
        // Mail and Tools in /Workshop/, so the root lists three entries.
        return new Vector(Arrays.asList(entry("http://alpha/", "Alpha", ICON1, 8, "/"), entry(folder, "Work", null, 12, "/"),
                entry(folder, "Workshop", null, 12, "/"), entry("http://wiki/", "Wiki é€", ICON2, 8, "/Work/"),
                entry("http://mail/", "Mail", null, 8, "/Workshop/"), entry("http://tools/", "Tools", null, 8, "/Workshop/")));
    }

    @Before
    public void fill() {
        browser = Browser.instance;
        BookmarkStore store = Util.bookmarkStore;
        store.entries = fixture();
        // Sorting puts the root in the order Work, Workshop, Alpha (keys "0work" < "0workshop" <
        // "1alpha"), and the key tests rely on it.
        BookmarkStore.sort(store.entries);
        store.selectionMode = false;
        Util.useBookmarks = Util.useSpeedDials = Util.useSearchEngines = true;
        Util.speedDials = new Vector();
        // copyOf to 9 drops the folder field, giving the shape newEntry makes, and fillSpeedDials
        // then adds eight empty dials.
        Util.speedDials.addElement(Arrays.copyOf(entry("http://dial/", "Dial", ICON3, 8, null), 9));
        Util.fillSpeedDials();
        Util.searchEngines = new Vector();
        Util.searchEngines.addElement(Arrays.copyOf(entry("search:http://find/?q=", "Find", null, 8, null), 9));
        store.openFolder("/", true, 0);
    }

    // Opens FileDialog from the Browser's command, fills it in and waits for the task.
    void task(boolean export, String name, int mode, boolean... lists) throws Exception {
        // an earlier alert's timer would end the next alert early
        while (Display.getDisplay(Util.midlet).getCurrent() instanceof Alert && ((Alert) Display.getDisplay(Util.midlet).getCurrent()).getTimeout() > 0) Thread.sleep(100);
        // Goes through the Browser's command, so Util.show leaves the new FileDialog in
        // Dialogs.activeScreen.
        browser.commandAction(export ? browser.export : browser.load, browser);
        FileDialog dialog = (FileDialog) Dialogs.activeScreen;
        dialog.name.setString(name);
        dialog.mode.setSelectedIndex(mode, true);
        if (lists.length > 0) dialog.lists.setSelectedFlags(lists);
        dialog.commandAction(dialog.ok, dialog);
        // Reads BookmarkSync's private pendingTask by reflection, waiting up to 2000 × 10 ms until
        // it is 0 and the browser is the active screen.
        Field task = BookmarkSync.class.getDeclaredField("pendingTask");
        task.setAccessible(true);
        for (int i = 0; i < 2000 && (task.getInt(dialog.sync) != 0 || Dialogs.activeScreen != Browser.instance); i++) Thread.sleep(10);
    }

    static String alertText() throws Exception {
        // Polls for up to 100 × 20 ms until the display shows an alert.
        for (int i = 0; i < 100; i++, Thread.sleep(20)) {
            Displayable current = Display.getDisplay(Util.midlet).getCurrent();
            if (current instanceof Alert) return ((Alert) current).getString();
        }
        return null;
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    void key(int action) {
        // Maps the game action to a key code of the running phone, which keyPressed maps back.
        browser.keyPressed(browser.getKeyCode(action));
    }

    static Object[] find(Vector entries, String title) {
        for (int i = 0; i < entries.size(); i++) {
            if (title.equals(((Object[]) entries.elementAt(i))[1])) return (Object[]) entries.elementAt(i);
        }
        return null;
    }

    @Test
    public void startListsTheRootFolderFromTheRms() throws Exception {
        // The fixture is stored as record 1, the bookmarks, because it is neither shared list. The
        // restart's new store loads it when it opens the root.
        Util.storeRecord(Util.toRecord(fixture()));
        Util.midlet.startApp();
        assertSame(Browser.instance, Dialogs.activeScreen);
        assertNull(Browser.instance.session.currentFolder);
        assertEquals(3, Browser.instance.session.listing.size());
        // Nine speed dials after the restart because startApp pads what it reads from the RMS.
        assertEquals(9, Util.speedDials.size());
    }

    @Test
    public void exportWritesEveryListInEachIconMode() throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            // Deleting 1.png first makes its presence prove that this mode wrote it.
            new File(dir, "1.png").delete();
            task(true, "all.htm", mode);
            assertEquals(Util.getString(1021), alertText());
            String html = read("all.htm");
            // split counts each "<DT>" once, since text follows the last one: 6 bookmarks + 9
            // speed dials + 1 search engine = 16.
            assertEquals(6 + 9 + 1, html.split("<DT>").length - 1);
            assertEquals(2, html.split("op:bkmfolder").length - 1);
            assertTrue(html.contains("<A HREF=\"http://wiki/\">Wiki é€</A><PARAM NAME=\"fav\" VALUE=\"0:/Work/\"><DATA NAME=\"dat4\" VALUE=\"3\">"));
            assertTrue(html.contains("VALUE=\"00112233445566778899aabbccddeeff\""));
            assertTrue(html.contains("HREF=\"search:http://find/?q=\""));
            assertEquals(mode == 2, html.contains("data:image/png;base64,iVBORwECAw==\""));
            Set icons = new HashSet();
            // A set of icon contents, so neither the order nor the file numbering matters, and
            // only mode 1 refers to PNG files.
            for (Matcher m = Pattern.compile("src=\"(\\d+\\.png)\"").matcher(html); m.find(); ) {
                icons.add(Arrays.toString(Files.readAllBytes(new File(dir, m.group(1)).toPath())));
            }
            assertEquals(mode == 1 ? new HashSet(Arrays.asList(Arrays.toString(ICON1), Arrays.toString(ICON2), Arrays.toString(ICON3))) : new HashSet(), icons);
            assertEquals(mode == 1, new File(dir, "1.png").exists());
        }
    }

    @Test
    public void exportOfTheSelectionBringsWhatAMarkedFolderHolds() throws Exception {
        // Turns selection mode on with the cursor on Work. FIRE then marks and RIGHT opens, and in
        // Workshop the cursor rests on Mail, the first sorted entry.
        browser.commandAction(browser.select, browser);
        key(Canvas.FIRE); // marks Work
        key(Canvas.DOWN);
        key(Canvas.RIGHT); // opens Workshop
        key(Canvas.FIRE); // marks Mail
        // Bookmarks only, giving Work, the Wiki it holds and Mail. Work's mark survives opening
        // Workshop because openFolder is not told to clear the selection.
        task(true, "marked.htm", 0, true, false, false);
        String html = read("marked.htm");
        assertEquals(3, html.split("<DT>").length - 1);
        assertTrue(html.indexOf(">Work</A>") < html.indexOf(">Wiki é€</A>"));
        assertTrue(html.contains(">Mail</A>"));
    }

    @Test
    public void exportOfNoListWritesNothing() throws Exception {
        // With all three lists unticked no file appears and the failure alert follows.
        task(true, "none.htm", 0, false, false, false);
        assertFalse(new File(dir, "none.htm").exists());
        assertEquals(Util.getString(1022), alertText());
    }

    @Test
    public void importReplacesEveryListAndKeepsThemAfterARestart() throws Exception {
        for (int mode = 0; mode < 3; mode++) {
            task(true, "back.htm", mode);
            // Removes Work, the first sorted entry, and every search engine, so replacing them
            // must bring them back.
            Util.bookmarkStore.entries.removeElementAt(0);
            Util.searchEngines.removeAllElements();
            task(false, "back.htm", 0);
            assertEquals(Util.join(Util.getString(932), "8", "\n", Util.getString(933), "0"), alertText());
            // A restart reloads everything from the RMS, which proves that the import saved its
            // lists.
            Util.midlet.startApp();
            Vector expected = fixture();
            assertEquals(6, Util.bookmarkStore.entries.size());
            for (int i = 0; i < 6; i++) {
                Object[] entry = (Object[]) expected.elementAt(i);
                // Mode 0 writes no icons, so the re-imported bookmarks and speed dial have none.
                entry[2] = mode == 0 ? null : entry[2];
                assertArrayEquals(entry, find(Util.bookmarkStore.entries, (String) entry[1]));
            }
            assertArrayEquals(Arrays.copyOf(entry("http://dial/", "Dial", mode == 0 ? null : ICON3, 8, null), 9), (Object[]) Util.speedDials.elementAt(0));
            assertArrayEquals(Arrays.copyOf(entry("search:http://find/?q=", "Find", null, 8, null), 9), (Object[]) Util.searchEngines.elementAt(0));
            assertEquals(3, Browser.instance.session.listing.size());
            // Resets the lists before the next mode's round trip.
            fill();
        }
    }

    @Test
    public void importMergesNewEntriesIntoTheOpenFolder() throws Exception {
        task(true, "merge.htm", 0);
        Vector entries = Util.bookmarkStore.entries;
        // After the import merges into /Work/, Workshop comes back beneath it and Tools beneath
        // Workshop, giving 6 entries again.
        entries.removeElement(find(entries, "Workshop"));
        entries.removeElement(find(entries, "Tools"));
        Util.bookmarkStore.openFolder("/Work/", false, 0);
        task(false, "merge.htm", 1);
        assertEquals(Util.join(Util.getString(932), "2", "\n", Util.getString(933), "6"), alertText());
        assertEquals("/Work/", find(entries, "Workshop")[9]);
        assertEquals("/Work/Workshop/", find(entries, "Tools")[9]);
        assertEquals(6, entries.size());
    }

    @Test
    public void importReadsHandWrittenFilesAndRefusesIconsOutsideTheDirectory() throws Exception {
        // up.png lies outside the "c" directory and in.png inside it. X has no fav parameter, so
        // the import files it at the root.
        Files.write(new File(dir, "../up.png").toPath(), ICON1);
        Files.write(new File(dir, "in.png").toPath(), ICON2);
        Files.write(new File(dir, "hand.htm").toPath(), ("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n<DT><A HREF=\"http://x/\" ADD_DATE=\"1\">X</A>\n"
                + "<DT><img src=\"../up.png\" /><A HREF=\"http://y/\">Y</A><PARAM NAME=\"fav\" VALUE=\"0:/\">\n"
                + "<DT><img src=\"in.png\" /><A HREF=\"http://z/\">Z</A><PARAM NAME=\"fav\" VALUE=\"0:/\">\n</DL><p>\n").getBytes("UTF-8"));
        // Bookmarks only, in replace mode, so the three hand-written entries replace the six from
        // the fixture.
        task(false, "hand.htm", 0, true, false, false);
        Vector entries = Util.bookmarkStore.entries;
        assertEquals(3, entries.size());
        assertEquals("/", find(entries, "X")[9]);
        assertNull(find(entries, "Y")[2]);
        assertArrayEquals(ICON2, (byte[]) find(entries, "Z")[2]);
    }

    @Test
    public void importOfAnotherNameOrAMissingOrBrokenFileImportsNothing() throws Exception {
        task(true, "list.txt", 0);
        // Removing an entry makes any import that happened visible in the count, which must stay
        // at 5.
        Util.bookmarkStore.entries.removeElementAt(0);
        String none = Util.join(Util.getString(932), "0", "\n", Util.getString(933), "0");
        task(false, "list.txt", 0);
        assertEquals(none, alertText());
        task(false, "missing.htm", 0);
        assertEquals(none, alertText());
        // A file that stops inside an entry is reported as a failure, not as an empty import.
        Files.write(new File(dir, "cut.htm").toPath(), "<DT><A HREF=\"http://x/\">X".getBytes("UTF-8"));
        task(false, "cut.htm", 0);
        assertEquals(Util.getString(1022), alertText());
        assertEquals(5, Util.bookmarkStore.entries.size());
    }

    @Test
    public void pendingRequestFollowsTheTransferState() {
        assertFalse(BookmarkSync.hasPendingRequest());
        Util.activeTransfer.state = 1;
        assertTrue(BookmarkSync.hasPendingRequest());
        // Resets to the idle state so that later tests see no pending request.
        Util.activeTransfer.state = 0;
    }
}
