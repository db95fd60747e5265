/*
 * Runs a network speed test screen in three phases: a start button over intro circles, then a card
 * where ping, download and upload each get a circle, label and meteor animation, then a results
 * header with a horizontal app list rated against the result. startTest waits 800 ms, then calls
 * startSpeedTest, setMaxValues, resetLayout and startPingTest. From there the measurement library
 * reports states through a ResultCallback, which is moved to the UI thread and handled by
 * onSpeedTestStateChanged; that method starts the download and upload phases and finally
 * showResults. The latest stats and state are kept in speedTestProgress and testState, which both
 * pollRunnable on the shared Handler and the ping ValueAnimator read. On completion, postResults
 * stores the result through ResultsPostTask, records its id in the static lastTestId and hands the
 * result to the adapter and the host, while closeCard returns the screen to its idle layout.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatia.datacollection.AppContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.results.SpeedTestRunner.TestState;
import com.raltatia.datacollection.measurements.results.SpeedTestStats;
import com.raltatia.datacollection.measurements.results.MeasurementCompletionListener;
import com.raltatia.datacollection.measurements.results.ResultCallback;
import com.raltatia.datacollection.measurements.SpeedTestRunner;
import com.raltatia.datacollection.measurements.MeasurementContext;

import java.util.ArrayList;
import java.util.List;

import meteor.test.and.grade.internet.connection.speed.Application;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.AppChooserActivity;
import meteor.test.and.grade.internet.connection.speed.activities.AppPerformanceActivity;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import meteor.test.and.grade.internet.connection.speed.adapters.AppListSliderAdapter;
import meteor.test.and.grade.internet.connection.speed.animation.FlyAnimator;
import meteor.test.and.grade.internet.connection.speed.tasks.ResultsPostTask;
import meteor.test.and.grade.internet.connection.speed.callback.DialogReadyCallback;
import meteor.test.and.grade.internet.connection.speed.callback.FragmentListener;
import meteor.test.and.grade.internet.connection.speed.callback.ResultsHost;
import meteor.test.and.grade.internet.connection.speed.callback.Updatable;
import meteor.test.and.grade.internet.connection.speed.customviews.Circle;
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView;
import meteor.test.and.grade.internet.connection.speed.customviews.Meteor;
import meteor.test.and.grade.internet.connection.speed.customviews.SmoothProgressBar;
import meteor.test.and.grade.internet.connection.speed.storage.SpeedDatabase;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogAnimatorBuilder;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogManager;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogTagData;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogViewFactory;
import meteor.test.and.grade.internet.connection.speed.dialogs.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.DateTimeUtils;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;
import meteor.test.and.grade.internet.connection.speed.utils.ViewUtils;
import meteor.test.and.grade.internet.connection.speed.performance.AppEntry;
import meteor.test.and.grade.internet.connection.speed.performance.SpeedTestResult;
import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRating;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceRequirement;
import meteor.test.and.grade.internet.connection.speed.performance.config.RatingRequirements;

/**
 * Runs the ping, download and upload test with its animations, then shows results and the app
 * performance list. Almost every method that touches views returns early when
 * Utils.isFragmentAttached fails.
 */
public class SpeedtestFragment extends Fragment {

    /**
     * Last integer step the ping ValueAnimator acted on; the listener compares against it so each
     * step of 1..30 triggers at most one ping update, even though animation frames arrive more
     * often than the steps change.
     */
    private int lastAnimatedValue;

    /**
     * Wall-clock milliseconds when startSpeedTest began; the same value is handed to the
     * MeasurementContext as its instruction time.
     */
    private long testStartTime;

    /**
     * Latency limits read from the POOR and AWESOME requirements in setMaxValues; the ping
     * circle's range is their difference.
     */
    private int poorPingValue;

    private int awesomePingValue;

    /**
     * AWESOME download and upload thresholds divided by 1000, used as the full-scale values of
     * their circles and in updateDownloadProgress and updateUploadProgress.
     */
    private int awesomeDownloadValue;

    private int awesomeUploadValue;

    private DisplayMetrics displayMetrics;

    /**
     * Card size in pixels, captured once in the global layout listener; it is zero until that
     * first layout, so every position derived from it before then is computed from zero.
     */
    private int cardWidth;

    private int cardHeight;

    private LinearLayout layoutRefreshTest;

    private boolean isRtl = false;

    private RecyclerView recyclerView;

    private AppListSliderAdapter appAdapter;

    /**
     * Static, so it outlives this fragment instance; holds the id reported by the last
     * postResults, -1 until then, and gates opening app details in loadAppList.
     */
    private static long lastTestId = -1;

    private Button addMoreButton;

    private TextView headerText;

    private TextView connectionNameText;

    private Button btStartTest;

    private Button btStartTestAgain;

    private RelativeLayout layoutHeader;

    private RelativeLayout layoutResultHeader;

    private RelativeLayout closeCardButton;

    private Meteor pingMeteor;

    private Meteor downloadMeteor;

    private Meteor uploadMeteor;

    private Circle circlePing;

    private Circle circleDownload;

    private Circle circleUpload;

    private Circle introCirclePing;

    private Circle introCircleDownload;

    private Circle introCircleUpload;

    private CircularTextView labelPing;

    private CircularTextView labelDownload;

    private CircularTextView labelUpload;

    private RelativeLayout cardSpeedTest;

    private SmoothProgressBar progressBar;

    private Updatable navigationHost;

    /**
     * True until a test starts; decides whether startTest slides the card up or pushes the
     * previous results out with animateContentIn. closeCard sets it back to true one second after
     * closing.
     */
    private boolean firstRun = true;

    /**
     * Shared by the poll loop, the progress sweep start, the intro re-enable and the delayed test
     * start; the removeCallbacks calls only work because they target this same instance.
     */
    private Handler handler = new Handler();

    // Polls the running download or upload for progress about once a second
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            switch (testState) {
                case DL_RUNNING:
                    updateDownloadProgress();
                    break;
                case UL_RUNNING:
                    updateUploadProgress();
                    break;
                default:
                    break;
            }
            // Reposts itself every 1034 ms for as long as it lives, even in states that do
            // nothing. showResults, closeCard and onDestroy remove it.
            handler.postDelayed(pollRunnable, 1034);
        }
    };

    /**
     * Animates progress from its current value to 1000 over 10 s. Callers set progress to 0 just
     * before scheduling it, so the bar advances 100 units per second and fills in 10 s regardless
     * of how the transfer goes.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 1000);
            progressAnimator.setDuration(10000);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.start();
        }
    };

    /**
     * Last animator created by progressRunnable. end() jumps it to 1000 while cancel() stops it
     * where it is; the phase starts cancel it and then reset progress to 0.
     */
    private ObjectAnimator progressAnimator;

    /**
     * Latest state from the runner, set by onSpeedTestStateChanged before startDownloadTest first
     * posts the poll that switches on it.
     */
    private TestState testState;

    /**
     * Colour of the most recent rating, overwritten by each of the ping, download and upload
     * updates.
     */
    private int currentColor;

    /**
     * The POOR colour, set in setupViews and used as the neutral starting colour for circles,
     * meteors and the progress bar before any measurement arrives.
     */
    private int accentColor;

    private float buttonRightMargin;

    private float marginBottom;

    private ResultsHost resultsHost;

    private SpeedTestRunner speedTestRunner;

    private RatingRequirements performanceRater;

    private PerformanceRating currentPerformance;

    private View fakeView;

    private MonsterDialog monsterDialog;

    /**
     * Latest stats object from the runner; null until the first callback, which is why onResume
     * and the ping animator check it first.
     */
    private SpeedTestStats speedTestProgress;

    /**
     * Limits the data usage warning to one appearance per fragment instance, on top of the
     * persistent preference flag.
     */
    private boolean dataUsageDialogShown = false;

    private ValueAnimator pingAnimator;

    /**
     * Packs sectionNumber into the arguments Bundle under "object", so it is restored when the
     * system recreates the fragment.
     */
    public static SpeedtestFragment newInstance(int sectionNumber) {
        Bundle args = new Bundle();
        args.putInt("object", sectionNumber);
        SpeedtestFragment fragment = new SpeedtestFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("SpeedtestFragment", "[map] SpeedtestFragment");
        // After inflating, the host is told about this fragment before setupViews binds the views;
        // the cast throws ClassCastException if the host does not implement FragmentListener.
        View rootView = inflater.inflate(R.layout.fragment_speedtest, container, false);
        ((FragmentListener) getContext()).onFragmentChanged(this);
        setupViews(rootView);
        return rootView;
    }


    /**
     * Binds the views, wires the click listeners and the app list, then defers all size-dependent
     * placement to a one-shot global layout listener, because widths and heights are zero until
     * the first layout pass. Host interfaces are picked up only when the context implements them.
     */
    private void setupViews(View rootView) {
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        isRtl = ViewUtils.isRtlLayout(getContext());
        buttonRightMargin = getResources().getDimension(R.dimen.button_right_margin);
        marginBottom = getContext().getResources().getDimension(R.dimen.margin_bottom);
        btStartTest = (Button) rootView.findViewById(R.id.btStartTest);
        // showStartDialog later anchors the start-test tip on this same button.
        btStartTest.setTag(new DialogTagData(getString(R.string.monster_dialog_title_speedtest), getString(R.string.monster_dialog_message_speedtest)));
        btStartTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("SpeedtestFragment", "Start speedtest");
                startTest();
            }
        });
        fakeView = rootView.findViewById(R.id.fakeViewToCalculatePositionToAnimateCircles);
        btStartTestAgain = (Button) rootView.findViewById(R.id.btStartTestAgain);
        // Hidden and inert until a test ends; showResults and closeCard enable it, and resetLayout
        // makes it opaque again while keeping it disabled.
        btStartTestAgain.setAlpha(0);
        btStartTestAgain.setEnabled(false);
        btStartTestAgain.setClickable(false);
        btStartTestAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        headerText = (TextView) rootView.findViewById(R.id.tvHeader);
        connectionNameText = (TextView) rootView.findViewById(R.id.tvConnectionName);
        connectionNameText.setAlpha(0);
        addMoreButton = (Button) rootView.findViewById(R.id.btAddMore);
        addMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked add more text button", "", -1);
                Intent intent = new Intent(getContext(), AppChooserActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        circlePing = (Circle) rootView.findViewById(R.id.circlePing);
        circleDownload = (Circle) rootView.findViewById(R.id.circleDownload);
        circleUpload = (Circle) rootView.findViewById(R.id.circleUpload);
        labelPing = (CircularTextView) rootView.findViewById(R.id.labelPing);
        labelDownload = (CircularTextView) rootView.findViewById(R.id.labelDownload);
        labelUpload = (CircularTextView) rootView.findViewById(R.id.labelUpload);
        introCirclePing = (Circle) rootView.findViewById(R.id.introCirclePing);
        introCircleDownload = (Circle) rootView.findViewById(R.id.introCircleDownload);
        introCircleUpload = (Circle) rootView.findViewById(R.id.introCircleUpload);
        cardSpeedTest = (RelativeLayout) rootView.findViewById(R.id.cardSpeedTest);
        closeCardButton = (RelativeLayout) rootView.findViewById(R.id.rlButtonCloseCard);
        closeCardButton.setEnabled(false);
        closeCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCard();
            }
        });
        layoutResultHeader = (RelativeLayout) rootView.findViewById(R.id.layoutResultHeader);
        layoutHeader = (RelativeLayout) rootView.findViewById(R.id.layoutHeader);
        layoutRefreshTest = (LinearLayout) rootView.findViewById(R.id.layoutRefreshTest);
        pingMeteor = (Meteor) rootView.findViewById(R.id.pingMeteor);
        downloadMeteor = (Meteor) rootView.findViewById(R.id.downloadMeteor);
        uploadMeteor = (Meteor) rootView.findViewById(R.id.uploadMeteor);
        progressBar = (SmoothProgressBar) rootView.findViewById(R.id.pbSpeedTest);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        llm.scrollToPosition(0);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        // Runs once after the first layout: records the card size, parks the card one card height
        // below its place and the header and list one card width to the right, then plays the
        // intro with the bars hidden.
        cardSpeedTest.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps later layout passes from re-running the intro
                // and re-parking the card.
                cardSpeedTest.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                cardWidth = cardSpeedTest.getWidth();
                cardHeight = cardSpeedTest.getHeight();
                cardSpeedTest.setY(cardHeight);
                layoutHeader.setX(cardWidth);
                recyclerView.setX(cardWidth);
                int introDelay = 0;
                // The bars stay hidden an extra 2000 ms while the welcome flag is unset. Example:
                // on a fresh install they return after 2000 + 1700 = 3700 ms, otherwise after 1700
                // ms, which equals the longest intro circle flight of a 500 ms delay plus 1200 ms.
                if (!AppPreferences.getInstance().getFlag("pref_monster_dialog_welcome")) {
                    introDelay = 2000;
                }
                setUiEnabled(false);
                animateIntroCircles();

                handler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        setUiEnabled(true);
                    }
                }, introDelay + 1700);
            }
        });

        loadAppList();
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Both host interfaces are optional; when the context lacks them the fields stay null and
        // the result and navigation notifications are skipped.
        if (getContext() instanceof ResultsHost) {
            resultsHost = (ResultsHost) getContext();
        }

        if (getContext() instanceof Updatable){
            navigationHost = (Updatable) getContext();
        }

        accentColor = SpeedColors.INSTANCE.getPoorColor();
        // The combined requirements supply the POOR and AWESOME thresholds that setMaxValues and
        // every ratingFor call in this class use.
        performanceRater = PerformanceConfig.getCombinedRequirements(getContext());
        setTabSwipeEnabled(AppPreferences.getInstance().isSwipeTabs());
    }



    /**
     * Rebuilds the adapter from scratch on each call, from setupViews and after AppChooserActivity
     * returns. Null entries and entries without an app are skipped, so the list holds only
     * AppPerformance objects plus an optional placeholder.
     */
    private void loadAppList(){
        final List apps = new ArrayList<>();
        for (AppEntry savedEntry : PerformanceConfig.getRankedEntries(getContext())) {
            AppPerformance app = (savedEntry != null) ? savedEntry.getApp() : null;
            if(app != null){
                apps.add(app);
            }

        }
        // A plain Object marks the add button and is appended only while fewer than six apps
        // exist. Example: four ranked apps give five items, the last being the placeholder; six
        // apps give six items and no add button in the list.
        if(apps.size() < 6){
            Object addButton = new Object();
            apps.add(addButton);
        }
        appAdapter = new AppListSliderAdapter(apps, R.layout.fragement_speedtest_app_row, getContext(), displayMetrics.widthPixels);
        recyclerView.setAdapter(appAdapter);
        appAdapter.setAppClickListener(new AppListSliderAdapter.OnAppClickListener() {
            @Override
            public void onAppClicked(View icon, View name, int position) {
                // Details open only when the newest stored test id equals the one this screen
                // posted. Before any test lastTestId is -1, so the snackbar shows instead, as it
                // does whenever the database's max id differs.
                if(lastTestId != SpeedDatabase.getInstance().getMaxId()){
                    Snackbar.make(recyclerView, R.string.no_speed_test_results_in_history, Snackbar.LENGTH_LONG).show();
                }else{
                    final Intent intent = new Intent(getContext(), AppPerformanceActivity.class);
                    intent.putExtra("extra_item_nr", position);

                    // The bounds check keeps apps.get in range, and the instanceof test stops the
                    // placeholder Object from being sent as an app name.
                    if (position > 0 && position < apps.size()) {
                        final Object app = apps.get(position);
                        if (app instanceof AppPerformance) {
                            AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                                    "Clicked to view performance", ((AppPerformance) app).getName(), position);
                        }
                    }

                    // Transition names and shared-element options need API 21. Suffixing the
                    // position makes each row's icon and name names unique, so the pairs handed to
                    // the scene transition match just the tapped row.
                    if (Build.VERSION.SDK_INT >= 21) {
                        String sharedIcon = "Icon_" + position;
                        icon.setTransitionName(sharedIcon);

                        String sharedName = "Name_" + position;
                        name.setTransitionName(sharedName);

                        final Pair<View, String> iconPair = Pair.create(icon, icon.getTransitionName());
                        final Pair<View, String> namePair = Pair.create(name, name.getTransitionName());
                        final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), iconPair, namePair);
                        startActivity(intent, options.toBundle());
                    } else {
                        startActivity(intent);
                    }
                }
            }
        });
        appAdapter.setAddClickListener(new AppListSliderAdapter.OnAddClickListener() {
            @Override
            public void onAddClicked() {
                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked add more + button in list", "", -1);
                final Intent intent = new Intent(getContext(), AppChooserActivity.class);
                startActivityForResult(intent, 0);
            }
        });
    }


    /**
     * Runs when AppChooserActivity returns. The list is reloaded first so the branches act on the
     * new adapter. Result code 2 starts a test; otherwise performance views show when the list
     * holds one item or when neither result code 1 nor a visible refresh prompt applies, and in
     * the remaining case the refresh prompt appears and performance is hidden.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        loadAppList();
        // Example: result code 1 with three items gives !(true) = false and a count of 3, so the
        // else branch shows the refresh prompt; result code 0 with the prompt gone and three items
        // gives !(false) = true, so performance views reappear.
        if(resultCode == 2){ // result code 2 requests a new test
            startTest();
        }else if(appAdapter.getItemCount() == 1 || !(resultCode == 1 || layoutRefreshTest.getVisibility() == View.VISIBLE)){
            appAdapter.showPerformanceViews();
        }else{
            layoutRefreshTest.setVisibility(View.VISIBLE);
            appAdapter.hidePerformance();
            appAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Aborts a test in progress and returns to the start screen: the poll stops, the progress
     * sweep ends, the layout resets, the card slides back down and the intro circles fly in again.
     * After 1 s the start button and bars return and any current dialog is dismissed.
     */
    private void closeCard(){
        com.raltatia.datacollection.measurements.results.SpeedTestRunner.cancel();
        setViewAlpha(uploadMeteor, 0f);
        progressBar.setAlpha(0.0f);
        handler.removeCallbacks(pollRunnable);

        if(progressAnimator != null && progressAnimator.isRunning()){
            progressAnimator.end();
        }

        // resetLayout disables the start-again button, so it is re-enabled only after this call.
        resetLayout();

        btStartTestAgain.setEnabled(true);
        btStartTestAgain.setClickable(true);
        // Translating by cardHeight returns the card to the off-screen spot set in the layout
        // listener.
        cardSpeedTest.animate()
                .translationY(cardHeight)
                .setDuration(400)
                .start();
        animateIntroCircles();
        // firstRun is restored here so the next start slides the card up again instead of calling
        // animateContentIn.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                firstRun = true;
                btStartTest.setVisibility(View.VISIBLE);
                setUiEnabled(true);
                final DialogManager dialogManager = DialogManager.getInstance();
                if (dialogManager != null) {
                    dialogManager.dismissCurrent();
                }
            }
        }, 1000);
        closeCardButton.setAlpha(0f);
        closeCardButton.setEnabled(false);
        setActionBarTitle(getString(R.string.app_name));
    }


    /**
     * Places the three intro circles one screen width away diagonally and flies them to the card
     * centre, where the start button is also centred. It needs cardWidth and cardHeight, and it is
     * called only from the layout listener and closeCard.
     */
    private void animateIntroCircles(){
        if (!Utils.isFragmentAttached(this)) {
            return;
        }

        // Example with a 1080 px screen: ping starts at (+1080, -1080), above and to the right;
        // download at (+1080, +1080), below and to the right; upload at (-1080, +1080), below and
        // to the left.
        final int offset = Utils.getScreenWidth();
        setCircleTranslation(introCirclePing, offset, -offset);
        setCircleTranslation(introCircleDownload, offset, offset);
        setCircleTranslation(introCircleUpload, -offset, offset);

        // Integer division centres the button; a 1000 px card and a 300 px button give x = 500 -
        // 150 = 350.
        btStartTest.setX(cardWidth / 2 - btStartTest.getWidth() / 2);
        btStartTest.setY(cardHeight / 2 - btStartTest.getHeight() / 2);

        animateCircle(introCirclePing, 500, 1000);
        animateCircle(introCircleDownload, 500, 1000);
        animateCircle(introCircleUpload, 500, 1200);
    }


    /**
     * Makes the circle visible and offsets it from its layout position; animateCircle then flies
     * it to the card centre.
     */
    private void setCircleTranslation(Circle circle, float translationX, float translationY){
        circle.setAlpha(1f);
        circle.setTranslationX(translationX);
        circle.setTranslationY(translationY);
    }


    /**
     * Uses the platform decelerate_cubic interpolator on API 21 and above and a
     * DecelerateInterpolator below; the target is the top-left corner that centres the circle in
     * the card.
     */
    private void animateCircle(Circle circle, int startDelay, int duration){
        final FlyAnimator animator = new FlyAnimator(getContext());
        if (Build.VERSION.SDK_INT >= 21) {
            animator.setInterpolator(getContext(), android.R.interpolator.decelerate_cubic);
        } else {
            animator.setInterpolator(new DecelerateInterpolator());
        }
        animator.moveTo(circle,
                cardWidth / 2 - circle.getWidth() / 2,
                cardHeight / 2 - circle.getHeight() / 2,
                startDelay, duration);
    }


    @Override
    public void onResume() {
        // speedTestProgress is set only after a test has reported, so the adapter gets the newest
        // stored result only once a test has run in this instance.
        if(speedTestProgress != null){
            appAdapter.setResult(SpeedDatabase.getInstance().getLatest());
        }
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A test left unfinished never reaches showResults, so the poll would outlive the screen.
        handler.removeCallbacks(pollRunnable);
        super.onDestroy();
    }


    private boolean canRunTest() {
        return true;
    }


    private void showPermissionDialog(){
        new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom)
                .setTitle(getContext().getResources().getString(R.string.no_permissions))
                .setMessage(getContext().getResources().getString(R.string.grant_permission_to_run_test))
                .setPositiveButton(getContext().getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.openAppSettings(getActivity());
                            }
                        })
                .setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .create().show();
    }


    /**
     * Returns the active network's type name for analytics. It gives "NONE" when there is no
     * active network or on a NullPointerException, such as a detached fragment's null context, and
     * an empty string when no ConnectivityManager is returned.
     */
    private String getNetworkType() {
        String networkType;
        try {
            final ConnectivityManager cm = (ConnectivityManager) getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                networkType = "";
            } else {
                final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                networkType = (activeNetwork == null) ? "NONE" : activeNetwork.getTypeName();
            }
        } catch (NullPointerException npe) {
            Logger.logException(npe);
            networkType = "NONE";
        }
        return  networkType;
    }


    /**
     * Builds a manual speed MeasurementContext and a new runner, then attaches the context to it.
     * Progress callbacks and completion are each re-posted to the UI thread, and both are dropped
     * when the fragment has no activity, so a detached fragment neither animates nor posts
     * results.
     */
    private void startSpeedTest(){
        if (AppContext.context == null) {
            AppContext.context = Application.getAppContext();
        }

        AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                "Run Speedtest", getNetworkType(), -1);

        final MeasurementContext measContext = new MeasurementContext("manual", MeasurementType.Type.SPEED, null, true);
        testStartTime = System.currentTimeMillis();
        measContext.setInstructionTime(testStartTime);
        // onSpeedTestStateChanged touches views, so each callback is marshalled onto the UI thread
        // with runOnUiThread.
        measContext.setResultCallback(new ResultCallback() {
            @Override
            public void onResult(final SpeedTestStats progressStats, final TestState state) {
                if(SpeedtestFragment.this.getActivity() != null){
                    SpeedtestFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SpeedtestFragment.this.onSpeedTestStateChanged(progressStats, state);
                        }
                    });
                }
            }
        });
        speedTestRunner = new SpeedTestRunner();
        // Completion is handled apart from the JUST_COMPLETED state: this listener posts results
        // while the state callback drives the final animation.
        speedTestRunner.addListener(new MeasurementCompletionListener() {
            @Override
            public void onMeasurementComplete() {
                final Activity activity = SpeedtestFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SpeedtestFragment.this.postResults();
                        }
                    });
                }
            }
        });
        speedTestRunner.attach(measContext);
        if(navigationHost != null){
            navigationHost.update();
        }
    }


    /**
     * The cast requires an AppCompatActivity host; a missing action bar is skipped.
     */
    private void setActionBarTitle(String label) {
        final ActionBar actionBar = ((AppCompatActivity)
                getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(label);
        }
    }


    /**
     * Sets each circle's full-scale value from the rating thresholds. The meteors get a maximum of
     * 1, matching the value of 1 that resetMeteor gives them.
     */
    private void setMaxValues(){

        if(!Utils.isFragmentAttached(this)){
            return;
        }

        pingMeteor.setMaxValue(1);
        poorPingValue = (int) performanceRater.getRequirement(PerformanceRating.POOR).getMaxLatency();
        awesomePingValue = (int) performanceRater.getRequirement(PerformanceRating.AWESOME).getMaxLatency();
        // The ping circle spans the gap between the POOR and AWESOME latency limits. Example:
        // limits of 150 and 30 give a range of 120, with 30 passed on separately as the awesome
        // value.
        circlePing.setMaxValue(poorPingValue - awesomePingValue);
        circlePing.setMaxAwesomePingValue(awesomePingValue);

        // Dividing by 1000 rescales the threshold for the circle: a minimum download of 20000
        // gives a full-scale value of 20, and the int cast drops any fraction, so 20999 also gives
        // 20.
        awesomeDownloadValue = (int) (performanceRater.getRequirement(PerformanceRating.AWESOME).getMinDownload() / 1000);
        downloadMeteor.setMaxValue(1);
        circleDownload.setMaxValue(awesomeDownloadValue);

        awesomeUploadValue = (int) (performanceRater.getRequirement(PerformanceRating.AWESOME).getMinUpload() / 1000);
        uploadMeteor.setMaxValue(1);
        circleUpload.setMaxValue(awesomeUploadValue);
    }


    /**
     * First phase: shows the ping circle and label, brings the ping meteor in from the right edge
     * where resetLayout parked it to a 30 dp translation, and puts the progress bar into
     * indeterminate mode in the accent colour before starting the simulated ping count.
     */
    private void startPingTest(){
        if(!Utils.isFragmentAttached(this)){
            return;
        }

        setActionBarTitle(getString(R.string.testing_ping));
        circlePing.setAlpha(1f);
        labelPing.setAlpha(1.0f);
        pingMeteor.start();
        fadeView(pingMeteor, 1f, 300);
        pingMeteor.animate()
                .translationX(Utils.dpToPx(getContext(), 30))
                .setDuration(900)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        progressBar.setAlpha(1.0f);
        progressBar.setColor(accentColor);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(true);
        progressBar.setProgress(2000);
        startPingAnimation();
    }


    /**
     * Second phase, entered from DL_PREPARING: stops the ping meteor and the ping count, moves the
     * ping circle and label to the right column, and starts the poll loop and a fresh 10 s
     * progress sweep.
     */
    private void startDownloadTest(){
        if(!Utils.isFragmentAttached(this)){
            return;
        }

        pingMeteor.stop();
        downloadMeteor.start();

        // Cancelling the ping count stops it from overwriting the ping circle now that
        // DL_PREPARING has drawn the measured latency.
        if(pingAnimator != null && pingAnimator.isRunning()){
            pingAnimator.cancel();
        }

        if(progressAnimator != null && progressAnimator.isRunning()){
            progressAnimator.cancel();
        }

        // Centres the circle at four fifths of the card width. Example: a 1000 px card and a 200
        // px circle give x = 1000 - 200 - 100 = 700.
        circlePing.animate()
                .x(cardWidth - (cardWidth / 5) - (circlePing.getWidth() / 2))
                .setDuration(500)
                .start();
        labelPing.animate()
                .x(cardWidth - (cardWidth / 5) - (labelPing.getWidth() / 2))
                .setDuration(500)
                .start();

        setActionBarTitle(getString(R.string.testing_download));
        // handler.post runs the first poll at once; it then repeats every 1034 ms and drives
        // updateDownloadProgress while the state is DL_RUNNING.
        handler.post(pollRunnable);
        setViewAlpha(pingMeteor, 0f);
        fadeView(downloadMeteor, 1f, 300);
        downloadMeteor.animate()
                .translationY(-50f)
                .setDuration(900)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        fadeView(circleDownload, 1f, 300);
        fadeView(labelDownload, 1f, 300);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        progressBar.setColor(accentColor);
        scheduleProgressAnimation();
    }


    /**
     * Third phase, entered from UL_STARTED: swaps the download meteor for the upload meteor, moves
     * the download circle to the left column and restarts the progress sweep; the upload circle
     * stays in the centre where resetLayout placed it.
     */
    private void startUploadTest(){
        if(!Utils.isFragmentAttached(this)){
            return;
        }

        downloadMeteor.stop();
        uploadMeteor.start();
        setActionBarTitle(getString(R.string.testing_upload));
        setViewAlpha(downloadMeteor, 0f);
        fadeView(uploadMeteor, 1f, 300);
        uploadMeteor.animate()
                .translationY(0f)
                .setDuration(900)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        // Centres the download circle at one fifth of the card width. Example: a 1000 px card and
        // a 200 px circle give x = 200 - 100 = 100.
        circleDownload.animate()
                .x((cardWidth / 5) - (circleDownload.getWidth() / 2))
                .setDuration(500)
                .start();
        labelDownload.animate()
                .x((cardWidth / 5) - (labelDownload.getWidth() / 2))
                .setDuration(500)
                .start();
        fadeView(circleUpload, 1f, 300);
        fadeView(labelUpload, 1f, 300);
        // cancel leaves the bar where the download sweep stopped, and progress is set back to 0
        // before the next sweep.
        if(progressAnimator != null && progressAnimator.isRunning()){
            progressAnimator.cancel();
        }
        progressBar.setColor(accentColor);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        scheduleProgressAnimation();
    }

    /**
     * Hands the finished runner to ResultsPostTask and acts on the id and result it reports. The
     * id feeds lastTestId so the app list's click gate opens, and the host receives the result
     * only when it implements ResultsHost.
     */
    private void postResults(){
        if(!Utils.isFragmentAttached(this)){
            return;
        }
        new ResultsPostTask(speedTestRunner, new ResultsPostTask.ResultsListener() {
            @Override
            public void onResult(final long id, SpeedTestResult result) {
                lastTestId = id;
                appAdapter.showPerformanceViews();
                appAdapter.setResult(result);
                uploadMeteor.stop();
                if(resultsHost != null){
                    resultsHost.onResultReady(result);
                    if(result != null){
                        // The label is a prefix: a Wi-Fi label followed by ": " for TYPE_WIFI and
                        // empty for any other type, so the display name then stands alone.
                        String type = getConnectionLabel(result.getConnectionType());
                        connectionNameText.setText(type + result.getDisplayName());
                    }
                }
            }
        }).execute();
    }


    /**
     * getString throws IllegalStateException when the fragment is not attached; that is caught and
     * logged, and the empty label is returned.
     */
    private String getConnectionLabel(int type){
        String label = "";
        try{
            switch (type){
                case ConnectivityManager.TYPE_WIFI:
                    label = getString(R.string.connection_wifi) + ": ";
                    break;
            }

        }catch (IllegalStateException t){
            Logger.logExceptionWithTag("SpeedtestFragment", t);
        }
        return label;
    }


    /**
     * Runs on the UI thread. Every call stores the latest progress and state before branching, and
     * pollRunnable reads them. Where isDone() is true, the phase's meteor is faded out and the next
     * phase's UI is not started.
     */
    private void onSpeedTestStateChanged(final SpeedTestStats progressStats, final TestState state) {

        speedTestProgress = progressStats;
        testState = state;

        switch (state) {
            case NOT_STARTED:
                Logger.debug("SpeedtestFragment", "[speed] NOT_STARTED");
                break;
            case PRE_TEST_RUNNING:
                Logger.debug("SpeedtestFragment", "[speed] PRE_TEST_RUNNING");
                break;
            case PING_RUNNING:
                Logger.debug("SpeedtestFragment", "[speed] PING_RUNNING");
                // testState was just set to state, so isDone() reports whether this reported state
                // itself is flagged as done; the ping meteor is then faded rather than moving on.
                if (testState.isDone()) {
                    Logger.logSection("SpeedtestFragment", "Error in ping");
                    setViewAlpha(pingMeteor, 0f);

                }
                break;
            case DL_PREPARING:
                Logger.debug("SpeedtestFragment", "[speed] DL_PREPARING");
                // Animate ping circle
                updatePingProgress(speedTestProgress.minHostLatency());

                // The ping circle first shows the runner's minimum host latency; the download
                // phase starts only when this state is not flagged as done, and otherwise the
                // download meteor is faded.
                if (testState.isDone()) {
                    setViewAlpha(downloadMeteor, 0f);

                }

                if (!testState.isDone()) {
                    startDownloadTest();
                }
                break;
            case DL_STARTED:
                Logger.debug("SpeedtestFragment", "[speed] DL_STARTED");
                // DL_STARTED redraws the minimum host latency, so a value that changed after
                // DL_PREPARING still reaches the ping circle.
                updatePingProgress(speedTestProgress.minHostLatency());
                break;
            case DL_RUNNING:
                Logger.debug("SpeedtestFragment", "[speed] DL_RUNNING");
                if (testState.isDone()) {
                    setViewAlpha(downloadMeteor, 0f);

                }
                break;
            case UL_PREPARING:
                Logger.debug("SpeedtestFragment", "[speed] UL_PREPARING");
                // Entering upload preparation draws the download figure once more, since the poll
                // may have last run up to 1034 ms earlier.
                updateDownloadProgress();
                if (testState.isDone()) {
                    Toast.makeText(getContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
                    setViewAlpha(uploadMeteor, 0f);
                }
                break;
            case UL_STARTED:
                Logger.debug("SpeedtestFragment", "[speed] UL_STARTED");
                // The upload UI starts at UL_STARTED rather than UL_PREPARING; a done-flagged
                // UL_STARTED only fades the upload meteor.
                if(testState.isDone()){
                    setViewAlpha(uploadMeteor, 0f);
                }else{
                    startUploadTest();
                }
                break;
            case UL_RUNNING:
                Logger.debug("SpeedtestFragment", "[speed] UL_RUNNING");
                break;
            case JUST_COMPLETED:
                Logger.debug("SpeedtestFragment", "[speed] JUST_COMPLETED");
                // The final upload figure is drawn before showResults, because showResults removes
                // the poll that would otherwise draw it.
                updateUploadProgress();
                // Now just show the speedResults
                showResults();
                break;
            case ALREADY_COMPLETED:
                Logger.debug("SpeedtestFragment", "[speed] ALREADY_COMPLETED");

                break;
            default:
                break;
        }
    }


    /**
     * Short fade used to hide or show views: 100 ms with no start delay.
     */
    private void setViewAlpha(View view, final float alpha){
        fadeView(view, alpha, 100);
    }


    private void fadeView(View view, final float alpha, final int duration){
        fadeViewWithDelay(view, alpha, duration, 0);
    }


    /**
     * Passing a delay of 0 matters: a view's ViewPropertyAnimator keeps the start delay from its
     * previous animation, such as the 300 ms that showResultsLayout sets on layoutHeader, and
     * would otherwise reuse it.
     */
    private void fadeViewWithDelay(View view, final float alpha, final int duration, final int delay){
        view.animate()
                .alpha(alpha)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();
    }


    /**
     * Replaces any pending sweep start with a new one 50 ms later, so two quick phase changes
     * queue only one progressRunnable.
     */
    private void scheduleProgressAnimation() {
        if(!Utils.isFragmentAttached(this)){
            return;
        }

        handler.removeCallbacks(progressRunnable);
        handler.postDelayed(progressRunnable, 50);
    }


    /**
     * Called from the poll and at UL_PREPARING. Reads the trimmed download speed, clamps negatives
     * to 0, fills circleDownload against the AWESOME threshold and recolours the circle, label,
     * meteor and progress bar by its rating. Any exception is logged, so a bad reading does not
     * escape into the poll loop.
     */
    private void updateDownloadProgress(){
        long download = 0;

        if(!Utils.isFragmentAttached(this)){
            return;
        }

        // The pending mark is set once; later polls see isPending() and skip both the mark and
        // this extra log line.
        if (!speedTestProgress.isPending()) {
            speedTestProgress.setPending();
            Logger.debug("SpeedtestFragment", "speed: " + speedTestProgress.dlSpeedTrimmed());
        }
        try{
            download = speedTestProgress.dlSpeedTrimmed();
            Logger.debug("SpeedtestFragment", "[speed] download: " + download);

            if (download < 0) {
                download = 0;
            }

            Utils.updateCircle(Application.getAppContext(),
                    circleDownload, awesomeDownloadValue,
                    download, true);
            currentPerformance = performanceRater.ratingFor(download,
                    PerformanceRequirement.MeasurementType.DOWNLOAD);
            currentColor = SpeedColors.INSTANCE.colorFor(currentPerformance);
            circleDownload.animateColor(currentColor, 100);
            labelDownload.setPerformance(
                    performanceRater.ratingFor(download,
                            PerformanceRequirement.MeasurementType.DOWNLOAD));
            downloadMeteor.animateColor(currentColor);
            // A 900 ms colour change nearly fills the 1034 ms poll gap, so each change finishes
            // before the next reading arrives.
            progressBar.setColorChangeAnimationDuration(900);
            progressBar.animateColor(currentColor);
        }catch (Exception e){
            Logger.logExceptionWithTag("SpeedtestFragment", e);
        }

    }


    /**
     * Upload counterpart of updateDownloadProgress, reading getSpeed() and rating against the
     * upload threshold; only Resources.NotFoundException and NullPointerException are caught here.
     */
    private void updateUploadProgress(){
        long upload = 0;

        if(!Utils.isFragmentAttached(this)){
            return;
        }

        // markComplete is applied at most once, on the first call that finds the stats not
        // complete.
        if (!speedTestProgress.isComplete()) {
            speedTestProgress.markComplete();
        }
        try{
            upload = speedTestProgress.getSpeed();
            Logger.debug("SpeedtestFragment", "[speed] upload: " + upload);
            if (upload < 0) {
                upload = 0;
            }
            Utils.updateCircle(Application.getAppContext(),
                    circleUpload, awesomeUploadValue,
                    upload, true);
            currentPerformance = performanceRater.ratingFor(upload,
                    PerformanceRequirement.MeasurementType.UPLOAD);
            currentColor = SpeedColors.INSTANCE.colorFor(currentPerformance);
            circleUpload.animateColor(currentColor, 100);
            labelUpload.setPerformance(
                    performanceRater.ratingFor(upload,
                            PerformanceRequirement.MeasurementType.UPLOAD));
            uploadMeteor.animateColor(currentColor);
            progressBar.setColorChangeAnimationDuration(900);
            progressBar.animateColor(currentColor);
        }catch (Resources.NotFoundException e){
            Logger.logExceptionWithTag("SpeedtestFragment", e);
        }catch (NullPointerException e){
            Logger.logExceptionWithTag("SpeedtestFragment", e);
        }
    }


    /**
     * Draws a latency value on the ping circle and recolours the circle, label, meteor and the
     * indeterminate progress drawable by its LATENCY rating. It is called about every 97 ms by the
     * ping count and again at DL_PREPARING and DL_STARTED.
     */
    private void updatePingProgress(int ping){

        if(!Utils.isFragmentAttached(this)){
            return;
        }

        try{
            circlePing.animateValue(ping);
            // Colour transitions are cut to 30 ms so they keep pace with the ping count's roughly
            // 97 ms steps.
            circlePing.setColorChangeAnimationTime(30);
            currentPerformance = performanceRater.ratingFor(ping, PerformanceRequirement.MeasurementType.LATENCY);
            currentColor = SpeedColors.INSTANCE.colorFor(currentPerformance);
            circlePing.animateColor(currentColor);
            labelPing.setPerformance(performanceRater.ratingFor(ping, PerformanceRequirement.MeasurementType.LATENCY));
            pingMeteor.setColorAnimationTime(30);
            pingMeteor.animateColor(currentColor);
            progressBar.setColorChangeAnimationDuration(30);

            // During ping the bar is indeterminate, so the tint goes onto its indeterminate
            // drawable rather than through animateColor.
            progressBar.getIndeterminateDrawable().setColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP);
        }catch (Resources.NotFoundException e){
            Logger.logExceptionWithTag("SpeedtestFragment", e);
        }catch (NullPointerException e){
            Logger.logExceptionWithTag("SpeedtestFragment", e);
        }
    }


    /**
     * Final step after JUST_COMPLETED: stops the poll, the progress sweep and the three meteors,
     * moves the circles up into the results layout, brings back the bars and the start-again
     * button, and releases the keep-screen-on flag that startTest set.
     */
    private void showResults(){
        if(!Utils.isFragmentAttached(this)){
            return;
        }

        setActionBarTitle(getString(R.string.speed_test_results));
        setViewAlpha(uploadMeteor, 0f);
        progressBar.setAlpha(0.0f);
        btStartTestAgain.setEnabled(true);
        btStartTestAgain.setClickable(true);
        handler.removeCallbacks(pollRunnable);

        if(progressAnimator != null && progressAnimator.isRunning()){
            // end() jumps the bar to its final value instead of freezing it, although the bar is
            // already transparent at this point.
            progressAnimator.end();
        }

        pingMeteor.stop();
        downloadMeteor.stop();
        uploadMeteor.stop();

        showResultsLayout();

        setUiEnabled(true);
        final DialogManager dialogManager = DialogManager.getInstance();
        if (dialogManager != null) {
            dialogManager.dismissCurrent();
        }
        setKeepScreenOn(false);
    }


    /**
     * Clears the previous results before a repeat test: the circles, the app list and the refresh
     * prompt slide about one card width right in a staggered order while the header, button and
     * text fade out. startTest's 800 ms wait lets this finish before resetLayout snaps everything
     * back.
     */
    private void animateContentIn(){

        final FlyAnimator animator = new FlyAnimator(getContext());

        final AccelerateDecelerateInterpolator BOTH = new AccelerateDecelerateInterpolator();
        final DecelerateInterpolator OUT = new DecelerateInterpolator();

        // Example timing: ping leaves after 20 ms over 100 ms, upload after 120 ms over 200 ms,
        // download after 220 ms over 300 ms; the list and prompt move after 20 ms over 500 ms, so
        // all of them are done by 520 ms.
        final int ANIMATION_TIME = 20;
        final int OFFSET_TIME = 100;
        final int CIRCLES_TRANSLATION = cardWidth;

        // Ping's target x is cardWidth itself, the card's right edge, while upload, list and
        // prompt add cardWidth to their current x, and download goes to cardWidth minus 10 px.
        animator.moveTo(circlePing,
                CIRCLES_TRANSLATION,
                circlePing.getY(),
                ANIMATION_TIME,
                100,
                null,
                BOTH);

        animator.moveTo(circleUpload,
                CIRCLES_TRANSLATION + circleUpload.getX(),
                circleUpload.getY(),
                ANIMATION_TIME + OFFSET_TIME,
                200,
                null,
                BOTH);

        animator.moveTo(circleDownload,
                CIRCLES_TRANSLATION - 10f,
                circleDownload.getY(),
                ANIMATION_TIME + 2 * OFFSET_TIME,
                300,
                null,
                OUT);

        animator.moveTo(recyclerView,
                CIRCLES_TRANSLATION + recyclerView.getX(),
                recyclerView.getY(),
                ANIMATION_TIME,
                500,
                null,
                BOTH);

        animator.moveTo(layoutRefreshTest,
                CIRCLES_TRANSLATION + layoutRefreshTest.getX(),
                layoutRefreshTest.getY(),
                ANIMATION_TIME,
                500,
                null,
                BOTH);

        // Header text, add-more button, connection text and start-again button drift sideways
        // while fading to 0 over 360 ms.
        animator.moveTo(headerText, 150f, headerText.getY(), ANIMATION_TIME, 360, null, OUT);
        animator.moveTo(addMoreButton, cardWidth - addMoreButton.getWidth() / 2, addMoreButton.getY(), ANIMATION_TIME, 360, null, OUT);
        animator.moveTo(connectionNameText, 150f, connectionNameText.getY(), ANIMATION_TIME, 360, null, OUT);
        animator.moveTo(btStartTestAgain, cardWidth - btStartTestAgain.getWidth() / 2, btStartTestAgain.getY(), ANIMATION_TIME, 360, null, OUT);

        fadeViewWithDelay(headerText, 0f, 360, ANIMATION_TIME);
        fadeViewWithDelay(addMoreButton, 0f, 360, ANIMATION_TIME);
        fadeViewWithDelay(layoutHeader, 0f, 360, ANIMATION_TIME);
        fadeViewWithDelay(connectionNameText, 0f, 360, ANIMATION_TIME);
        fadeViewWithDelay(btStartTestAgain, 0f, 360, ANIMATION_TIME);
        // The list fades only to 0.2, so the alpha == 1 tests in onMonsterClick and
        // showPendingDialog fail from here until showResultsLayout restores full opacity.
        fadeViewWithDelay(recyclerView, 0.2f, 500, ANIMATION_TIME);
    }


    /**
     * Entry point for the start button, the start-again button and the activity-result path. It
     * may divert to the data usage warning; otherwise it hides the bars, keeps the screen on,
     * animates the card or the old results out, and after 800 ms starts the measurement and resets
     * the layout.
     */
    public void startTest() {

        // Example: with the flag unset, five tests in the last hour and a mobile connection, the
        // first tap shows the warning and returns without testing; the next tap skips this check
        // because dataUsageDialogShown is now true.
        if (!dataUsageDialogShown && !AppPreferences.getInstance().getFlag("pref_monster_dialog_data_usage")) {
            List speedTestsLastHour = SpeedDatabase.getInstance().getSince(DateTimeUtils.TimePeriod.HOUR);

            if (speedTestsLastHour.size() >= 5 && Utils.isMobileConnected(getContext())) {

                dataUsageDialogShown = true;

                showDataUsageDialog();

                return;
            }
        }

        if(!canRunTest()){
            showPermissionDialog();
            return;
        }
        final DialogManager dialogManager = DialogManager.getInstance();
        if (dialogManager != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogManager.showNext();
                }
            }, 300);
        }
        setUiEnabled(false);
        setKeepScreenOn(true);
        btStartTestAgain.setEnabled(false);
        btStartTestAgain.setClickable(false);

        // On the first run the start button and intro circles disappear and the card slides up
        // over 800 ms; on later runs the previous results are pushed out instead.
        if(firstRun){
            firstRun = false;
            btStartTest.setVisibility(View.GONE);
            introCirclePing.setAlpha(0);
            introCircleDownload.setAlpha(0);
            introCircleUpload.setAlpha(0);
            cardSpeedTest.setVisibility(View.VISIBLE);
            cardSpeedTest.animate()
                    .translationY(0f)
                    .setDuration(800)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                        }
                    })
                    .start();
        }else{
            animateContentIn();
        }

        // The 800 ms matches the card slide. startSpeedTest runs first so callbacks have a runner
        // to report through, setMaxValues comes before resetLayout, and startPingTest comes last
        // so it fades in views that resetLayout has just hidden.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startSpeedTest();
                setMaxValues();
                resetLayout();
                startPingTest();
            }
        }, 800);
    }


    /**
     * Flies a circle straight up over 600 ms, keeping its x, so the left, centre and right columns
     * stay as the phases left them.
     */
    private void animateCircleToTop(Circle circle, int delay){
        FlyAnimator animator = new FlyAnimator(getContext());
        // Example: a header height of 100, a fakeView height of 200 at y 150 and a circle height
        // of 160 give 100 + 100 - 150 - 40 = 10, which the clamp raises to 100 so the circle's top
        // stays at or below the header height.
        float newY = layoutResultHeader.getHeight() + fakeView.getHeight() / 2f - fakeView.getY() - circle.getHeight() / 4f;
        if(newY < layoutResultHeader.getHeight()){
            newY = layoutResultHeader.getHeight();
        }
        animator.moveTo(circle, circle.getX(), newY, delay, 600);
    }


    /**
     * Reveals the results: the circles rise in the order ping, upload, download at 0, 200 and 400
     * ms, the headers fade in after 300 ms, the app list slides in from the right after 700 ms,
     * and the phase labels vanish in 50 ms.
     */
    private void showResultsLayout(){
        progressBar.setVisibility(View.GONE);
        animateCircleToTop(circlePing, 0);
        animateCircleToTop(circleUpload, 200);
        animateCircleToTop(circleDownload, 400);
        layoutResultHeader.animate()
                .alpha(1)
                .setDuration(600)
                .setStartDelay(300)
                .start();
        // layoutHeader snaps to x 0 while still transparent from resetLayout, so it appears by
        // fading rather than sliding.
        layoutHeader.setX(0);
        layoutHeader.animate()
                .alpha(1f)
                .setDuration(600)
                .setStartDelay(300)
                .start();
        recyclerView.animate()
                .alpha(1f)
                .setInterpolator(new DecelerateInterpolator())
                .translationX(0)
                .setDuration(750)
                .setStartDelay(700)
                .start();
        fadeView(labelPing, 0f, 50);
        fadeView(labelDownload, 0f, 50);
        fadeView(labelUpload, 0f, 50);
    }


    /**
     * Returns a circle and its label to the hidden, centred start of a phase, at zero value in the
     * accent colour, with the label set to POOR.
     */
    private void resetCircle(Circle circle, CircularTextView label){
        circle.setValue(0f);
        circle.setAlpha(0f);
        circle.setX(cardWidth / 2 - circle.getWidth() / 2);
        // The circle sits above its label, 1.5 bottom margins from the card bottom. Example: a
        // 1200 px card, a 200 px circle, a 60 px label and a 40 px margin give y = 1200 - 200 - 60
        // - 60 = 880.
        circle.setY(cardHeight - circle.getHeight() - label.getHeight() - marginBottom * 1.5f);
        circle.setColor(accentColor);
        label.setAlpha(0f);
        label.setX(cardWidth / 2 - label.getWidth() / 2);
        label.setPerformance(PerformanceRating.POOR);
    }


    /**
     * Hides the meteor, restores the accent colour and a value of 1, and restarts its animation by
     * stopping it before starting it.
     */
    private void resetMeteor(Meteor meteor){
        meteor.setAlpha(0f);
        meteor.setColor(accentColor);
        meteor.setGradientColor(accentColor);
        meteor.setValue(1);
        meteor.stop();
        meteor.start();
    }


    /**
     * Returns the circles, labels, meteors and progress bar to their hidden pre-phase state, makes
     * the header text, connection text and buttons opaque again, and parks the header and list one
     * card width to the right. It needs the card size from the layout listener.
     */
    private void resetLayout(){

        if(!Utils.isFragmentAttached(this)){
            return;
        }

        setActionBarTitle(getString(R.string.app_name));
        resetCircle(circlePing, labelPing);
        resetCircle(circleDownload, labelDownload);
        resetCircle(circleUpload, labelUpload);

        resetMeteor(pingMeteor);
        // Each meteor waits off its entry side: ping at the right edge a third of the way down,
        // download above the card, upload flush with the card bottom.
        pingMeteor.setX(cardWidth);
        pingMeteor.setY(cardHeight / 3);
        resetMeteor(downloadMeteor);
        downloadMeteor.setY(-300);
        resetMeteor(uploadMeteor);
        uploadMeteor.setY(cardHeight - uploadMeteor.getHeight() );

        progressBar.setProgress(0);
        progressBar.setAlpha(0.0f);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setColor(accentColor);

        layoutResultHeader.setAlpha(0);
        int margin = Utils.dpToPx(getContext(), 20);

        int x = margin;
        // In right-to-left layouts the text is aligned to the right edge instead. Example: a 1000
        // px header, 300 px text and a 60 px margin give x = 640 instead of 60.
        if (isRtl) {
            x = layoutResultHeader.getWidth() - connectionNameText.getWidth() - margin;
        }

        connectionNameText.setX(x);
        connectionNameText.setAlpha(1f);
        // The sign flips with layout direction, so both buttons get the same offset toward the
        // matching side in either direction.
        final float translation = isRtl ? buttonRightMargin : -buttonRightMargin;
        btStartTestAgain.setTranslationX(translation);
        btStartTestAgain.setAlpha(1f);
        btStartTestAgain.setEnabled(false);
        btStartTestAgain.setClickable(false);

        layoutHeader.setAlpha(0f);
        layoutHeader.setX(cardWidth);
        recyclerView.setAlpha(0f);
        recyclerView.setX(cardWidth);
        layoutRefreshTest.setVisibility(View.GONE);
        layoutRefreshTest.setTranslationX(0);

        x = margin;
        if (isRtl) {
            x = layoutResultHeader.getWidth() - headerText.getWidth() - margin;
        }

        headerText.setX(x);
        headerText.setAlpha(1f);
        addMoreButton.setTranslationX(translation);
        addMoreButton.setAlpha(1f);
    }


    private void startPingAnimation() {

        if(!Utils.isFragmentAttached(this)){
            return;
        }

        // Steps through 1..30 over 2800 ms, about one new integer every 97 ms (2800 / 29), and
        // acts only when the integer changes. While isRunning() holds and the last step has not been
        // reached, each step shows a RandomDelay value near the current base. On step 30, or once
        // isRunning() no longer holds, minHostLatency() is read and becomes both the new base and the value drawn.
        pingAnimator = ValueAnimator.ofInt(1, 30).setDuration(2800);
        final Utils.RandomDelay delay = new Utils.RandomDelay(0.10f, 0.10f);
        pingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            int value = -1;

            int baseValue = -1;

            long randomValue = -1L;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                value = (Integer) animation.getAnimatedValue();

                if (value != lastAnimatedValue) {

                    lastAnimatedValue = value;

                    // speedTestProgress stays null until the runner's first callback, so steps
                    // before then draw nothing.
                    if (speedTestProgress != null) {
                        if (speedTestProgress.isRunning() && value != 30) {
                            randomValue = delay.nextDelay();
                            updatePingProgress((int) randomValue);
                        } else {
                            speedTestProgress.startTest();
                            baseValue = speedTestProgress.minHostLatency();
                            delay.setBaseValue(baseValue);
                            updatePingProgress(baseValue);
                        }
                    }
                }
            }
        });
        pingAnimator.setInterpolator(new LinearInterpolator());
        pingAnimator.start();
    }


    /**
     * Chooses by the visible state: when the start button is shown it opens the start tip without
     * a skip button, when the app list is fully opaque it opens the apps tip, and in any other
     * state it only sets a dismissing primary button on the shared dialog.
     */
    public void onMonsterClick() {
        if(btStartTest.getVisibility() == View.VISIBLE){
            AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                    "Clicked monster", "Show test start dialog", -1);
            showStartDialog(true);
        } else if(recyclerView != null && recyclerView.getAlpha() == 1){
            AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                    "Clicked monster", "Show apps dialog", -1);
            showAppsDialog();
        }else {
            AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Clicked monster",
                    "Show general info dialog", -1);
            MonsterDialog.getInstance().setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MonsterDialog.getInstance().dismiss();
                }
            });
        }
    }


    /**
     * Waits until DialogManager reports ready, then builds the tip on the shared MonsterDialog
     * anchored to the start button. Each of its buttons sets the run-speedtest flag, so
     * showPendingDialog does not offer it again.
     */
    private void showStartDialog(final boolean manual){

        if(!Utils.isFragmentAttached(this)){
            return;
        }

        DialogManager.getInstance().whenReady(new DialogReadyCallback() {
            @Override
            public void onReady() {
                monsterDialog = MonsterDialog.getInstance();
                monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        monsterDialog.dismiss();
                        AppPreferences.getInstance().setFlag("pref_monster_dialog_run_speedtest");
                    }
                });
                // Only the automatic tip, where manual is false as from showPendingDialog, gets a
                // skip button, and that button also turns automatic tips off.
                if(!manual){
                    monsterDialog.setSecondaryButton(getString(R.string.skip), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppPreferences.getInstance().setFlag("pref_monster_dialog_run_speedtest");
                            AppPreferences.getInstance().setMonsterTipsEnabled(false);
                            AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment",
                                    "Monster auto tips turned off", "Start test dialog", -1);
                            monsterDialog.dismiss();
                        }
                    });
                }
                monsterDialog.showFrom(btStartTest);
            }
        });
    }


    /**
     * Fills the shared dialog with the data usage warning and a don't-show-again checkbox. Either
     * button sets the persistent flag only when the box is checked, and the secondary button also
     * opens the data usage settings.
     */
    private void showDataUsageDialog(){

        monsterDialog = MonsterDialog.getInstance();

        final View content = new DialogViewFactory().createView();

        final CheckBox dontShowAgain = (CheckBox) content.findViewById(R.id.cbDontShowAgain);

        monsterDialog.setPrimaryButton(getResources().getString(R.string.got_it), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Monster dialog data usage", "Got it", -1);

                if (dontShowAgain.isChecked()) {
                    AppPreferences.getInstance().setFlag("pref_monster_dialog_data_usage");
                }

                monsterDialog.dismiss();
            }
        });

        monsterDialog.setSecondaryButton(getString(R.string.data_usage_button_secondary), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.INSTANCE.sendEvent("SpeedtestFragment", "Monster dialog data usage", "Check usage", -1);
                if(dontShowAgain.isChecked()){
                    AppPreferences.getInstance().setFlag("pref_monster_dialog_data_usage");
                }
                monsterDialog.dismiss();
                Utils.openDataUsageSettings(getContext());
            }
        });

        monsterDialog.setContent(getString(R.string.data_usage_title), getString(R.string.data_usage_explanation), content);
    }


    /**
     * Shows the app performance tip anchored to the app list once dialogs are ready; dismissing it
     * sets the apps flag and leaves automatic tips off.
     */
    private void showAppsDialog(){

        if(!Utils.isFragmentAttached(this)){
            return;
        }

        DialogManager.getInstance().whenReady(new DialogReadyCallback() {
            @Override
            public void onReady() {
                monsterDialog = MonsterDialog.getInstance();
                monsterDialog.setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        monsterDialog.dismiss();
                        AppPreferences.getInstance().setFlag("pref_monster_dialog_apps");
                        if(AppPreferences.getInstance().areMonsterTipsEnabled()){
                            AppPreferences.getInstance().setMonsterTipsEnabled(false);
                        }
                    }
                });

                // The opacity is checked again inside the callback because the list may have begun
                // fading between the request and readiness.
                if(recyclerView != null && recyclerView.getAlpha() == 1){
                    recyclerView.setTag(new DialogTagData(
                            getString(R.string.monster_dialog_app_performance_title),
                            getString(R.string.monster_dialog_app_performance_message)));
                    monsterDialog.showFrom(recyclerView, new DialogAnimatorBuilder().build());
                }
            }
        });
    }


    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the host window: startTest sets it and showResults
     * clears it. A null activity or window is ignored.
     */
    private void setKeepScreenOn(final boolean keepOn) {

        final Activity activity = getActivity();
        if (activity != null) {
            final Window win = activity.getWindow();
            if (win != null) {
                if (keepOn) {
                    win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }


    /**
     * Forwards to MainActivity only; other hosts are ignored.
     */
    private void setTabSwipeEnabled(final boolean enabled) {
        final FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).setTabSwipeEnabled(enabled);
        }
    }


    /**
     * Hides or shows both bars together; startTest hides them for the whole test.
     */
    private void setUiEnabled(final boolean show) {
        setTopBarVisible(show);
        setBottomBarVisible(show);
    }


    /**
     * Tab swiping follows the top bar only when the swipe-tabs preference is on; otherwise it is
     * left as it was.
     */
    private void setTopBarVisible(final boolean enable) {
        final FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).setTopBarVisible(enable);
            if (AppPreferences.getInstance().isSwipeTabs()) {
                ((MainActivity) activity).setTabSwipeEnabled(enable);
            }
        }
    }


    /**
     * Menu swiping follows the bottom bar only when the swipe-menu preference is on.
     */
    private void setBottomBarVisible(final boolean enable) {
        final FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).setBottomBarVisible(enable);
            if (AppPreferences.getInstance().isSwipeMenu()) {
                ((MainActivity) activity).setMenuSwipeEnabled(enable);
            }
        }
    }


    /**
     * When the fragment is not attached, the dialog is retried once after 1 s. That retry does
     * not recheck the state.
     */
    public void checkDialogsOnResume() {
        if (!Utils.isFragmentAttached(this)) {
            delayShowDialogs();
        } else {
            showPendingDialog();
        }
    }


    /**
     * new Handler() binds to the calling thread's Looper, so the retry runs on the thread that
     * called checkDialogsOnResume.
     */
    private void delayShowDialogs() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showPendingDialog();
            }
        }, 1000);
    }


    /**
     * Makes the same three-way choice as onMonsterClick, but each tip shows only while its flag is
     * unset, and when automatic tips are off DialogManager.showAll is called instead.
     */
    private void showPendingDialog() {
        if (btStartTest.getVisibility() == View.VISIBLE) {
            if (!AppPreferences.getInstance().getFlag("pref_monster_dialog_run_speedtest")) {
                if (AppPreferences.getInstance().areMonsterTipsEnabled()) {
                    showStartDialog(false);
                } else {
                    DialogManager.getInstance().showAll();
                }
            }
        } else if (recyclerView != null && recyclerView.getAlpha() == 1) {
            if (!AppPreferences.getInstance().getFlag("pref_monster_dialog_apps")) {
                if (AppPreferences.getInstance().areMonsterTipsEnabled()) {
                    showAppsDialog();
                } else {
                    DialogManager.getInstance().showAll();
                }
            }
        } else {
            MonsterDialog.getInstance().setPrimaryButton(getString(R.string.got_it), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MonsterDialog.getInstance().dismiss();
                }
            });
        }
    }
}
