/*
 * Shows saved speed test results as rows, wrapping each SpeedTestResult in a ResultPoller whose
 * reported names become the row's time-ago label. Binding a row registers its holder as the
 * poller's listener, and onNameChanged fades the label out, swaps the text and fades it back in.
 * onViewRecycled unregisters the holder so a reused row is not updated by a poller it no longer
 * shows. Swiping deletes the result from SpeedDatabase, stops its poller and removes the row, then
 * reports to the hosting activity when the context implements ActivityCallback. Header taps go to
 * the HistoryClickListener.
 */
package meteor.test.and.grade.internet.connection.speed.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.callback.ActivityCallback;
import meteor.test.and.grade.internet.connection.speed.callback.HistoryClickListener;
import meteor.test.and.grade.internet.connection.speed.callback.ResultListener;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;
import meteor.test.and.grade.internet.connection.speed.utils.ViewUtils;
import meteor.test.and.grade.internet.connection.speed.performance.ResultPoller;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.swipe.ItemDismissListener;

public class HistoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
                                                                             ItemDismissListener {

    /**
     * Bound to one poller at a time; as its ResultListener it receives new label text for the row.
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder implements ResultListener {

        /**
         * Remembered so onViewRecycled can detach this holder from the poller.
         */
        private ResultPoller item;

        private static final int ANIMATION_DURATION = 250;

        LinearLayout rowLayout;
        EditText nameEdit;
        public TextView nameText;
        TextView timeAgoText;
        CircularTextView performanceView;
        RelativeLayout headerLayout;

        HistoryViewHolder(View itemView) {
            super(itemView);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.layoutRow);
            nameEdit = (EditText) itemView.findViewById(R.id.etName);
            nameText = (TextView) itemView.findViewById(R.id.tvName);
            timeAgoText = (TextView) itemView.findViewById(R.id.tvTimeAgo);
            performanceView = (CircularTextView) itemView.findViewById(R.id.ctvPerformance);
            headerLayout =
                    (RelativeLayout) itemView.findViewById(R.id.layoutHistoryRowHeader);
            setupGravity();
        }

        private void setupGravity() {
            // Text alignment follows the layout direction, so names sit on the right in
            // right-to-left locales.
            if (ViewUtils.isRtlLayout(Application.getAppContext())) {
                nameEdit.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                nameText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            } else {
                nameEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                nameText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        }

        public void bind(final ResultPoller poller) {
            if (poller != null) {
                item = poller;
                // Registers this holder so the poller's name updates reach this row until
                // onViewRecycled detaches it.
                item.setListener(this);
                nameEdit.setText(item.getResult().getDisplayName());
                nameText.setText(item.getResult().getDisplayName());
                timeAgoText.setText(item.getCurrentName());
                performanceView.setPerformance(item.getOverallRating());

                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // The keyboard is hidden before the tap is forwarded.
                        Utils.hideKeyboard(view);
                        if (listener != null) {
                            listener.onItemClicked(poller);
                        }
                    }
                });
            }
        }

        /**
         * The text changes only when the fade-out ends, so the label fades out for 250 ms,
         * switches, then fades in for 250 ms, about 500 ms in total.
         */
        @Override public void onNameChanged(final String text) {
            AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(ANIMATION_DURATION);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationEnd(Animation animation) {
                    timeAgoText.setText(String.valueOf(text));
                    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                    fadeInAnimation.setDuration(ANIMATION_DURATION);
                    timeAgoText.startAnimation(fadeInAnimation);
                }

                @Override public void onAnimationStart(Animation animation) {

                }

                @Override public void onAnimationRepeat(Animation animation) {

                }
            });
            timeAgoText.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * The holders are inner classes, so each reports to its own adapter's listener.
     */
    private HistoryClickListener listener;

    private List<ResultPoller> items = new ArrayList<>();

    private ActivityCallback callback;

    /**
     * Only a context that implements ActivityCallback lets removals be reported; with any other
     * context callback stays null.
     */
    public HistoryListAdapter(List<SpeedTestResult> items, HistoryClickListener listener,
            Context context) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.listener = listener;
        if (context != null && context instanceof ActivityCallback) {
            callback = (ActivityCallback) context;
        }
        setItems(items);
    }

    /**
     * The row id is read before the entry is removed, and the poller is stopped so it no longer
     * sends updates for a deleted result; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    @Override public void onItemDismiss(int position) {
        ResultPoller resultPoller = items.get(position);
        SpeedTestResult item = resultPoller.getResult();
        SpeedDatabase.getInstance().deleteById(item.getRowId());
        resultPoller.stopPolling();
        items.remove(position);
        notifyItemRemoved(position);
        if (callback != null) {
            callback.onResultRemoved(item);
        }
    }

    /**
     * Detaches listeners and stops pollers but keeps the list and sends no change notification.
     */
    public void clearItems() {
        if (items != null) {
            for (ResultPoller poller : items) {
                poller.setListener(null);
            }
            releaseItems(items);
        }
    }

    void releaseItems(List<ResultPoller> items) {
        for (ResultPoller poller : items) {
            poller.stopPolling();
        }
    }

    /**
     * Pollers are stopped before the list is rebuilt, because setItems discards them without
     * stopping them; their listeners are left set.
     */
    public void replaceItems(List<SpeedTestResult> items) {
        releaseItems(this.items);
        setItems(items);
    }

    public void addItem(SpeedTestResult item) {
        // New results go to the top of the list, at index 0.
        items.add(0, new ResultPoller(item));
        notifyItemInserted(0);
    }

    /**
     * A null list leaves the rows unchanged; otherwise, with 5 old and 3 new results, rows 0 to 4
     * are reported removed and rows 0 to 2 inserted.
     */
    private void setItems(List<SpeedTestResult> items) {
        if (items != null) {
            int oldSize = this.items.size();
            int newSize = items.size();
            this.items.clear();
            notifyItemRangeRemoved(0, oldSize);
            for (SpeedTestResult item : items) {
                ResultPoller poller = new ResultPoller(item);
                this.items.add(poller);
            }
            notifyItemRangeInserted(0, newSize);
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Inflated with the application context rather than the parent's.
        View view = LayoutInflater.from(Application.getAppContext())
                .inflate(R.layout.history_row_header, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override public int getItemViewType(int position) {
        // Only one view type exists, so the check in onBindViewHolder always passes.
        return 0;
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
            if (viewHolder != null && !items.isEmpty()) {
                ResultPoller poller = items.get(position);
                if (poller != null && poller.getResult() != null) {
                    viewHolder.bind(poller);
                }
            }
        }
    }

    /**
     * A recycled row is bound to another result next, so its poller stops reporting to it.
     */
    @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The cast holds because onCreateViewHolder only creates HistoryViewHolder.
        ResultPoller shown = ((HistoryViewHolder) holder).item;
        if (shown != null) {
            shown.setListener(null);
        }
    }

    @Override public int getItemCount() {
        return (items != null && !items.isEmpty()) ? items.size() : 0;
    }
}
