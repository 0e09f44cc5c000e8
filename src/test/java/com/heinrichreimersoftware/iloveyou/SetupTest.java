/*
 * Tests of the setup form. The form is reached on first start when the preferences are empty, or
 * through the note's setup menu item. Tests drive the widgets directly: they type into the
 * TextInputLayouts, tap the gender and picker buttons, and confirm the dialogs taken from
 * ShadowDialog. They then check field errors, button icons, the anniversary text and what
 * Configuration reads back from the preferences. Dialog results reach the field only after the
 * main looper is drained. ActivityController.recreate stands in for a rotation, to show that
 * unsaved edits survive while the preferences stay unchanged.
 */
package com.heinrichreimersoftware.iloveyou;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.heinrichreimersoftware.iloveyou.UserStarts.launcher;
import static com.heinrichreimersoftware.iloveyou.UserStarts.next;
import static com.heinrichreimersoftware.iloveyou.UserStarts.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * The raw key prefix, used to show that edits which were never submitted did not reach the
     * preferences.
     */
    private static final String KEY = "com.heinrichreimersoftware.iloveyou.KEY_SETTINGS_";

    /** With nothing saved the launcher's note hands over to setup and finishes. */
    private SetupActivity firstStart() {
        // The preferences are empty at this point, so the launcher's activity must start another
        // activity and finish.
        Activity main = launcher().get();
        assertTrue(main instanceof MainActivity);
        assertTrue(main.isFinishing());
        // next resolves the intent MainActivity started through the manifest again. The cast fails
        // if that intent does not lead to setup.
        return (SetupActivity) next(main).get();
    }

    private static void type(android.support.design.widget.TextInputLayout input, String text) {
        // The text goes into the inner EditText, while the errors are read from the
        // TextInputLayout.
        input.getEditText().setText(text);
    }

    private static int icon(ImageButton button) {
        // The shadow records the resource id the drawable was loaded from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartSetsUpAndOpensTheNote() {
        SetupActivity setup = firstStart();
        type(setup.inputYourName, "Nina");
        type(setup.inputPartnerName, "Paul");
        // Each click flips a button's icon. Your button goes to m and back to w after the second
        // click, and the partner's single click gives w. Both genders therefore end female, as the
        // saved Configuration confirms below.
        setup.buttonYourGender.performClick();
        assertEquals(R.drawable.ic_gender_m, icon(setup.buttonYourGender));
        setup.buttonPartnerGender.performClick();
        assertEquals(R.drawable.ic_gender_w, icon(setup.buttonPartnerGender));
        setup.buttonYourGender.performClick();
        assertEquals(R.drawable.ic_gender_w, icon(setup.buttonYourGender));

        setup.buttonSelectAnniversary.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 3 is April. That matches "14.04.2014" and the
        // one-based DateTime(2014, 4, ...) below.
        date.updateDate(2014, 3, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper lets the dialog's queued callbacks write the date into the
        // field before the time is picked.
        shadowOf(Looper.getMainLooper()).idle();
        setup.buttonSelectAnniversaryTime.performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 14);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The field uses the form dd.MM.yyyy HH:mm.
        assertEquals("14.04.2014 14:14", setup.inputAnniversary.getEditText().getText().toString());

        setup.buttonSubmit.performClick();
        assertTrue(setup.isFinishing());
        Configuration saved = Configuration.fromPreferences(prefs());
        assertEquals("Nina", saved.getYourName());
        assertTrue(saved.isYourGenderFemale());
        assertEquals("Paul", saved.getPartnerName());
        assertTrue(saved.isPartnerGenderFemale());
        assertEquals(new DateTime(2014, 4, 14, 14, 14), saved.getAnniversary());
        // After saving, setup starts the note itself.
        assertTrue(next(setup).get() instanceof MainActivity);
    }

    @Test
    public void tappingTheFieldOpensTheDatePicker() {
        SetupActivity setup = firstStart();
        // Tapping the text field, not only the calendar button, must open the date picker.
        setup.inputAnniversary.getEditText().performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void emptyAndFutureFieldsAreMarkedAndNothingIsSaved() {
        SetupActivity setup = firstStart();
        // Submitting an empty form marks all three fields at once, so validation does not stop at
        // the first failure.
        setup.buttonSubmit.performClick();
        String empty = setup.getString(R.string.error_empty);
        assertEquals(empty, setup.inputYourName.getError());
        assertEquals(empty, setup.inputPartnerName.getError());
        assertEquals(empty, setup.inputAnniversary.getError());

        type(setup.inputYourName, "Nina");
        type(setup.inputPartnerName, "Paul");
        // A well-formed date two days ahead, so only the future-date rule fails, and the earlier
        // name errors are cleared to null.
        type(setup.inputAnniversary, new DateTime().plusDays(2).toString("dd.MM.yyyy HH:mm"));
        setup.buttonSubmit.performClick();
        assertNull(setup.inputYourName.getError());
        assertNull(setup.inputPartnerName.getError());
        assertEquals(setup.getString(R.string.error_future_date), setup.inputAnniversary.getError());

        assertFalse(setup.isFinishing());
        // Failed validation writes nothing at all, not even the valid names.
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void aDateTypedInAnotherFormIsMarkedAndSurvivesThePickersAndARotation() {
        @SuppressWarnings("unchecked")
        ActivityController<SetupActivity> controller = (ActivityController<SetupActivity>) next(launcher().get());
        SetupActivity setup = controller.get();
        type(setup.inputYourName, "Nina");
        type(setup.inputPartnerName, "Paul");
        // A date without a time gives the invalid-date error, not the empty error.
        type(setup.inputAnniversary, "14.04.2014");
        setup.buttonSubmit.performClick();
        assertEquals(setup.getString(R.string.error_invalid_date), setup.inputAnniversary.getError());
        assertTrue(prefs().getAll().isEmpty());

        // Both picker buttons still open their dialogs while the field holds text that does not
        // parse.
        setup.buttonSelectAnniversary.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        setup.buttonSelectAnniversaryTime.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        // recreate() destroys and rebuilds the activity as a configuration change does, here with
        // dialogs still open. The typed name must come back from the saved instance state.
        setup = controller.recreate().get();
        assertEquals("Nina", setup.inputYourName.getEditText().getText().toString());
    }

    @Test
    public void theNotesSetupItemEditsTheSavedSettingsAndKeepsEditsOnRotation() {
        UserStarts.saveSettings();
        Activity main = launcher().get();
        // clickMenuItem delivers the item to the activity's options-item handling, as a tap in the
        // menu would.
        shadowOf(main).clickMenuItem(R.id.menu_item_setup);
        @SuppressWarnings("unchecked")
        ActivityController<SetupActivity> controller = (ActivityController<SetupActivity>) next(main);
        SetupActivity setup = controller.get();
        // The form is prefilled from the saved settings. The partner icon shows m because the
        // saved partner is male.
        assertEquals("Nina", setup.inputYourName.getEditText().getText().toString());
        assertEquals("Paul", setup.inputPartnerName.getEditText().getText().toString());
        assertEquals(R.drawable.ic_gender_m, icon(setup.buttonPartnerGender));
        assertEquals("14.04.2014 14:14", setup.inputAnniversary.getEditText().getText().toString());

        type(setup.inputYourName, "Nora");
        // The click flips your saved female gender to male. After the rebuild, both that and the
        // typed name are kept, while the preferences still hold the old name because nothing was
        // submitted.
        setup.buttonYourGender.performClick();
        setup = controller.recreate().get();
        assertEquals("Nora", setup.inputYourName.getEditText().getText().toString());
        assertEquals(R.drawable.ic_gender_m, icon(setup.buttonYourGender));
        assertEquals("Nina", prefs().getString(KEY + "YOUR_NAME", null));
    }

    @Test
    public void longPressOnTheButtonsShowsTheirDescription() {
        SetupActivity setup = firstStart();
        for (ImageButton button : new ImageButton[]{setup.buttonYourGender, setup.buttonPartnerGender,
                setup.buttonSelectAnniversary, setup.buttonSelectAnniversaryTime}) {
            assertTrue(button.performLongClick());
            // Each long click must be handled and show a toast whose text is the button's content
            // description.
            assertEquals(button.getContentDescription(), ShadowToast.getTextOfLatestToast());
        }
    }
}
