/*
 * Collects a directory, a file name, the lists to include and a mode. On ok it writes these into
 * Util's shared flags, its own name fields and BookmarkSync, then starts the task. One form serves
 * both directions: the export flag picks the title, the mode group and the task number.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// The screen that starts an export (task 27) or an import (task 28) of the bookmark file.
public final class FileDialog extends Form implements CommandListener {
    public String exportFileName;
    public String importFileName;
    final boolean export;
    final BookmarkSync sync = new BookmarkSync(this);
    final TextField directory = new TextField(Util.getString(1008), "c/", 256, TextField.ANY);
    final TextField name = new TextField(Util.getString(1009), "bookmarks.htm", 128, TextField.ANY);
    final ChoiceGroup lists = new ChoiceGroup(Util.getString(1010), Choice.MULTIPLE, strings(1011, 3), null);
    final ChoiceGroup mode;
    final Command ok = new Command(Util.getString(1006), Command.OK, 1);
    final Command cancel = new Command(Util.getString(1007), Command.BACK, 2);

    public FileDialog(boolean export) {
        super(Util.getString(export ? 1003 : 1004));
        this.export = export;
        // export: icon mode 0 none, 1 PNG files, 2 inline; import: replace or merge into the open folder
        mode = export ? new ChoiceGroup(Util.getString(1014), Choice.EXCLUSIVE, strings(1015, 3), null)
                : new ChoiceGroup(Util.getString(1018), Choice.EXCLUSIVE, strings(1019, 2), null);
        // Pre-ticks the lists from Util's flags, which ok writes back, so each new dialog starts
        // with the last choices made.
        lists.setSelectedFlags(new boolean[] {Util.useBookmarks, Util.useSpeedDials, Util.useSearchEngines});
        append(directory);
        append(name);
        append(lists);
        append(mode);
        addCommand(ok);
        addCommand(cancel);
        setCommandListener(this);
    }

    private static String[] strings(int first, int count) {
        // Reads count consecutive string ids, e.g. strings(1015, 3) takes 1015, 1016 and 1017.
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) {
            texts[i] = Util.getString(first + i);
        }
        return texts;
    }

    // The directory below file:///, ending in "/".
    public String getDirectory() {
        String path = directory.getString();
        // E.g. "c" gives "c/", and "c/" stays as it is.
        return path.endsWith("/") ? path : Util.concat(path, "/");
    }

    public void onSuccess() {
        Dialogs.showAlert(2000, getTitle(), Util.getString(1021));
    }

    public void onFailure() {
        Dialogs.showError(Util.getString(1022));
    }

    public void commandAction(Command command, Displayable displayable) {
        // Both ok and cancel return to the browser first, so any alert the task shows appears over
        // the browser.
        Util.show(Browser.instance);
        if (command == ok) {
            // The three flags follow the order of the three choices in lists.
            Util.useBookmarks = lists.isSelected(0);
            Util.useSpeedDials = lists.isSelected(1);
            Util.useSearchEngines = lists.isSelected(2);
            if (export) {
                exportFileName = name.getString();
                sync.imageMode = mode.getSelectedIndex();
            } else {
                importFileName = name.getString();
                // Only the second choice sets merging, and the first leaves the import replacing.
                Util.bookmarkStore.mergeImport = mode.getSelectedIndex() == 1;
            }
            sync.startTask(export ? 27 : 28);
        }
    }
}
