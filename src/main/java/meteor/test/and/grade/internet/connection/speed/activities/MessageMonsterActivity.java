/*
 * Shows a mascot message screen and replaces its title and text when the intent carries the
 * more-apps request; otherwise the default title and the layout's text stay.
 */
package meteor.test.and.grade.internet.connection.speed.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import meteor.test.and.grade.internet.connection.speed.R;

/**
 * A message from the mascot. Started with the extra "REQUEST_MORE_APPS" from the app chooser, it
 * answers the user's request for more apps.
 */
public class MessageMonsterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_monster);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra's value must equal its own key, "REQUEST_MORE_APPS"; any other value or a
        // missing extra leaves the defaults.
        if ("REQUEST_MORE_APPS".equals(getIntent().getStringExtra("REQUEST_MORE_APPS"))) {
            getSupportActionBar().setTitle(R.string.request_more_apps);
            ((TextView) findViewById(R.id.tvMessage)).setText(R.string.message_request_more_apps);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
