/*
 * Concrete greeting screen whose hooks read a Configuration taken from a share link in the
 * launching intent or from the default shared preferences. The base onCreate calls setUpGreeting
 * before settings is set, so each hook handles null, and setUpGreeting is called again once
 * settings exists; with none, setup opens instead. The share item encodes a swapped copy of the
 * settings into a link for ShareUrlTask.
 */
package com.heinrichreimersoftware.iloveyou;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.heinrichreimersoftware.iloveyou.task.ShareUrlTask;

import java.util.List;

import org.joda.time.DateTime;

public class MainActivity extends ILoveYouActivity {

    private Configuration settings;
    private ShareUrlTask shareTask = null;

    @Override
    protected DateTime getStartDate() {
        // Null during the base class's first setUpGreeting call; the gender hooks then return
        // true.
        return settings == null ? null : settings.getAnniversary();
    }

    @Override
    protected boolean isSalutationFemale() {
        return settings == null || settings.isPartnerGenderFemale();
    }

    @Override
    protected String getSalutationName() {
        return settings == null ? null : settings.getPartnerName();
    }

    @Override
    protected boolean isGreetingFemale() {
        return settings == null || settings.isYourGenderFemale();
    }

    @Override
    protected String getGreetingName() {
        return settings == null ? null : settings.getYourName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            List<String> pathSegments = data.getPathSegments();
            // Accepts only https links to the share host whose path has at least three segments
            // starting with iloveyou and share; e.g. /iloveyou/share/abc gives [iloveyou, share,
            // abc] and decodes abc. Any other data URI shows the invalid-link snackbar.
            if ("https".equals(data.getScheme()) &&
                    "lovenotes.example".equals(data.getHost()) &&
                    pathSegments.size() > 2 &&
                    "iloveyou".equals(pathSegments.get(0)) &&
                    "share".equals(pathSegments.get(1))) {
                settings = Configuration.fromEncodedString(pathSegments.get(2));

                // Settings decoded from a link replace the stored preferences, so later plain
                // launches show them too.
                if (settings != null) {
                    settings
                            .saveToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
                }
            } else {
                View layoutView = findViewById(R.id.layout);
                if (layoutView != null) {
                    Snackbar.make(layoutView, R.string.label_invalid_shared_link,
                            Snackbar.LENGTH_SHORT).show();
                }
            }
        }

        // Preferences are the fallback when there was no link or it did not decode.
        if (settings == null) {
            settings =
                    Configuration.fromPreferences(PreferenceManager.getDefaultSharedPreferences(this));
        }

        if (settings != null) {
            setUpGreeting();
        } else {
            // Finishing stops this screen from staying behind setup without settings.
            startActivity(new Intent(this, SetupActivity.class));
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_setup:
                startActivity(new Intent(this, SetupActivity.class));
                return true;
            case R.id.menu_item_share:
                if (settings != null) {
                    // The shared copy swaps the two people: your name and gender become the
                    // partner's and the reverse, with the same anniversary, so the recipient sees
                    // a note addressed to them.
                    Configuration.Builder builder = new Configuration.Builder();
                    builder.setPartnerName(settings.getYourName());
                    builder.setPartnerGenderFemale(settings.isYourGenderFemale());
                    builder.setYourName(settings.getPartnerName());
                    builder.setYourGenderFemale(settings.isPartnerGenderFemale());
                    builder.setAnniversary(settings.getAnniversary());
                    Configuration partnerSettings = builder.build();

                    String encodedSettings = partnerSettings.encode();
                    // An earlier share task is cancelled before the new one starts.
                    if (shareTask != null) shareTask.cancel(true);
                    shareTask = new ShareUrlTask(this,
                            "https://lovenotes.example/iloveyou/share/" + encodedSettings);
                    shareTask.execute();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A share task still held is cancelled as the activity goes away.
        if (shareTask != null) shareTask.cancel(true);
        super.onDestroy();
    }
}
