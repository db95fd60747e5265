package meteor.test.and.grade.internet.connection.speed.dialogs;

import android.view.View;
import android.widget.CheckBox;

import meteor.test.and.grade.internet.connection.speed.R;

/**
 * Builds the extra content of a MonsterDialog: a "don't show again" check box
 * (R.id.cbDontShowAgain) whose state the dialog's buttons read. It uses the context of the screen
 * DialogManager is attached to.
 */
public class DialogViewFactory {

    /**
     * Returns a new check box on each call, using the context of the screen the manager is on. It
     * must therefore be called after DialogManager.attach.
     */
    public View createView() {
        CheckBox dontShowAgain = new CheckBox(DialogManager.getInstance().getContext());
        dontShowAgain.setId(R.id.cbDontShowAgain);
        dontShowAgain.setText(R.string.dont_show_again);
        return dontShowAgain;
    }
}
