/*
 * Shows how well one app is expected to perform on a speed test result. It labels and colors the
 * overall rating, tints the overview background, and lays out one card per activity rating in a
 * grid. Data arrives through newInstance or setData before the view is built; if no speed test
 * result was given, the latest stored one is loaded in onCreateView. The grid is filled in a
 * posted runnable, once the grid has a measured width, and each card may shrink later in a
 * one-shot layout pass to fit the container height. The host context must implement
 * FragmentListener, since it is cast and notified after every view creation.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.GradeAppExperienceActivity;
import meteor.test.and.grade.internet.connection.speed.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.ResourceIds;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;

/**
 * Overall performance fragment
 */
public class PerformanceFragment extends Fragment {

    private SpeedTestResult speedTestResult;
    private AppPerformance appResult;
    private Button gradeButton;
    private LinearLayout experienceLayout;
    /**
     * Stays -1 until setData runs; it builds the transition names and is sent as the extra of the
     * grading screen.
     */
    private int itemNr = -1;

    /**
     * Its measured height limits how tall the activity cards may grow.
     */
    private FrameLayout gridContainer;
    /**
     * Written by populateActivities and read later by the posted runnable and its layout
     * listeners, so they share these fields rather than local copies.
     */
    private int rowCount;
    private int columnCount;

    /**
     * @param itemNr The item number related to this fragment.
     * @return A new fragment instance.
     */
    public static PerformanceFragment newInstance(SpeedTestResult speedTestResult, AppPerformance appResult, int itemNr) {
        PerformanceFragment fragment = new PerformanceFragment();
        // The data is held only in instance fields, not in an arguments bundle.
        fragment.setData(speedTestResult, appResult, itemNr);
        return fragment;
    }

    public PerformanceFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates the fragment's view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // The view is not attached here because the fragment manager attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_app_performance, container, false);
        // Loaded before the block below, so the rating and grid built for this view use it.
        if (speedTestResult == null) {
            speedTestResult = SpeedDatabase.getInstance().getLatest();
        }

        // Any NullPointerException below, such as from a missing appResult, is logged and the
        // partly filled view is still returned.
        try {

            experienceLayout = (LinearLayout) rootView.findViewById(R.id.layoutGradeExperience);
            // Runs right after the layout is found; before that, setExperienceVisible does
            // nothing.
            refreshExperienceVisibility();

            // Must be found before populateActivities, which attaches its click listener.
            gradeButton = (Button) rootView.findViewById(R.id.btGradeExperience);

            // Must be set before populateActivities, whose posted runnable reads its height.
            gridContainer = (FrameLayout) rootView.findViewById(R.id.gridViewContainer);
            TextView tvTitle = (TextView) rootView
                    .findViewById(R.id.tvExpected_performance_title);
            TextView tvName = (TextView) rootView.findViewById(R.id.tvName);
            TextView tvPerformance = (TextView) rootView.findViewById(R.id.tvExpected_performance_value);


            // Every score except 0 keeps this default color.
            int colorId = R.color.circular_text_view_color1;


            tvName.setText(appResult.getName());
            PerformanceRating performance = appResult.getRating(speedTestResult);
            // Score 0 shows awesome in the accent color, 1 very good, 2 good, and 3 or any other
            // score shows poor.
            switch (performance.getScore()) {
                case 0:
                    tvPerformance.setText(getContext().getResources().getString(R.string.result_awesome));
                    colorId = R.color.circular_text_view_color4;
                    break;
                case 1:
                    tvPerformance.setText(getContext().getResources().getString(R.string.result_very_good));
                    break;
                case 2:
                    tvPerformance.setText(getContext().getResources().getString(R.string.result_good));
                    break;
                case 3:
                    tvPerformance.setText(getContext().getResources().getString(R.string.result_poor));
                    break;
                default:
                    tvPerformance.setText(getContext().getResources().getString(R.string.result_poor));
            }



            // The same color goes to the value, the name and the title.
            tvPerformance.setTextColor(getResources().getColor(colorId));
            tvName.setTextColor(getResources().getColor(colorId));
            tvTitle.setTextColor(getResources().getColor(colorId));

            setAppLogo(rootView);
            applyOverallBackground(rootView, performance);
            populateActivities(rootView);
        } catch (NullPointerException e) {
            Logger.logExceptionWithMessage("AppPerformanceFragment", "NPE in onCreateView", e);
        }

        // Runs outside the try, so transition names are set and the host is notified even when
        // filling the view failed.
        setTransitionNames(rootView);
        ((FragmentListener) getContext()).onFragmentChanged(this);

        return rootView;
    }

    /**
     * Applying vPerformance_overview_bg background according to result
     */
    private void applyOverallBackground(View rootView, PerformanceRating performance) {

        // Assumes the overview background is a GradientDrawable; SRC_ATOP paints the rating color
        // only where the shape is already drawn, keeping its outline and corners.
        GradientDrawable drawable = (GradientDrawable) rootView.findViewById(R.id.vPerformance_overview_bg).getBackground();
        drawable.setColorFilter(SpeedColors.INSTANCE.colorFor(performance), PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * Sets app logo
     */
    private void setAppLogo(View rootView) {
        // The icon resource id is resolved by the app result using this fragment's context.
        int logo = this.appResult.getIconResId(getContext());
        ((ImageView) rootView.findViewById(R.id.ivAppLogo)).setImageResource(logo);
    }


    /**
     * Populating activities in grid layout
     */
    private void populateActivities(final View rootView) {
        // Returning here also leaves the grade button without a click listener.
        if (rootView == null || appResult == null || speedTestResult == null) {
            return;
        }

        final Map<AppPerformance.AppActivity, PerformanceRating> activityRatings = appResult.getActivityRatings(speedTestResult);

        final GridLayout gridLayout = (GridLayout) rootView.findViewById(R.id.glActivity_performance);

        // Clearing first keeps repeated calls from adding duplicate cards.
        gridLayout.removeAllViews();

        gridLayout.destroyDrawingCache();
        // For n activities, more than one gives two columns and rows are (n + 1) / 2: 3 activities
        // give 2 columns and 2 rows, 5 give 2 and 3, 1 gives 1 and 1.
        columnCount = activityRatings.keySet().size() > 1 ? 2 : 1;
        rowCount = (activityRatings.keySet().size() + 1) / 2;


        // Two activities are stacked instead, one column and two rows.
        if (activityRatings.keySet().size() == 2) {
            columnCount = 1;
            rowCount = 2;
        }
        gridLayout.setColumnCount(columnCount);
        gridLayout.setRowCount(rowCount);

        // Posting delays the work until after the current layout pass, so getWidth returns the
        // real width, e.g. 1080 px over 2 columns gives 540 px per card.
        gridLayout.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                for (AppPerformance.AppActivity activity : activityRatings.keySet()) {

                    // Inflated without a parent, so its layout params are created by addView; that
                    // is why the GridLayout.LayoutParams cast below only works after addView.
                    final LinearLayout activityLayout = (LinearLayout) inflater.inflate(R.layout.app_performance_single_activity, null);
                    CircularTextView ctvPerformance = (CircularTextView) activityLayout
                            .findViewById(R.id.ctvPerformance);
                    TextView tvActivity_name = (TextView) activityLayout
                            .findViewById(R.id.tvActivity_name);


                    ctvPerformance.setPerformance(activityRatings.get(activity));
                    ctvPerformance.setStyle(true);
                    // Looks up a string resource named after the lowercased activity key; when
                    // none is found (id below 1), the raw key is shown.
                    int activityResourceId = ResourceIds.getResourceId(activity.getKey().toLowerCase(), String.class, getContext());
                    if (activityResourceId < 1) {
                        tvActivity_name.setText(activity.getKey());
                    } else {
                        tvActivity_name.setText(activityResourceId);
                    }
                    gridLayout.addView(activityLayout);

                    final GridLayout.LayoutParams params = (GridLayout.LayoutParams) activityLayout.getLayoutParams();
                    params.width = gridLayout.getWidth() / columnCount;
                    params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                    // Each card gets 8 dp above and below.
                    params.bottomMargin = cardMarginPx();
                    params.topMargin = cardMarginPx();
                    activityLayout.setLayoutParams(params);

                    activityLayout.invalidate();
                    // got grid available height
                    final int height = gridContainer.getHeight();
                    // A shrink listener is added only when the container already has a height.
                    if (height > 0) {
                        gridContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removed first so the check runs only once per card.
                                gridContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // rows plus their vertical margins don't fit, adjusting
                                if (activityLayout.getHeight() * rowCount + cardMarginPx() * 2 * rowCount > height) {
                                    // Example: 200 px cards in 3 rows with 24 px margins need 600
                                    // + 144 = 744 px; a 700 px container sets each card to 700 / 3
                                    // = 233 px and drops the margins.
                                    params.height = height / rowCount;
                                    params.bottomMargin = 0;
                                    params.topMargin = 0;
                                    activityLayout.setLayoutParams(params);
                                    activityLayout.invalidate();
                                }
                            }
                        });
                    }
                }
            }
        });


        // Set again on every call, replacing the previous listener; the grading screen receives
        // itemNr under "extra_item_nr".
        gradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent gradeIntent = new Intent(getContext(),
                        GradeAppExperienceActivity.class);
                gradeIntent.putExtra("extra_item_nr", itemNr);
                startActivity(gradeIntent);
            }
        });

    }

    /**
     * Vertical margin of a single activity card
     * @return px margin
     */
    private int cardMarginPx() {
        // Converts 8 dp with the fragment's context, so it needs the fragment to be attached.
        return Utils.dpToPx(getContext(), 8);
    }

    public String getTitle() {
        // Null for a fragment restored without its data, which its host replaces at once.
        return this.appResult == null ? null : this.appResult.getName();
    }

    /**
     * Null until onCreateView has run.
     */
    public Button getGradeButton() {
        return gradeButton;
    }

    public void refreshExperienceVisibility() {
        // Reads the preference on each call, so callers can invoke this again after the setting
        // changes.
        boolean experienceOn = AppPreferences.getInstance().isMeteoricExperienceOn();
        setExperienceVisible(experienceOn);
    }

    public void setExperienceVisible(boolean visible) {
        if (experienceLayout != null) {
            experienceLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Invalidates the whole view tree so the shown or hidden layout is redrawn.
            experienceLayout.getRootView().invalidate();
        }
    }


    /**
     * Must be called before the view is created; otherwise onCreateView has no app result to show.
     */
    public void setData(SpeedTestResult speedTestResult, AppPerformance appResult, int itemNr) {
        this.speedTestResult = speedTestResult;
        this.appResult = appResult;
        this.itemNr = itemNr;
    }

    public void setTransitionNames(View rootView) {
        // Transition names need API 21 or later; the item number makes them unique per item, e.g.
        // item 3 gives "Icon_3" and "Name_3".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootView.findViewById(R.id.ivAppLogo).setTransitionName("Icon_" + itemNr);
            rootView.findViewById(R.id.tvName).setTransitionName("Name_" + itemNr);
        }
    }
}
