/*
 * Robolectric tests of the note screen. Each test first puts settings into the default shared
 * preferences, or builds a share-link intent, and only then starts the activity through the
 * manifest with UserStarts, because the activity reads its settings when it starts. The tests then
 * check the note's texts, the clipboard, the snackbar and what the preferences hold afterwards.
 * Timed updates are checked by moving Robolectric's main-looper clock forward, not by waiting in
 * real time.
 */
package com.heinrichreimersoftware.iloveyou;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.heinrichreimersoftware.iloveyou.ui.FallingBitmapDrawable;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.heinrichreimersoftware.iloveyou.UserStarts.launcher;
import static com.heinrichreimersoftware.iloveyou.UserStarts.prefs;
import static com.heinrichreimersoftware.iloveyou.UserStarts.saveSettings;
import static com.heinrichreimersoftware.iloveyou.UserStarts.snackbarText;
import static com.heinrichreimersoftware.iloveyou.UserStarts.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    /**
     * Prefix of the raw preference keys. Tests add YOUR_NAME, PARTNER_NAME or ANNIVERSARY to it so
     * they can read or plant values without going through Configuration.
     */
    private static final String KEY = "com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_";
    /**
     * Share-link prefix. The encoded Configuration follows directly after the final slash.
     */
    private static final String LINK = "https://lovenotes.example/iloveyou/share/";

    /**
     * Sets all five fields, so every test states both genders instead of relying on the builder's
     * defaults.
     */
    private static Configuration config(String yourName, boolean yourFemale, String partnerName,
                                        boolean partnerFemale, DateTime anniversary) {
        return new Configuration.Builder().setYourName(yourName).setYourGenderFemale(yourFemale)
                .setPartnerName(partnerName).setPartnerGenderFemale(partnerFemale)
                .setAnniversary(anniversary).build();
    }

    /**
     * A browsable VIEW intent is what a tapped link produces, so the manifest's intent filter
     * picks the activity. The cast fails if the link resolves to anything other than MainActivity.
     */
    private static MainActivity open(String link) {
        return (MainActivity) start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .addCategory(Intent.CATEGORY_BROWSABLE)).get();
    }

    /**
     * Child 0 holds the text shown at start. The per-second test reads child 1 after the clock has
     * moved one second.
     */
    private static String since(MainActivity note, int child) {
        return ((TextView) note.since.getChildAt(child)).getText().toString();
    }

    @Test
    public void theNoteCountsTheTimeSinceTheAnniversaryEverySecond() {
        // The anniversary is 1 year, 2 hours and 5 seconds ago, so the text starts with "1 year, 2
        // hours and" and ends in seconds. The exact seconds count is not asserted because startup
        // takes some time.
        config("Nina", true, "Paul", false, new DateTime().minusYears(1).minusHours(2).minusSeconds(5))
                .saveToPreferences(prefs());
        // visible() attaches the window, so the decor view and its background exist to be checked.
        MainActivity note = (MainActivity) launcher().visible().get();
        assertFalse(note.isFinishing());
        assertTrue(note.getWindow().getDecorView().getBackground() instanceof FallingBitmapDrawable);
        // The salutation uses the partner's name in the male form and the greeting uses your name
        // in the female form, matching the two gender flags above.
        assertEquals(note.getString(R.string.salutation_gender_m, "Paul"), note.salutation.getText().toString());
        assertEquals(note.getString(R.string.greeting_gender_w, "Nina"), note.greeting.getText().toString());
        String since = since(note, 0);
        assertTrue(since, since.startsWith("I love you since 1 year, 2 hours and "));
        assertTrue(since, since.endsWith(" seconds."));

        // This runs the delayed once-per-second update by advancing the paused main-looper clock
        // one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(since(note, 1).startsWith("I love you since 1 year, 2 hours and "));
    }

    @Test
    public void longPressCopiesTheNote() {
        saveSettings();
        MainActivity note = (MainActivity) launcher().get();
        // performLongClick returns true only if a listener handled it, so this also proves the
        // layout has a long-click listener.
        assertTrue(note.layout.performLongClick());
        ClipboardManager clipboard = (ClipboardManager) note.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the salutation, the since line and the greeting, separated by blank
        // lines.
        assertEquals(note.salutation.getText() + "\n\n" + since(note, 0) + "\n\n" + note.greeting.getText(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The snackbar appears through queued main-looper work, so the queue is drained before its
        // view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(note.getString(R.string.label_copied_to_clipboard), snackbarText(note).toString());
    }

    @Test
    public void aSharedLinkIsSavedAndShown() {
        saveSettings();
        // Settings are saved first, so the test shows that the link replaces them.
        Configuration shared = config("Anna", true, "Ben", false, new DateTime(2015, 2, 14, 18, 30));
        MainActivity note = open(LINK + shared.encode());
        assertEquals(note.getString(R.string.salutation_gender_m, "Ben"), note.salutation.getText().toString());
        assertEquals(note.getString(R.string.greeting_gender_w, "Anna"), note.greeting.getText().toString());
        // Joda's DateTime.equals compares millis and chronology, including time zone, so both must
        // survive the round trip through the preferences.
        assertEquals("Anna", Configuration.fromPreferences(prefs()).getYourName());
        assertEquals(shared.getAnniversary(), Configuration.fromPreferences(prefs()).getAnniversary());
    }

    @Test
    public void aBadLinkKeepsTheSavedNote() {
        saveSettings();
        // Base64 of text that is no JSON
        MainActivity note = open(LINK + "bm90IGpzb24=");
        // After an undecodable link the note still shows the saved settings, and the saved name is
        // unchanged in the preferences.
        assertEquals(note.getString(R.string.greeting_gender_w, "Nina"), note.greeting.getText().toString());
        assertEquals("Nina", prefs().getString(KEY + "YOUR_NAME", null));

        // A code cut short, and Base64 of JSON whose date is not in ISO form
        for (String code : new String[]{"eyJ5biI6Ik5pbmEiL", "eyJ5biI6IkFubmEiLCJ5ZyI6dHJ1ZSwicG4iOiJCZW4iLCJwZyI6ZmFsc2UsImEiOiIxNC4wMi4yMDE1In0="}) {
            // Each bad code starts a fresh activity, and every one must still show the saved note.
            note = open(LINK + code);
            assertEquals(note.getString(R.string.greeting_gender_w, "Nina"), note.greeting.getText().toString());
        }

        // A link with nothing after the prefix. The invalid-link snackbar is asserted only for
        // this case.
        note = open(LINK);
        assertEquals(note.getString(R.string.label_invalid_shared_link), snackbarText(note).toString());
        assertEquals(note.getString(R.string.greeting_gender_w, "Nina"), note.greeting.getText().toString());
    }

    @Test
    public void anAnniversarySavedAsMillisIsReadAndRewritten() {
        // The anniversary is planted as a long of millis, while the final assertion reads the same
        // key back as a string that DateTime can parse. This checks that the app reads the long
        // and rewrites it.
        DateTime anniversary = new DateTime(2014, 4, 14, 14, 14);
        prefs().edit().putString(KEY + "YOUR_NAME", "Nina").putString(KEY + "PARTNER_NAME", "Paul")
                .putLong(KEY + "ANNIVERSARY", anniversary.getMillis()).apply();
        MainActivity note = (MainActivity) launcher().get();
        // If the activity is not finishing, the long was accepted as valid settings rather than
        // treated as missing, which would hand over to setup.
        assertFalse(note.isFinishing());
        assertEquals(anniversary, new DateTime(prefs().getString(KEY + "ANNIVERSARY", null)));
    }
}
