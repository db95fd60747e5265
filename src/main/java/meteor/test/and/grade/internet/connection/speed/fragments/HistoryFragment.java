/*
 * Shows saved speed-test results for a chosen time period in a RecyclerView, with a header giving
 * the result count and the megabytes used. The TimeSlider calls onTabSelected, which stores
 * selectedPeriod and runs refresh; refresh loads the results from SpeedDatabase, updates the
 * header and switches between the list and the no-results text. The results list is shared with
 * addResult and removeResult, and onPause clears the adapter's items.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.adapters.HistoryListAdapter;
import meteor.test.and.grade.internet.connection.speed.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.callback.HistoryClickListener;
import meteor.test.and.grade.internet.connection.speed.callback.TabListener;
import meteor.test.and.grade.internet.connection.speed.customviews.TimeSlider;
import meteor.test.and.grade.internet.connection.speed.utils.DateTimeUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.swipe.SwipeToDeleteCallback;

/**
 * Displays the history of results previously collected.
 */
public class HistoryFragment extends Fragment implements TabListener {

    private HistoryListAdapter adapter;
    private RecyclerView resultsList;
    private HistoryClickListener resultListener;
    private List<SpeedTestResult> results;
    private TextView noResultsText;
    private TextView listHeader;
    /**
     * Period index: 0 is a day, 1 a week, 2 a month, and any other value three months, so the
     * default shows a month.
     */
    private int selectedPeriod = 2;

    public static HistoryFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("object", page);
        HistoryFragment fragment = new HistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("HistoryFragment", "[onCreateView");

        View view = inflater.inflate(R.layout.fragment_history, container, false);
        // The host context is notified a few lines below, so it must implement FragmentListener or
        // the cast throws ClassCastException.
        noResultsText = (TextView) view.findViewById(R.id.tvNoResults);

        ((FragmentListener) getContext()).onFragmentChanged(this);

        resultsList = (RecyclerView) view.findViewById(R.id.recyclerViewHistory);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));

        TimeSlider timeSlider = (TimeSlider) view.findViewById(R.id.timeSlider);
        // Registers this fragment as the TimeSlider's TabListener, so slider changes arrive in
        // onTabSelected.
        timeSlider.setOnTimeSliderValueChange(this);

        listHeader = (TextView) view.findViewById(R.id.tvHistoryListHeader);

        // Runs last, after every view that refresh touches has been bound.
        refresh();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setResultListener(HistoryClickListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Loads the saved results for the selected period into the list.
     */
    private void loadResults() {
        SpeedDatabase db = SpeedDatabase.getInstance();
        results = null;

        // Any index outside 0 to 2 falls through to the three-month query.
        switch (selectedPeriod) {
            case 0: results = db.getSince(DateTimeUtils.TimePeriod.DAY); break;
            case 1: results = db.getSince(DateTimeUtils.TimePeriod.WEEK); break;
            case 2: results = db.getSince(DateTimeUtils.TimePeriod.MONTH); break;
            default: results = db.getSince(DateTimeUtils.TimePeriod.THREE_MONTHS); break;
        }

        // The adapter and swipe-to-delete helper are created on the first load into each list view.
        // Later loads only replace items, so the touch helper is never attached twice.
        if (resultsList.getAdapter() == null) {
            adapter = new HistoryListAdapter(results, resultListener, getActivity());

            resultsList.setAdapter(adapter);

            SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(adapter, getContext());
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
            itemTouchHelper.attachToRecyclerView(resultsList);
        } else {
            // Keeps the existing adapter and its touch helper, swapping in the newly loaded list.
            adapter.replaceItems(results);
        }
    }

    /**
     * The list and its header are shown or hidden together.
     */
    private void toggleListVisibility(boolean isEmpty) {
        resultsList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        listHeader.setVisibility(!isEmpty ? View.VISIBLE : View.GONE);
    }

    private void setNoResultsVisible(boolean isVisible) {
        noResultsText.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void updateHeader(List<SpeedTestResult> results) {
        long totalDataUsed = totalBytes(results);
        // Fallback text, used if building the text from the string resource throws
        // IllegalStateException. The bytes are divided by 1000000, so 4500000 gives "4".
        String headerText = String.format("%d Results | %d MB of data used", results.size(), totalDataUsed / 1000000);

        try {
            // getString throws IllegalStateException when the fragment is detached; the English
            // fallback above is then kept.
            headerText = String.format(getString(R.string.data_used_header), results.size(), totalDataUsed / 1000000);
        } catch (IllegalStateException ex) {
            Logger.logExceptionWithTag("HistoryFragment", ex);
        }

        listHeader.setText(headerText);
    }

    /**
     * Sums the download and upload sizes of every result. Example: results of 3000000 + 1000000
     * and 500000 + 0 bytes total 4500000.
     */
    private long totalBytes(List<SpeedTestResult> results) {
        long total = 0;

        for (SpeedTestResult result: results) {
            total += result.getDownloadSize() + result.getUploadSize();
        }

        return total;
    }

    @Override
    public void onPause() {
        super.onPause();

        clearAdapter();
    }

    /**
     * Adds a new result to the list.
     *
     * @param result The result to add.
     */
    public void addResult(SpeedTestResult result) {
        // Does nothing before the first load has created the adapter. Otherwise the result goes to
        // the front of both the backing list and the adapter.
        if (adapter == null || result == null) return;

        results.add(0, result);

        adapter.addItem(result);
    }

    private void clearAdapter() {
        if (adapter != null) {
            adapter.clearItems();
        }
    }

    public void removeResult(SpeedTestResult result) {
        if (result == null || results == null) return;

        // Removes the result from the backing list only; the adapter is not updated here.
        results.remove(result);
    }

    @Override
    public void onTabSelected(int selectedIndex) {
        // Reloads only when the index actually changes, so selecting the current period again does
        // nothing.
        if (this.selectedPeriod != selectedIndex) {
            this.selectedPeriod = selectedIndex;

            refresh();
        }
    }


    public void refresh() {
        // Does nothing unless the fragment is attached. After loadResults, results must be
        // non-null because its size and emptiness are read.
        if (Utils.isFragmentAttached(this)) {
            loadResults();

            updateHeader(results);

            toggleListVisibility(results.isEmpty());
            setNoResultsVisible(results.isEmpty());
        }
    }
}
