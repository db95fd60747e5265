/*
 * Holds the title, message, optional content view, button texts and listeners, and an optional
 * show animation for one dialog. Every content setter ends in show, which clears closed and passes
 * the dialog to DialogManager. DialogManager later calls createView to build the bubble and close
 * when the dialog is dismissed. The closed flag tells getInstance whether the shared dialog can
 * still be reused.
 */
package meteor.test.and.grade.internet.connection.speed.dialogs;

import android.animation.Animator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callback.Dismissable;

/**
 * The mascot's speech bubble: a title, a message, optional extra content and up to two buttons,
 * whose listeners are the caller's own (they dismiss the dialog themselves). setContent,
 * setTitleAndMessage and showFrom hand the dialog to DialogManager, which shows it or queues it
 * behind the one already open.
 */
public class MonsterDialog implements Dismissable {
    private static MonsterDialog instance;

    private String title;
    private String message;
    private View content;
    private String primaryText;
    private View.OnClickListener primaryListener;
    private String secondaryText;
    private View.OnClickListener secondaryListener;
    /**
     * Set only by showFrom, and left unchanged by setContent. A later setContent call therefore
     * reuses the previous animation.
     */
    Animator animator;
    /**
     * Set by DialogManager.close and when the queue is dropped, and cleared by show.
     */
    boolean closed;

    /**
     * The dialog last handed out, until it is dismissed; then a new one.
     */
    public static MonsterDialog getInstance() {
        if (instance == null || instance.closed) {
            instance = new MonsterDialog();
        }
        return instance;
    }

    public static MonsterDialog create() {
        // Unlike getInstance, this always returns a new dialog that no other caller shares.
        return new MonsterDialog();
    }

    public void setPrimaryButton(String text, View.OnClickListener listener) {
        primaryText = text;
        primaryListener = listener;
    }

    public void setSecondaryButton(String text, View.OnClickListener listener) {
        secondaryText = text;
        secondaryListener = listener;
    }

    /**
     * The first button added is the primary one, the next the secondary one.
     */
    public void addButton(String text, View.OnClickListener listener) {
        // A third call finds the primary text set and overwrites the secondary button.
        if (primaryText == null) {
            setPrimaryButton(text, listener);
        } else {
            setSecondaryButton(text, listener);
        }
    }

    public void setTitleAndMessage(String title, String message) {
        setContent(title, message, null);
    }

    public void setContent(String title, String message, View content) {
        this.title = title;
        this.message = message;
        this.content = content;
        show();
    }

    /**
     * Shows the tip that the anchor carries as its DialogTagData tag.
     */
    public void showFrom(View anchor) {
        showFrom(anchor, null);
    }

    public void showFrom(View anchor, Animator animator) {
        // The anchor's tag must be a DialogTagData. Passing no animator clears any animation left
        // from an earlier call.
        DialogTagData tip = (DialogTagData) anchor.getTag();
        this.title = tip.getTitle();
        this.message = tip.getMessage();
        this.content = null;
        this.animator = animator;
        show();
    }

    @Override
    public void dismiss() {
        DialogManager.getInstance().close(this, true);
    }

    private void show() {
        closed = false;
        DialogManager.getInstance().show(this);
    }

    View createView(ViewGroup parent) {
        // Inflated without attaching, so DialogManager decides where the view goes in the layer.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.monster_dialog, parent, false);
        ((TextView) view.findViewById(R.id.tvMonsterTitle)).setText(title);
        ((TextView) view.findViewById(R.id.tvMonsterMessage)).setText(message);
        if (content != null) {
            // A view can have only one parent. Rebuilding the bubble, for example after the
            // manager moves to another screen, first detaches the content from the previous
            // bubble.
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            ((ViewGroup) view.findViewById(R.id.flMonsterContent)).addView(content);
        }
        bindButton((Button) view.findViewById(R.id.btMonsterPrimary), primaryText, primaryListener);
        bindButton((Button) view.findViewById(R.id.btMonsterSecondary), secondaryText, secondaryListener);
        return view;
    }

    private static void bindButton(Button button, String text, View.OnClickListener listener) {
        // A button with no text keeps the state it has in the layout and gets no listener.
        if (text != null) {
            button.setText(text);
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
        }
    }
}
