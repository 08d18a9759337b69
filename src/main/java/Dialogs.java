/*
 * Shows messages as alerts through Util.show, which also records them in activeScreen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

// Messages to the user.
public final class Dialogs {
    public static Displayable activeScreen;
    public static Displayable homeScreen;

    public static void showError(String text) {
        // FOREVER keeps the error up until the user dismisses it.
        showAlert(Alert.FOREVER, null, text);
    }

    public static void showAlert(int ms, String title, String text) {
        Alert alert = new Alert(title, text, null, null);
        alert.setTimeout(ms);
        Util.show(alert);
    }
}
