/*
 * Lets the user rank up to six apps by dragging them between a four-column grid of available apps
 * and six fixed top slots, then returns a result code to the caller. onCreate loads every entry
 * and the ranked ones, fills the top slots by rank and, once the grid has been laid out, fills the
 * grid with each app not already ranked. The slots' touch listeners all read and write the same
 * drag fields on the activity. A long press lifts an app into a floating temp slot that follows
 * the finger. Release either drops it into an empty top slot or flies it back to the grid. Leaving
 * through the test button, the back key or Up saves the rank-indexed array and sets the result.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.animation.FlyAnimator;
import meteor.test.and.grade.internet.connection.speed.customviews.CustomScrollView;
import meteor.test.and.grade.internet.connection.speed.callback.AnimationEndListener;
import meteor.test.and.grade.internet.connection.speed.callback.DialogReadyCallback;
import meteor.test.and.grade.internet.connection.speed.callback.Refreshable;
import meteor.test.and.grade.internet.connection.speed.dialogs.DialogManager;
import meteor.test.and.grade.internet.connection.speed.dialogs.MonsterDialog;
import meteor.test.and.grade.internet.connection.speed.map.AppPreferences;
import meteor.test.and.grade.internet.connection.speed.utils.AnalyticsTracker;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.Utils;
import meteor.test.and.grade.internet.connection.speed.utils.ViewUtils;
import meteor.test.and.grade.internet.connection.speed.performance.AppEntry;
import meteor.test.and.grade.internet.connection.speed.performance.config.PerformanceConfig;
import meteor.test.and.grade.internet.connection.speed.storage.AppChoiceCache;

/**
 * Implements Refreshable so the dialog manager, given this activity in bindMonsterHelper, can call
 * refresh to show the explanation dialog.
 */
public class AppChooserActivity extends BaseActivity implements Refreshable {
    /**
     * Every entry, rebuilt in onCreate; the grid shows those not in selectedApps.
     */
    private List<AppEntry> allApps;
    /**
     * Ranked entries as loaded in onCreate and not changed afterwards, so finishWithResult can
     * compare the final choice against them.
     */
    private List<AppEntry> selectedApps = new ArrayList<AppEntry>();
    /**
     * Rebuilt from the top slots on each finish and used only for the result-code comparison.
     */
    private Set<AppEntry> chosenSet = new HashSet<AppEntry>();
    /**
     * Apps now in the top slots, indexed by rank 0..5, null where a slot is empty; this array is
     * what gets saved.
     */
    private AppEntry[] chosenApps;
    /**
     * The six top slots, indexed like chosenApps; after initSlots no entry is null.
     */
    private AppSlot[] slots;
    /**
     * Floating copy that shows the dragged app under the finger; it is hidden while no drag is
     * running.
     */
    private AppSlot tempSlot;

    private CustomScrollView scrollView;
    private GridLayout appGrid;

    /**
     * Gesture state written by the slot touch listeners; all slots share these fields.
     */
    private long dragStartTime;
    private long dragDuration;
    private float touchDownX;
    private float touchDownY;
    private float touchRawX;
    private float touchRawY;
    /**
     * Screen position of the touched slot at ACTION_DOWN, where a grid app flies back to after a
     * failed drop.
     */
    private int[] touchOrigin;
    /**
     * True from the long-press start until ACTION_UP.
     */
    private boolean dragging;
    private boolean dropBlocked;


    private DialogManager monsterManager;
    private ViewGroup rootView;
    private MonsterDialog monsterDialog;
    private Handler handler = new Handler();

    /**
     * Top slot a drag started from, or -1; reset on every ACTION_UP.
     */
    public int draggedIndex = -1;
    /**
     * Top slot under the finger during a drag, or -1; it is the drop target on release.
     */
    private int hoveredSlot = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_chooser);

        allApps = PerformanceConfig.rebuildEntries(this);

        // Get the list of chosen apps
        selectedApps = PerformanceConfig.getRankedEntries(this);

        setupToolbar();
        initSlots();
        setupGrid();
        setupTempSlot();
        setupRequestButton();
        setupTestButton();

        // Stored for onResume, which attaches the dialog manager to it.
        rootView = (ViewGroup) findViewById(R.id.activity_app_chooser);

        DialogManager.getInstance().whenReady(new DialogReadyCallback() {
            @Override
            public void onReady() {
                // Only while the Got it flag is unset is the dialog dismissed automatically two
                // seconds after the manager is ready; onStop cancels that pending dismissal.
                if(!AppPreferences.getInstance().getFlag("pref_monster_dialog_app_chooser")) {
                    handler.postDelayed(hideMonsterRunnable, 2000);
                }
            }
        });

    }

    private void initSlots() {
        chosenApps = new AppEntry[6];
        slots = new AppSlot[6];

        int[] slotViews = {
                R.id.appEmpty1,
                R.id.appEmpty2,
                R.id.appEmpty3,
                R.id.appEmpty4,
                R.id.appEmpty5,
                R.id.appEmpty6
        };

        // Slots, their views and chosenApps are all indexed by rank, so a gap in the stored ranks
        // stays an empty slot; an app whose rank is outside 0..5 is left out.
        for (AppEntry app : selectedApps) {
            if(app != null) {
                int index = app.getRank();
                if (index >= 0 && index < chosenApps.length) {
                    chosenApps[index] = app;
                    slots[index] = new AppSlot(app, slotViews[index]);
                }
            }
        }

        // Every rank left unset gets an empty slot, so the drag loops and finishWithResult can
        // call into any entry of slots.
        for(int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = new AppSlot(slotViews[i]);
            }
        }
    }

    private void setupTempSlot() {
        // This view is only hidden; the field is then reassigned, so tempView is the one used for
        // dragging.
        tempSlot = new AppSlot(R.id.tempViewAnimation);
        tempSlot.getLayout().setVisibility(View.GONE);
        tempSlot = new AppSlot(R.id.tempView);
        tempSlot.state = SlotState.CHOSEN;
        tempSlot.getLayout().setVisibility(View.GONE);

        // The temp slot follows the raw touch position
        tempSlot.getLayout().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        moveToTouch(v, event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveToTouch(v, event);
                        break;
                }
                return true;
            }

            private void moveToTouch(View view, MotionEvent event) {
                view.setX(event.getRawX());
                view.setY(event.getRawY());
            }
        });

        hoveredSlot = -1;
    }

    private void setupRequestButton() {
        Button request = (Button) findViewById(R.id.btRequestMoreApps);
        request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.INSTANCE.sendEvent(AppChooserActivity.class.getSimpleName(), "Request more apps", "", -1L);

                Intent requestMore = new Intent(AppChooserActivity.this, MessageMonsterActivity.class);
                requestMore.putExtra("REQUEST_MORE_APPS", "REQUEST_MORE_APPS");
                startActivity(requestMore);
            }
        });
    }

    private void setupTestButton() {
        Button test = (Button) findViewById(R.id.testPerformance);
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.INSTANCE.sendEvent(AppChooserActivity.class.getSimpleName(), "Test app performance", "", -1L);
                // Finishes with result code 2 whatever changed.
                finishWithResult(true);
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            Logger.logExceptionWithTag(AppChooserActivity.class.getSimpleName(), e);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.app_chooser_title);
    }

    private void setupGrid() {
        scrollView = (CustomScrollView) findViewById(R.id.app_chooser_scrollview);
        appGrid = (GridLayout) findViewById(R.id.glApp_chooser);
        appGrid.setColumnCount(4);
        int rows = (allApps.size() + 1) / 4;
        appGrid.setRowCount(rows);

        // Posted so it runs after layout, when appGrid.getWidth() is known; addAppToGrid sizes
        // each tile from that width.
        appGrid.post(new Runnable() {
            @Override
            public void run() {
                // Iterate over a copy of the allApps list
                ArrayList<AppEntry> allAppsCopy = new ArrayList<AppEntry>(allApps);
                // Put each app in the grid's UI as long as it's not in the selected list
                for (AppEntry app : allAppsCopy) {
                    if (!selectedApps.contains(app)) {
                        addAppToGrid(app);
                    }
                }
            }
        });
    }

    private void addAppToGrid(AppEntry app) {
        // Create a non chosen AppSlot for the app
        AppSlot slot = new AppSlot(app);
        appGrid.addView(slot.getLayout());

        // Make sure it's appropriately sized
        GridLayout.LayoutParams params = (GridLayout.LayoutParams) slot.getLayout().getLayoutParams();
        // Four tiles share the grid width; e.g. a 1080 px grid gives 270 px tiles, and if 15 dp is
        // 45 px each is 315 px tall with a 45 px top margin.
        params.width = appGrid.getWidth() / 4;
        params.height = params.width + Utils.dpToPx(this, 15);
        params.topMargin = Utils.dpToPx(this, 15);
        slot.getLayout().setLayoutParams(params);
        slot.getLayout().invalidate();
    }


    private void onAppTapped() {
    }

    /**
     * A click ends inside the view, less than 100 px from the down point on each axis and under
     * 250 ms after it; e.g. a 40 px, 200 ms tap counts, the same tap held 300 ms does not.
     */
    private boolean isClick(View view, float touchRawX, float touchRawY) {
        return isInsideView(view, touchRawX, touchRawY) && Math.abs(touchRawX - touchDownX) < 100.0F &&
                Math.abs(touchRawY - touchDownY) < 100.0F && dragDuration < 250L;
    }

    /**
     * Bounds check in screen coordinates, edges inclusive, from the view's on-screen origin.
     */
    private boolean isInsideView(View view, float touchRawX, float touchRawY) {
        int[] location = Utils.getLocationOnScreen(view);
        return touchRawX >= location[0] && touchRawX <= location[0] + view.getWidth() &&
                touchRawY >= location[1] && touchRawY <= location[1] + view.getHeight();
    }

    /**
     * Any touch held over 250 ms and still inside the view counts, however far it moved; exactly
     * 250 ms is neither a click nor a long press.
     */
    private boolean isLongPress(View view, float touchRawX, float touchRawY) {
        return isInsideView(view, touchRawX, touchRawY) && dragDuration > 250L;
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Back and Up finish without the test flag, so the result reports only whether the choice
        // changed.
        finishWithResult(false);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishWithResult(boolean fromTestPerformance) {
        Intent data = new Intent();

        // Collected from the slots' own app fields, not from chosenApps.
        chosenSet.clear();
        for (AppSlot slot : slots) {
            if(slot != null) {
                if(slot.app != null) {
                    chosenSet.add(slot.app);
                }
            }
        }
        // The rank-indexed array is saved as is, nulls for empty slots included.
        AppChoiceCache.saveAll(chosenApps);

        // Codes: 2 from the test button; otherwise 0 when every app now in a top slot was ranked
        // at start, 1 when at least one is new. Removing apps without adding any still gives 0.
        if (fromTestPerformance) {
            setResult(2, data);
        } else {
            if (selectedApps.containsAll(chosenSet)) {
                setResult(0, data);
            } else {
                setResult(1, data);
            }
        }

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // rootView is set in onCreate, so the manager is re-attached each time the activity
        // resumes.
        if(rootView != null) {
            bindMonsterHelper();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Cancels the pending automatic dismissal and hides a showing dialog so neither outlives
        // the stopped screen.
        if(handler != null) {
            handler.removeCallbacks(hideMonsterRunnable);
        }
        
        if(monsterManager != null && monsterManager.isShowing()) {
            monsterManager.hide();
        }
    }
    
    /**
     * Points the shared dialog manager at this screen's root view and registers this activity as
     * the target of refresh.
     */
    public void bindMonsterHelper() {
        monsterManager = DialogManager.getInstance();
        monsterManager.attach(rootView);
        monsterManager.setRefreshable(this);
    }

    private Runnable hideMonsterRunnable = new Runnable() {
        @Override
        public void run() {
            DialogManager.getInstance().dismiss();
        }
    };

    @Override
    public void refresh() {
        showGotItDialog();
    }

    /**
     * Waits for the manager, then builds a dialog whose Got it button stores the flag that stops
     * the automatic dismissal in onCreate on later visits.
     */
    private void showGotItDialog() {
       DialogManager.getInstance().whenReady(new DialogReadyCallback() {
           @Override
           public void onReady() {
               monsterDialog = MonsterDialog.create();
               monsterDialog.addButton(getString(R.string.got_it), new View.OnClickListener()
               {
                   @Override
                   public void onClick(View view) {
                       AppPreferences.getInstance().setFlag("pref_monster_dialog_app_chooser");
                       monsterDialog.dismiss();
                   }
               });
               monsterDialog.setTitleAndMessage(getString(R.string.monster_dialog_appchooser_title), getString(R.string.monster_dialog_appchooser_message));
           }
       });
    }

    /**
     * CHOOSEABLE is a grid tile, CHOSEN a top slot holding or accepting an app, EMPTY a top slot
     * with no app whose touches are ignored.
     */
    enum SlotState {
        CHOOSEABLE,
        CHOSEN,
        EMPTY
    }


    /**
     * Wraps one slot view, either a top slot found by id or a grid tile inflated from a layout,
     * with the app it shows and its state; the constructors differ in where the view comes from
     * and the starting state.
     */
    private class AppSlot {
        private LayoutInflater inflater;
        private TextView nameView;
        private ImageView logoView;
        private ImageView logoBackground;
        private LinearLayout slotLayout;

        private int logoPadding = 0;
        private SlotState state = SlotState.EMPTY;
        private AppEntry app;

        // Slot that is chosen (top)
        AppSlot(AppEntry app, int resId) {
            state = SlotState.CHOSEN;
            this.app = app;

            findSlotView(resId);
            bindApp(app);
            // Top slots hide the name even when filled.
            nameView.setVisibility(View.GONE);
            attachDragListener();
        }

        // Slot that is not chosen (bottom)
        AppSlot(AppEntry app) {
            state = SlotState.CHOOSEABLE;
            this.app = app;

            inflateSlot();
            bindApp(app);
            attachDragListener();
        }

        // Empty slot (top)
        AppSlot(int resId) {
            state = SlotState.EMPTY;

            findSlotView(resId);
            // app is still null here, so bindApp draws the empty look.
            bindApp(app);
            attachDragListener();
        }

        private void inflateSlot() {
            inflater = LayoutInflater.from(AppChooserActivity.this);
            // Inflated without a parent; addAppToGrid adds it to the grid and then sets its size.
            slotLayout = (LinearLayout) inflater.inflate(R.layout.activity_app_chooser_single_app, null);
        }

        private void findSlotView(int resId) {
            slotLayout = (LinearLayout) findViewById(resId);
        }

        private void hideSlot() {
            // INVISIBLE rather than GONE keeps the tile's place in the grid while its app is
            // dragged.
            slotLayout.setVisibility(View.INVISIBLE);
        }

        private void clearApp() {
            // bindApp(null) sets EMPTY, which would make the listener reject the rest of the
            // running drag; setting CHOSEN keeps the gesture alive, and with app null the next
            // ACTION_DOWN is declined.
            bindApp(null);
            state = SlotState.CHOSEN;
        }

        View getNameView() {
            return nameView;
        }

        private void showSlot() {
            slotLayout.setVisibility(View.VISIBLE);
        }

        /**
         * bindApp only changes the views; callers pair it with setApp to record the app and make
         * the slot touchable.
         */
        private void setApp(AppEntry app) {
            state = SlotState.CHOSEN;
            this.app = app;
        }

        private void bindApp(AppEntry newApp) {
            // Child views are looked up on every call, so this works for found and inflated
            // layouts alike.
            nameView = (TextView) slotLayout.findViewById(R.id.tvName);
            logoView = (ImageView) slotLayout.findViewById(R.id.ivAppLogo);
            logoBackground = (ImageView) slotLayout.findViewById(R.id.ivAppLogoBackground);

            // Empty look: no name or logo, a bordered ring padded 5 dp.
            if (newApp == null) {
                state = SlotState.EMPTY;
                nameView.setVisibility(View.GONE);
                logoView.setImageResource(0);
                logoBackground.setImageResource(R.drawable.circle_transparent_white_border);
                logoPadding = Utils.dpToPx(AppChooserActivity.this, 5);
            } else {
                nameView.setText(newApp.getAppName());
                logoView.setImageResource(newApp.getIconResId(AppChooserActivity.this));
                logoBackground.setImageResource(R.drawable.button_app_not_chosen);
                logoPadding = 0;
            }

            if (newApp != null && !newApp.isChosen()) {
                nameView.setText(newApp.getAppName());
            }

            ViewUtils.setPaddingCompat(logoBackground, logoPadding, logoPadding, logoPadding, logoPadding);
        }

        public View getLayout() {
            return slotLayout;
        }

        private void attachDragListener() {
            // The listener checks state and app at each event, so a slot that was empty becomes
            // draggable once an app is dropped into it.
            slotLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Returning false here also means this view gets no further events of that
                    // gesture.
                    if (state == SlotState.EMPTY) {
                        return false;
                    }
                    boolean consumed = true;
                    int[] position;

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A slot without an app, such as a top slot emptied by a drag,
                            // declines the gesture.
                            if(app != null) {
                                dragging = false;
                                dragStartTime = System.currentTimeMillis();
                                dragDuration = 0;
                                touchDownX = event.getRawX();
                                touchDownY = event.getRawY();
                                touchOrigin = Utils.getLocationOnScreen(view);
                            } else {
                                consumed = false;
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            touchRawX = event.getRawX();
                            touchRawY = event.getRawY();
                            dragDuration = System.currentTimeMillis() - dragStartTime;

                            // The drag starts on the first move after 250 ms while the finger is
                            // still inside the source view.
                            if (!dragging && isLongPress(view, touchRawX, touchRawY)) {
                                hoveredSlot = -1;
                                // Scrolling is off so vertical moves drag the copy instead of
                                // scrolling the list.
                                scrollView.setEnableScrolling(false);
                                dragging = true;

                                tempSlot.getLayout().setVisibility(View.VISIBLE);
                                tempSlot.bindApp(app);
                                // Bound empty before, the copy shows its name again.
                                tempSlot.getNameView().setVisibility(View.VISIBLE);
                                tempSlot.setApp(app);

                                // The copy takes the source's size.
                                tempSlot.getLayout().getLayoutParams().width = slotLayout.getWidth();
                                tempSlot.getLayout().getLayoutParams().height = slotLayout.getHeight();

                                // Move the dragged bit to focus on the actual drag
                                MotionEvent mEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, touchRawX - slotLayout.getWidth() / 2, touchRawY - slotLayout.getHeight() / 2, 0);
                                tempSlot.getLayout().dispatchTouchEvent(mEvent);

                                // A grid tile is hidden in place; a top slot is emptied at once,
                                // so dropping back onto it is allowed, since the drop only needs
                                // an empty target.
                                if (state == SlotState.CHOOSEABLE) {
                                    hideSlot();
                                } else if (state == SlotState.CHOSEN) {
                                    // isLongPress has just confirmed the finger is inside this
                                    // view, one of the top slots, so the loop finds its index.
                                    for(int i = 0; i < slots.length; i++) {
                                        if(isInsideView(slots[i].getLayout(), touchRawX, touchRawY)) {
                                            draggedIndex = i;
                                            break;
                                        }
                                    }
                                    app = null;
                                    clearApp();
                                    chosenApps[draggedIndex] = null;
                                }
                            } else if (dragging) {
                                tempSlot.getNameView().setBackgroundResource(R.drawable.background_color_blue_border_transparent_with_shadow);
                                // Move the dragged bit to focus on the actual drag
                                MotionEvent mEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, touchRawX - slotLayout.getWidth() / 2, touchRawY - slotLayout.getHeight() / 2, 0);
                                tempSlot.getLayout().dispatchTouchEvent(mEvent);

                                // Check for drag overs to other slots
                                for(int i = 0; i < slots.length; i++) {
                                    if (slots[i] != null && isInsideView(slots[i].getLayout(), touchRawX, touchRawY)) {
                                        hoveredSlot = i;
                                    } else if (hoveredSlot == i) {
                                        hoveredSlot = -1;
                                    }
                                }
                            }

                            break;
                        case MotionEvent.ACTION_UP:
                            touchRawX = event.getRawX();
                            touchRawY = event.getRawY();
                            dragDuration = System.currentTimeMillis() - dragStartTime;

                            if (isClick(view, touchRawX, touchRawY)) {
                                onAppTapped();
                            }
                            else if (dragging){

                                // Only an empty target accepts the drop; e.g. dragging the app
                                // from slot 2 onto a filled slot 4 falls through to the fly-back
                                // below.
                                if(hoveredSlot != -1 && chosenApps[hoveredSlot] == null && !dropBlocked) {
                                    // Copy the temp slot into the dropped slot
                                    chosenApps[hoveredSlot] = tempSlot.app;
                                    slots[hoveredSlot].bindApp(tempSlot.app);
                                    slots[hoveredSlot].setApp(tempSlot.app);

                                    tempSlot.getLayout().setVisibility(View.GONE);
                                    tempSlot.bindApp(null);

                                    if(state == SlotState.CHOOSEABLE) {
                                        // The grid tile is removed; the top slot now owns the app.
                                        appGrid.removeView(slotLayout);
                                        state = SlotState.CHOSEN;
                                    } else if (state == SlotState.CHOSEN) {
                                        if(chosenApps[hoveredSlot] != app && chosenApps[hoveredSlot] == null) {
                                            app = null;
                                        }
                                    }

                                    tempSlot.setApp(null);
                                } else {
                                    FlyAnimator flyAnimator = new FlyAnimator(AppChooserActivity.this);
                                    // An app dragged out of a top slot goes back to the end of the
                                    // grid.
                                    if (state == SlotState.CHOSEN) {
                                        int children = appGrid.getChildCount();
                                        if(children > 0) {
                                            View slot = appGrid.getChildAt(children - 1);
                                            position = Utils.getLocationOnScreen(slot);
                                            ViewGroup.LayoutParams params = slot.getLayoutParams();

                                            tempSlot.getLayout().getLayoutParams().width = params.width;
                                            tempSlot.getLayout().getLayoutParams().height = params.height;

                                            // A child count that fills whole rows means the new
                                            // tile opens a new row: e.g. 8 tiles end in column 3,
                                            // so the target is three widths left and one height
                                            // down, while 7 tiles give one width right.
                                            boolean wrapped = children % appGrid.getColumnCount() == 0;
                                            int deltaX = wrapped ? -(params.width * 3) : params.width;
                                            int deltaY = wrapped ? params.height : 0;

                                            // The target is raised by 20 dp.
                                            deltaY -= Utils.dpToPx(AppChooserActivity.this, 20);

                                            flyAnimator.moveTo(tempSlot.getLayout(), position[0] + deltaX, position[1] + deltaY, 0, 100, new AnimationEndListener() {
                                                @Override
                                                public void onAnimationEnd() {
                                                    // The app reappears in the grid only when the
                                                    // animation ends.
                                                    addAppToGrid(tempSlot.app);

                                                    tempSlot.getLayout().setVisibility(View.GONE);
                                                    tempSlot.bindApp(null);
                                                    tempSlot.setApp(null);
                                                    app = null;
                                                }
                                            }, new AccelerateInterpolator());
                                        }
                                    } else {
                                        // A grid tile's copy flies back to where it was touched
                                        // and the hidden tile is shown again.
                                        flyAnimator.moveTo(tempSlot.getLayout(), touchOrigin[0], touchOrigin[1], 0, 100, new AnimationEndListener() {
                                            @Override
                                            public void onAnimationEnd() {
                                                showSlot();
                                                tempSlot.getLayout().setVisibility(View.GONE);
                                            }
                                        }, new AccelerateInterpolator());
                                    }
                                }
                            }
                            // Runs after every release, dropped or not, so the next gesture starts
                            // from reset drag state.
                            tempSlot.getNameView().setBackgroundResource(0);
                            scrollView.setEnableScrolling(true);
                            dragging = false;
                            hoveredSlot = -1;
                            draggedIndex = -1;
                            break;
                        default:
                            break;
                    }
                    return consumed;
                }
            });
        }
    }
}
