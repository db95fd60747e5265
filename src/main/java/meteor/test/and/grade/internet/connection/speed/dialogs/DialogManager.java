/*
 * Keeps one shared layer per process that holds the mascot image and, above it, the current
 * MonsterDialog's view. Dialogs arrive through show. The first one is displayed and later ones
 * wait in a FIFO queue until close with showNext, showNext or showAll pulls the next. Each screen
 * calls attach, which rebuilds the layer on the new root and redisplays the open dialog there.
 * Work queued through whenReady before any attach runs at that point. current can be set while no
 * layer exists, and its view is then built on the next attach.
 */
package meteor.test.and.grade.internet.connection.speed.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callback.DialogReadyCallback;
import meteor.test.and.grade.internet.connection.speed.callback.Dismissable;
import meteor.test.and.grade.internet.connection.speed.callback.Refreshable;

/**
 * Shows the mascot over the content of the screen it is attached to, and above it the mascot's
 * dialogs, one at a time: a dialog handed over while another one is open waits in a queue, and
 * the next one follows when the open one is dismissed. Tapping the mascot asks the screen's
 * Refreshable for its tip.
 */
public class DialogManager implements Dismissable {
    private static DialogManager instance;

    /**
     * Callbacks registered before the first attach. They run and are cleared on the next attach.
     */
    private final List<DialogReadyCallback> readyCallbacks = new ArrayList<>();
    private final LinkedList<MonsterDialog> queue = new LinkedList<>();
    /**
     * Null until the first attach. getContext and DialogViewFactory need it to be set.
     */
    private LinearLayout layer;
    private Refreshable refreshable;
    /**
     * The dialog that owns the slot, even while its view is not on screen. currentView is its
     * built view, if any.
     */
    private MonsterDialog current;
    private View currentView;

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * Puts the mascot over the root until the next attach. An open dialog moves along with it, and
     * the callbacks waiting in whenReady run.
     */
    public void attach(ViewGroup root) {
        // The layer is moved off the previous screen first, so the mascot never appears twice.
        if (layer != null && layer.getParent() != null) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        layer = new LinearLayout(root.getContext());
        layer.setOrientation(LinearLayout.VERTICAL);
        layer.setGravity(Gravity.BOTTOM);
        ImageView monster = new ImageView(root.getContext());
        monster.setId(R.id.ivMonster);
        monster.setImageResource(R.drawable.monster);
        monster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (refreshable != null) {
                    refreshable.refresh();
                }
            }
        });
        int margin = root.getResources().getDimensionPixelSize(R.dimen.margin_bottom);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END;
        params.setMargins(margin, margin, margin, margin);
        layer.addView(monster, params);
        root.addView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // display detaches the old dialog view before building a new one on this layer. An open
        // dialog therefore follows the mascot to the new screen.
        if (current != null) {
            display(current);
        } else {
            displayNext();
        }
        // The list is copied and cleared before the callbacks run, so each callback runs only
        // once.
        List<DialogReadyCallback> waiting = new ArrayList<>(readyCallbacks);
        readyCallbacks.clear();
        for (DialogReadyCallback callback : waiting) {
            callback.onReady();
        }
    }

    /**
     * Runs the callback now if the mascot is attached to a screen, else on the next attach.
     */
    public void whenReady(DialogReadyCallback callback) {
        if (layer != null) {
            callback.onReady();
        } else {
            readyCallbacks.add(callback);
        }
    }

    public void setRefreshable(Refreshable refreshable) {
        this.refreshable = refreshable;
    }

    public boolean isShowing() {
        return layer != null && layer.getParent() != null && layer.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the mascot and its open dialog until the next attach.
     */
    public void hide() {
        if (layer != null) {
            layer.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the open dialog; queued dialogs wait for showNext or showAll.
     */
    public void dismissCurrent() {
        if (current != null) {
            close(current, false);
        }
    }

    /**
     * Closes the open dialog and shows the next queued one.
     */
    public void showNext() {
        dismissCurrent();
        displayNext();
    }

    /**
     * Shows the queued dialogs one after another, from the first unless one is open.
     */
    public void showAll() {
        if (current == null) {
            displayNext();
        }
    }

    /**
     * Closes the open dialog and drops the queued ones.
     */
    @Override
    public void dismiss() {
        for (MonsterDialog dialog : queue) {
            // Marking queued dialogs closed makes MonsterDialog.getInstance hand out a fresh
            // dialog instead of one that was dropped here.
            dialog.closed = true;
        }
        queue.clear();
        dismissCurrent();
    }

    Context getContext() {
        return layer.getContext();
    }

    void show(MonsterDialog dialog) {
        // Showing the open dialog again rebuilds its view, so its new title, message or content
        // appear in place.
        if (current == null || current == dialog) {
            display(dialog);
        } else if (!queue.contains(dialog)) {
            queue.add(dialog);
        }
    }

    /**
     * showNext is true when a dialog dismisses itself and false from dismissCurrent. A dialog that
     * is only queued is simply removed from the queue.
     */
    void close(MonsterDialog dialog, boolean showNext) {
        dialog.closed = true;
        queue.remove(dialog);
        if (dialog == current) {
            removeCurrentView();
            current = null;
            if (showNext) {
                displayNext();
            }
        }
    }

    private void displayNext() {
        MonsterDialog next = queue.poll();
        if (next != null) {
            display(next);
        }
    }

    private void display(MonsterDialog dialog) {
        removeCurrentView();
        current = dialog;
        if (layer != null) {
            currentView = dialog.createView(layer);
            // Index 0 puts the dialog above the mascot, because the layer stacks its children
            // vertically from the bottom.
            layer.addView(currentView, 0);
            if (dialog.animator != null) {
                // A dialog's animator has no target until this point. It is retargeted to each new
                // view, so a re-display after attach animates again.
                dialog.animator.setTarget(currentView);
                dialog.animator.start();
            }
        }
    }

    private void removeCurrentView() {
        if (currentView != null && currentView.getParent() != null) {
            ((ViewGroup) currentView.getParent()).removeView(currentView);
        }
        currentView = null;
    }
}
