/*
 * Holds the title and message of one tip as two immutable strings.
 */
package meteor.test.and.grade.internet.connection.speed.dialogs;

/**
 * The mascot tip that belongs to a view: set as the view's tag, read by MonsterDialog.showFrom.
 */
public class DialogTagData {
    private final String title;
    private final String message;

    public DialogTagData(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
