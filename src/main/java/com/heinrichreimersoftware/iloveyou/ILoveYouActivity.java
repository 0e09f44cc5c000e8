/*
 * Base screen that shows a salutation, a running "since" line and a greeting, with names, genders
 * and the start date supplied by abstract hooks. onCreate inflates the layout, binds the views,
 * sets the task description, window background and a shared typeface, then calls setUpGreeting.
 * setUpGreeting fills the fixed texts and starts a handler loop that rebuilds the since line once
 * a second until onDestroy clears it. A long press copies all three texts to the clipboard.
 */
package com.heinrichreimersoftware.iloveyou;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.heinrichreimersoftware.iloveyou.ui.FallingBitmapDrawable;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public abstract class ILoveYouActivity extends AppCompatActivity {


    @BindView(R.id.layout)
    LinearLayout layout;

    @BindView(R.id.text_salutation)
    TextView salutation;

    /**
     * A TextSwitcher holds two TextViews that alternate, so a new since text can animate in while
     * the old one animates out.
     */
    @BindView(R.id.text_since)
    TextSwitcher since;

    @BindView(R.id.text_greeting)
    TextView greeting;

    /**
     * Builds "since <units>." from the time between getStartDate() and now, then shows it either
     * animated or in place.
     */
    private void updateSince(boolean animate) {
        List<String> timeStrings = new ArrayList<>();

        DateTime startDate = getStartDate();
        DateTime endDate = new DateTime();
        // The year/month/day/time period type has no weeks, so 10 elapsed days stay "10 days"
        // rather than becoming 1 week and 3 days.
        Period duration = new Period(startDate, endDate, PeriodType.yearMonthDayTime());

        // Only non-zero units are listed, largest first; e.g. 1 year, 0 months, 4 days, 0 hours, 0
        // minutes, 9 seconds yields three strings. getQuantityString picks the plural form by the
        // count and also formats the count into it.
        if (duration.getYears() > 0)
            timeStrings.add(getResources().getQuantityString(R.plurals.years, duration.getYears(), duration.getYears()));
        if (duration.getMonths() > 0)
            timeStrings.add(getResources().getQuantityString(R.plurals.months, duration.getMonths(), duration.getMonths()));
        if (duration.getDays() > 0)
            timeStrings.add(getResources().getQuantityString(R.plurals.days, duration.getDays(), duration.getDays()));
        if (duration.getHours() > 0)
            timeStrings.add(getResources().getQuantityString(R.plurals.hours, duration.getHours(), duration.getHours()));
        if (duration.getMinutes() > 0)
            timeStrings.add(getResources().getQuantityString(R.plurals.minutes, duration.getMinutes(), duration.getMinutes()));
        if (duration.getSeconds() > 0)
            timeStrings.add(getResources().getQuantityString(R.plurals.seconds, duration.getSeconds(), duration.getSeconds()));

        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append(getString(R.string.text_since));
        // ["2 years", "3 days", "5 seconds"] gives since + "2 years" + comma + "3 days" + and + "5
        // seconds" + dot. A single unit follows since directly. When the list is empty, only
        // since + dot is shown.
        for (int i = 0; i < timeStrings.size(); i++) {
            if (i > 0 && i == timeStrings.size() - 1) text.append(getString(R.string.and));
            else if (i > 0) text.append(getString(R.string.comma));
            // Each unit string is parsed as HTML, so any markup in the plural resources is
            // rendered as styling instead of shown literally.
            text.append(Html.fromHtml(timeStrings.get(i)));
        }
        text.append(getString(R.string.dot));

        // setText moves the text into the switcher's other view and runs the in/out animations;
        // setCurrentText replaces the shown view's text without animation, which the first fill
        // uses.
        if (animate) {
            since.setText(text);
        } else {
            since.setCurrentText(text);
        }
    }

    private void applyTaskDescription() {
        // Task descriptions exist only from Lollipop on; on older versions the recents entry keeps
        // its defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(new ActivityManager.TaskDescription(
                    getString(R.string.app_name),
                    BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher_flat),
                    ContextCompat.getColor(this, R.color.color_primary)
            ));
        }
    }

    /**
     * Subclass hooks. They are first read from this class's onCreate, before any code a subclass
     * runs after its super.onCreate call.
     */
    protected abstract DateTime getStartDate();
    protected abstract boolean isSalutationFemale();
    protected abstract String getSalutationName();
    protected abstract boolean isGreetingFemale();
    protected abstract String getGreetingName();

    /**
     * Fills salutation and greeting with the gendered string variants and names, shows the since
     * text at once, then starts the refresh loop. It may be called again later to refill the texts
     * with new hook values.
     */
    protected void setUpGreeting() {
        if (isSalutationFemale()) {
            salutation.setText(Html.fromHtml(getString(R.string.salutation_gender_w,
                    getSalutationName())));
        } else {
            salutation.setText(Html.fromHtml(getString(R.string.salutation_gender_m,
                    getSalutationName())));
        }

        // Keeps the switcher from animating the first text it displays.
        since.setAnimateFirstView(false);
        since.setInAnimation(this, R.anim.text_in);
        since.setOutAnimation(this, R.anim.text_out);

        if (isGreetingFemale()) {
            greeting.setText(Html.fromHtml(getString(R.string.greeting_gender_w,
                    getGreetingName())));
        } else {
            greeting.setText(Html.fromHtml(getString(R.string.greeting_gender_m,
                    getGreetingName())));
        }

        updateSince(false);

        // Only one update loop may run at a time
        if (handler != null) {
            // A null token removes every pending callback and message of the old handler, so the
            // earlier runnable never runs again.
            handler.removeCallbacksAndMessages(null);
        }
        // A Handler created this way is tied to the calling thread's looper, the UI thread when
        // called from onCreate, so the updates touch views on that thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSince(true);
                // The runnable reposts itself, giving a tick every 1000 ms until the handler's
                // callbacks are removed; the first tick comes one second after the immediate,
                // non-animated fill.
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Handler of the current update loop; null until setUpGreeting first runs, which is why both
     * removal sites check it.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind looks up the annotated views in it, and
        // bind must run before the fields are used below.
        setContentView(R.layout.activity_i_love_you);

        ButterKnife.bind(this);

        applyTaskDescription();

        // The window background is a FallingBitmapDrawable of a heart bitmap, with size and speed
        // pairs derived from two icon dimensions; e.g. large 64 px and icon 24 px give size (40,
        // 24) and speed (16, 48).
        getWindow().setBackgroundDrawable(
                new FallingBitmapDrawable.Builder()
                        .setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.heart))
                        .setOrientation(0)
                        .setRecycleMode(FallingBitmapDrawable.RECYCLE_ANYWHERE)
                        .setParticleCount(8)
                        .setSize(
                                getResources().getDimensionPixelSize(R.dimen.large_icon_size) -
                                        getResources().getDimensionPixelSize(R.dimen.icon_size),
                                getResources().getDimensionPixelSize(R.dimen.icon_size))
                        .setSpeed(
                                getResources().getDimensionPixelSize(R.dimen.large_icon_size) -
                                        getResources().getDimensionPixelSize(R.dimen.icon_size) * 2,
                                getResources().getDimensionPixelSize(R.dimen.icon_size) * 2)
                        .setAngle(0, 45)
                        .setSpin(0)
                        .setBackgroundColor(ContextCompat.getColor(this, R.color.background_color))
                        .setAlpha(100)
                        .build()
        );

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Typeface typeface =
                Typeface.createFromAsset(getAssets(), "gloria_hallelujah.ttf");
        // Both children of the since switcher get the font, because setText alternates between
        // them; styling only the current one would switch fonts on every other tick.
        salutation.setTypeface(typeface);
        ((TextView) since.getCurrentView()).setTypeface(typeface);
        ((TextView) since.getNextView()).setTypeface(typeface);
        greeting.setTypeface(typeface);

        setUpGreeting();

        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The clip joins the three texts with blank lines, taking the since part from the
                // switcher's current view, the one on screen.
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        getString(R.string.app_name),
                        salutation.getText() +
                                "\n\n" +
                                ((TextView) since.getCurrentView()).getText() +
                                "\n\n" +
                                greeting.getText()
                ));
                Snackbar.make(layout, R.string.label_copied_to_clipboard, Snackbar.LENGTH_SHORT).show();
                // Returning true consumes the long press so no further handling follows.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stop the once-a-second update
        if (handler != null) {
            // Runs before super.onDestroy so no pending tick updates the views of a destroyed
            // activity.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

}
