/*
 * Builds a feedback form for one app's performance record: a header and logo taken from the
 * AppPerformance, four rating toggles that act as one choice, an activity spinner, a time-ago
 * spinner and an optional comment. Every toggle or spinner change reruns updateSendButton, which
 * gates the send button on those selections. Pressing send packs the selections into a
 * ReportBuilder, sends it through ReportSender, then cross-fades the form into a thank-you layout.
 * The fragment must be made through newInstance so experienceData is set before onCreateView reads
 * it.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.raltatia.datacollection.measurements.MeasurementContext;
import com.raltatia.datacollection.measurements.MeasurementType;
import com.raltatia.datacollection.measurements.ReportSender;
import com.raltatia.datacollection.measurements.checks.ReportBuilder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UnknownFormatConversionException;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.performance.config.AppPerformance;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;
import meteor.test.and.grade.internet.connection.speed.utils.ResourceIds;
import meteor.test.and.grade.internet.connection.speed.utils.SpeedColors;

/**
 * Lets the user grade their experience with an app: a rating,
 * the activity they used it for and how long ago that was.
 */
public class GradeExperienceFragment extends Fragment {

    /**
     * Set only through init; if it is null, the header line in onCreateView throws
     * NullPointerException, which is caught and logged, and nothing else in the view gets bound.
     */
    private AppPerformance experienceData;
    /**
     * These work as a single choice: checking one unchecks the other three from inside its own
     * listener.
     */
    private ToggleButton awesomeToggle, veryGoodToggle, okToggle, poorToggle;
    private LinearLayout thanksLayout;
    private Button sendButton;
    private ScrollView experienceScroll;
    private EditText commentField;
    private Spinner activitySpinner, timeAgoSpinner;
    /**
     * Maps each label shown in the activity spinner to the key sent in the report, filled by
     * setupSpinners; if two activities resolve to the same label, the later put overwrites the
     * earlier key.
     */
    private Map<String, String> activityLabels = new HashMap<>();
    private int selectedIndex = -1;
    private LinearLayout iconSection;


    public static GradeExperienceFragment newInstance(AppPerformance experienceData, int index) {
        GradeExperienceFragment fragment = new GradeExperienceFragment();
        fragment.init(experienceData, index);

        return fragment;
    }

    private void init(AppPerformance experienceData, int index) {
        this.experienceData = experienceData;
        selectedIndex = index;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_app_experience, container, false);
        try {
            // The app name fills the format specifier in the header resource; a malformed
            // conversion in that string raises UnknownFormatConversionException, caught below.
            String header = String.format(Locale.US, getString(R.string.grade_experience_header), experienceData.getName());
            ((TextView) view.findViewById(R.id.tvExplanation)).setText(header);

            experienceScroll = (ScrollView) view.findViewById(R.id.layoutExperience);
            iconSection = (LinearLayout) view.findViewById(R.id.layoutIconSection);
            thanksLayout = (LinearLayout) view.findViewById(R.id.layoutThanks);

            commentField = (EditText) view.findViewById(R.id.etCustomComment);

            // Order matters: updateSendButton reads the toggles and both spinners, so it must run
            // after bindViews and setupSpinners have assigned them.
            bindViews(view);

            setLogo(view);
            setupSpinners(view);
            updateSendButton();
        } catch (NullPointerException | UnknownFormatConversionException e) {
            Logger.logExceptionWithMessage("GradeAppExperienceFragm", "Exception in onCreateView", e);
        }

        return view;
    }

    /**
     * Sets the logo of the app being graded.
     *
     * @param view The root layout.
     */
    private void setLogo(View view) {
        int iconResId = experienceData.getIconResId(getContext());
        ((ImageView) view.findViewById(R.id.ivAppLogo)).setImageResource(iconResId);
    }

    /**
     * Binds the toggle buttons for the speed options e.g. "Poor", "Awesome", etc.
     * and the send button, and sets their listeners.
     *
     * @param view The root layout.
     */
    private void bindViews(View view) {
        awesomeToggle = (ToggleButton) view.findViewById(R.id.tbAwesome);
        veryGoodToggle = (ToggleButton) view.findViewById(R.id.tbVeryGood);
        okToggle = (ToggleButton) view.findViewById(R.id.tbOk);
        poorToggle = (ToggleButton) view.findViewById(R.id.tbPoor);
        sendButton = (Button) view.findViewById(R.id.btSend);

        // Checked branch: tints a mutated copy of the background so the tint stays on this button,
        // then unchecks the others. iconSection is coloured last because unchecking the previously
        // checked toggle fires its listener, whose unchecked branch resets iconSection to the card
        // background. Example: Poor is checked and the user taps Awesome; Poor's listener resets
        // iconSection and runs updateSendButton, then Awesome sets its own colour and runs
        // updateSendButton again.
        awesomeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    awesomeToggle.getBackground().mutate()
                            .setColorFilter(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_awesome), PorterDuff.Mode.SRC_ATOP);
                    awesomeToggle.setTextColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_awesome_text));
                    veryGoodToggle.setChecked(false);
                    okToggle.setChecked(false);
                    poorToggle.setChecked(false);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_awesome));
                } else {
                    awesomeToggle.setBackgroundColor(Color.TRANSPARENT);
                    awesomeToggle.setTextColor(getContext().getResources().getColor(R.color.white));

                    // Reinstalls the selector drawable, replacing the tinted background set in the
                    // checked branch.
                    awesomeToggle.setBackgroundResource(R.drawable.button_white_toggle_selector);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.settings_card_background));
                }
                updateSendButton();
            }
        });

        // Same pattern as the awesome listener, using the very-good colour attributes.
        veryGoodToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    veryGoodToggle.getBackground().mutate()
                            .setColorFilter(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_very_good), PorterDuff.Mode.SRC_ATOP);
                    veryGoodToggle.setTextColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_very_good_text));
                    awesomeToggle.setChecked(false);
                    okToggle.setChecked(false);
                    poorToggle.setChecked(false);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_very_good));
                } else {
                    veryGoodToggle.setBackgroundColor(Color.TRANSPARENT);
                    veryGoodToggle.setTextColor(getContext().getResources().getColor(R.color.white));
                    veryGoodToggle.setBackgroundResource(R.drawable.button_white_toggle_selector);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.settings_card_background));
                }
                updateSendButton();
            }
        });

        // Same pattern as the awesome listener with the ok colours, except that the unchecked text
        // colour is circular_text_view_color2 instead of white.
        okToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    okToggle.getBackground().mutate()
                            .setColorFilter(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_ok), PorterDuff.Mode.SRC_ATOP);
                    okToggle.setTextColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_ok_text));
                    awesomeToggle.setChecked(false);
                    veryGoodToggle.setChecked(false);
                    poorToggle.setChecked(false);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_ok));
                } else {
                    okToggle.setBackgroundColor(Color.TRANSPARENT);
                    okToggle.setTextColor(getContext().getResources().getColor(R.color.circular_text_view_color2));
                    okToggle.setBackgroundResource(R.drawable.button_white_toggle_selector);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.settings_card_background));
                }
                updateSendButton();
            }
        });

        // Same pattern as the awesome listener, using the poor colour attributes.
        poorToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    poorToggle.getBackground().mutate()
                            .setColorFilter(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_poor), PorterDuff.Mode.SRC_ATOP);
                    poorToggle.setTextColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_poor_text));
                    awesomeToggle.setChecked(false);
                    veryGoodToggle.setChecked(false);
                    okToggle.setChecked(false);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.speed_poor));
                } else {
                    poorToggle.setBackgroundColor(Color.TRANSPARENT);
                    poorToggle.setTextColor(getContext().getResources().getColor(R.color.white));
                    poorToggle.setBackgroundResource(R.drawable.button_white_toggle_selector);
                    iconSection.setBackgroundColor(SpeedColors.INSTANCE.resolveAttr(getContext(), R.attr.settings_card_background));
                }
                updateSendButton();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report is built and sent before the thank-you fade begins.
                submitExperience();
                showThanks();
            }
        });

        commentField = (EditText) view.findViewById(R.id.etCustomComment);
    }

    /**
     * Builds the experience report from the current selections and sends it.
     */
    private void submitExperience() {
        String appKey = experienceData.getPackageName();

        // The shown label is mapped back through activityLabels to the raw activity key; a label
        // not in the map is sent as displayed.
        String activityKey = activitySpinner.getSelectedItem().toString().trim();
        if(activityLabels.containsKey(activityKey)) {
            activityKey = activityLabels.get(activityKey);
        }

        // The rating is the tag of the checked toggle, set outside this class; it stays an empty
        // string if no toggle is checked.
        String rating = "";
        if(awesomeToggle.isChecked()) {
            rating = awesomeToggle.getTag().toString();
        } else if(veryGoodToggle.isChecked()) {
            rating = veryGoodToggle.getTag().toString();
        } else if(okToggle.isChecked()) {
            rating = okToggle.getTag().toString();
        } else if(poorToggle.isChecked()) {
            rating = poorToggle.getTag().toString();
        }

        int lastTimeUsed = 0;

        // ArrayAdapter item ids equal positions, so positions 0 to 4 become 60, 300, 600, 900 and
        // 1200 seconds; for example, position 2 gives 10 * 60 = 600. Any other position leaves 0.
        switch ((int) (timeAgoSpinner.getSelectedItemId())) {
            case 0: lastTimeUsed = 60; break;
            case 1: lastTimeUsed = 5 * 60; break;
            case 2: lastTimeUsed = 10 * 60; break;
            case 3: lastTimeUsed = 15 * 60; break;
            case 4: lastTimeUsed = 20 * 60; break;
        }

        ReportBuilder reportBuilder = new ReportBuilder();
        ReportBuilder.ReportData reportData = reportBuilder.getReportData();
        reportData.setPackageName(appKey).setActivityKey(activityKey).setTimeAgoSeconds(lastTimeUsed).setRating(rating);

        // The emptiness check runs before trimming, so a comment of only spaces is sent as an
        // empty string.
        if(commentField != null && !commentField.getText().toString().isEmpty()) {
            reportData.setComment(commentField.getText().toString().trim());
        }

        reportData.build();

        // The built report is sent under a measurement context of type CORE_X_REPORT.
        MeasurementContext measurementContext = new MeasurementContext("meteor-qoe", MeasurementType.Type.CORE_X_REPORT, null, true);
        new ReportSender(reportBuilder).send(measurementContext);
    }

    /**
     * Shows the thank you message to the user
     * after he or she submits their feedback
     */
    private void showThanks() {
        // Alpha is zeroed before the view is made visible so it does not appear at full opacity;
        // the two 350 ms animations then run together as a cross-fade.
        thanksLayout.setAlpha(0);
        thanksLayout.setVisibility(View.VISIBLE);

        experienceScroll.animate().alpha(0).setDuration(350).start();
        thanksLayout.animate().alpha(1).setDuration(350).start();
    }

    /**
     * Enables the send button only when an activity, a time and a rating
     * are selected; otherwise disables and fades it.
     */
    private void updateSendButton() {
        // Position 0 is skipped on both spinners; in the activity spinner it holds the prompt
        // label added by setupSpinners. A rating must also be checked.
        if(activitySpinner.getSelectedItemPosition() != 0 &&
                timeAgoSpinner.getSelectedItemPosition() != 0 &&
                (awesomeToggle.isChecked() ||
                veryGoodToggle.isChecked() ||
                okToggle.isChecked() ||
                poorToggle.isChecked())) {
            sendButton.setEnabled(true);
            sendButton.setAlpha(1);
        } else {
            sendButton.setEnabled(false);
            sendButton.setAlpha(.5f);
        }
    }

    /**
     * Configures the dropdown spinners for selecting
     * the activity and time range for feedback
     *
     * @param view The root layout.
     */
    private void setupSpinners(View view) {
        activitySpinner = (Spinner) view.findViewById(R.id.spinnerActivities);

        // The array has one extra slot so index 0 can hold the prompt label, which maps to the key
        // SELECT_ACTIVITY.
        String[] activities = new String[experienceData.getActivities().size() + 1];
        activities[0] = getString(R.string.grade_experience_select_activity);
        activityLabels.put(activities[0], "SELECT_ACTIVITY");

        for (int i = 0; i < experienceData.getActivities().size(); i++) {
            String activityKey = experienceData.getActivities().get(i).getKey();
            // The lowercased key is looked up as a string resource name. Example: key BROWSING
            // looks for the resource browsing and shows its text; if the returned id is below 1,
            // the raw key BROWSING is shown instead.
            int activityResourceId = ResourceIds.getResourceId(activityKey.toLowerCase(), String.class, getContext());

            if(activityResourceId < 1) {
                activities[i + 1] = experienceData.getActivities().get(i).getKey();
            } else {
                activities[i + 1] = getString(activityResourceId);
            }

            // Recording the label against the original key lets submitExperience send the key and
            // not the translated text.
            activityLabels.put(activities[i + 1], activityKey);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, activities);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        activitySpinner.setAdapter(adapter);

        timeAgoSpinner = (Spinner) view.findViewById(R.id.spinnerTimeAgo);

        // The time-ago labels come from a string array resource, and their positions are what
        // submitExperience converts into seconds.
        String timeAgoArr[] = getResources().getStringArray(R.array.time_ago_experience);
        ArrayAdapter<String> timeAgoAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, timeAgoArr);
        timeAgoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeAgoSpinner.setAdapter(timeAgoAdapter);

        // Both spinner listeners only re-evaluate the send button; the selected values are read at
        // send time.
        activitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSendButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateSendButton();
            }
        });

        timeAgoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateSendButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateSendButton();
            }
        });
    }

}
