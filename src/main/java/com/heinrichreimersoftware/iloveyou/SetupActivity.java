/*
 * Lets the user enter both names, toggle both genders and pick an anniversary, then stores them
 * through Configuration and opens MainActivity. onCreate binds the views, creates the clock
 * drawable and fills the form from the saved state Bundle, falling back to default
 * SharedPreferences. The gender choices live in two boolean fields, while the anniversary lives
 * only as text in its field in dd.MM.yyyy HH:mm form. The date and time dialogs, submitSettings
 * and onSaveInstanceState all parse that text back and accept only a past moment. Submitting
 * validates every field, saves only when none shows an error, and finishes the activity.
 */
package com.heinrichreimersoftware.iloveyou;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.heinrichreimersoftware.iloveyou.ui.ClockDrawable;
import com.heinrichreimersoftware.iloveyou.ui.LongClickTooltip;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SetupActivity extends AppCompatActivity {
	/**
	 * Minute precision, e.g. 24.12.2014 18:30, so seconds are dropped from printed text.
	 */
	private static final DateTimeFormatter anniversaryFormat = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");

	@BindView(R.id.input_your_name) TextInputLayout inputYourName;
	@BindView(R.id.button_your_gender) ImageButton buttonYourGender;
	@BindView(R.id.input_partner_name) TextInputLayout inputPartnerName;
	@BindView(R.id.button_partner_gender) ImageButton buttonPartnerGender;
	@BindView(R.id.input_anniversary) TextInputLayout inputAnniversary;
	@BindView(R.id.button_select_anniversary) ImageButton buttonSelectAnniversary;
	@BindView(R.id.button_select_anniversary_time) ImageButton buttonSelectAnniversaryTime;
	@BindView(R.id.button_submit) Button buttonSubmit;

	private ClockDrawable clockDrawable;

	/**
	 * Used when no config is found; the partner starts false here, while Configuration defaults to
	 * true.
	 */
	private boolean yourGenderFemale = true;
	private boolean partnerGenderFemale = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		// Must precede every use of the bound fields below, including loadSettings.
		ButterKnife.bind(this);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		// Created before loadSettings, since showSettings sets its time only when it is non-null.
		clockDrawable = new ClockDrawable(this);

		loadSettings(savedInstanceState);
		buttonYourGender.setOnClickListener(new YourGenderClickListener());
		buttonPartnerGender.setOnClickListener(new PartnerGenderClickListener());
		// The same date dialog opens on a tap of the field or when the field gains focus.
		if (inputAnniversary.getEditText() != null) {
			inputAnniversary.getEditText().setOnClickListener(new DatePickerClickListener());
			inputAnniversary.getEditText().setOnFocusChangeListener(new DatePickerClickListener());
		}
		buttonSelectAnniversary.setOnClickListener(new DatePickerClickListener());
		buttonSelectAnniversaryTime.setOnClickListener(new TimePickerClickListener());
		buttonSelectAnniversaryTime.setImageDrawable(clockDrawable);
		buttonSubmit.setOnClickListener(new SubmitClickListener());

		LongClickTooltip.attachTooltip(buttonYourGender);
		LongClickTooltip.attachTooltip(buttonPartnerGender);
		LongClickTooltip.attachTooltip(buttonSelectAnniversary);
		LongClickTooltip.attachTooltip(buttonSelectAnniversaryTime);
	}

	/**
	 * The Bundle comes first, so edits not yet submitted survive a recreation; fromBundle returns
	 * null for a bundle without the keys, which falls back to preferences. Null from both leaves
	 * the form as laid out.
	 */
	private void loadSettings(Bundle savedInstanceState) {
		Configuration config = null;
		if (savedInstanceState != null)
			config = Configuration.fromBundle(savedInstanceState);

		if (config == null)
			config = Configuration.fromPreferences(PreferenceManager.getDefaultSharedPreferences(this));

		showSettings(config);
	}

	private void showSettings(Configuration config) {
		if (config != null) {
			if (inputYourName.getEditText() != null) {
				inputYourName.getEditText().setText(config.getYourName());
			}
			yourGenderFemale = config.isYourGenderFemale();
			if (yourGenderFemale) {
				buttonYourGender.setImageResource(R.drawable.ic_gender_w);
			} else {
				buttonYourGender.setImageResource(R.drawable.ic_gender_m);
			}
			if (inputPartnerName.getEditText() != null) {
				inputPartnerName.getEditText().setText(config.getPartnerName());
			}
			partnerGenderFemale = config.isPartnerGenderFemale();
			if (partnerGenderFemale) {
				buttonPartnerGender.setImageResource(R.drawable.ic_gender_w);
			} else {
				buttonPartnerGender.setImageResource(R.drawable.ic_gender_m);
			}
			if (inputAnniversary.getEditText() != null) {
				// Printed in the field pattern, so stored seconds are not shown.
				inputAnniversary.getEditText().setText(anniversaryFormat.print(config.getAnniversary()));
			}
			if (clockDrawable != null) {
				clockDrawable.setTime(config.getAnniversary());
			}
		}
	}

	/**
	 * Each field is checked and its error set or cleared before any early return, so one press
	 * marks every bad field at once.
	 */
	private void submitSettings() {
		// Create a new builder
		Configuration.Builder builder = new Configuration.Builder()
				.setYourGenderFemale(yourGenderFemale)
				.setPartnerGenderFemale(partnerGenderFemale);

		// Parse inputs
		if (inputYourName.getEditText() != null && !TextUtils.isEmpty(inputYourName.getEditText().getText())) {
			inputYourName.setError(null);
			builder.setYourName(inputYourName.getEditText().getText().toString());
		} else {
			inputYourName.setError(getString(R.string.error_empty));
		}

		if (inputPartnerName.getEditText() != null && !TextUtils.isEmpty(inputPartnerName.getEditText().getText())) {
			inputPartnerName.setError(null);
			builder.setPartnerName(inputPartnerName.getEditText().getText().toString());
		} else {
			inputPartnerName.setError(getString(R.string.error_empty));
		}

		if (inputAnniversary.getEditText() != null && !TextUtils.isEmpty(inputAnniversary.getEditText().getText())) {
			DateTime anniversary = parseAnniversary(inputAnniversary.getEditText().getText().toString());
			if (anniversary == null) {
				inputAnniversary.setError(getString(R.string.error_invalid_date));
			} else if (anniversary.isBefore(new DateTime())) {
				inputAnniversary.setError(null);
				builder.setAnniversary(anniversary);
			} else {
				inputAnniversary.setError(getString(R.string.error_future_date));
			}
		} else {
			inputAnniversary.setError(getString(R.string.error_empty));
		}

		// Reads back the errors set above; a field cleared with setError(null) counts as valid.
		if (!TextUtils.isEmpty(inputYourName.getError()) || !TextUtils.isEmpty(inputPartnerName.getError()) || !TextUtils.isEmpty(inputAnniversary.getError()))
			return;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		builder.build().saveToPreferences(pref);
		Intent mainIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP closes the activities above an existing MainActivity in the task.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
		// Takes this screen off the back stack, so Back does not return to it.
		finish();
	}

	/**
	 * This mirrors submitSettings but sets no errors, so saving state never marks fields while the
	 * user is still typing. Empty, unreadable or future values are left out.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Create a new builder
		Configuration.Builder builder = new Configuration.Builder()
				.setYourGenderFemale(yourGenderFemale)
				.setPartnerGenderFemale(partnerGenderFemale);

		// Parse inputs
		if (inputYourName.getEditText() != null && !TextUtils.isEmpty(inputYourName.getEditText().getText())) {
			builder.setYourName(inputYourName.getEditText().getText().toString());
		}

		if (inputPartnerName.getEditText() != null && !TextUtils.isEmpty(inputPartnerName.getEditText().getText())) {
			builder.setPartnerName(inputPartnerName.getEditText().getText().toString());
		}

		if (inputAnniversary.getEditText() != null && !TextUtils.isEmpty(inputAnniversary.getEditText().getText())) {
			DateTime anniversary = parseAnniversary(inputAnniversary.getEditText().getText().toString());
			if (anniversary != null && anniversary.isBefore(new DateTime())) {
				builder.setAnniversary(anniversary);
			}
		}

		// saveToBundle writes every key even when a value is unset, so on recreation fromBundle
		// finds them and loadSettings does not fall back to preferences.
		builder.build().saveToBundle(outState);
	}

	/**
	 * This returns null for text that does not match the field pattern, e.g. a typed date without
	 * the time.
	 */
	private DateTime parseAnniversary(String text) {
		try {
			// The whole text must match, e.g. 24.12.2014 18:30 parses, while 24.12.2014 throws and
			// yields null.
			return anniversaryFormat.parseDateTime(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Each tap flips the flag; the icon is picked from the value before the flip, so icon and flag
	 * stay in step. submitSettings and onSaveInstanceState read the flag.
	 */
	private class YourGenderClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Toggle gender icon and state
			if (yourGenderFemale) {
				buttonYourGender.setImageResource(R.drawable.ic_gender_m);
			} else {
				buttonYourGender.setImageResource(R.drawable.ic_gender_w);
			}
			yourGenderFemale = !yourGenderFemale;
		}
	}

	/**
	 * Same toggle for the partner's flag and button.
	 */
	private class PartnerGenderClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Toggle gender icon and state
			if (partnerGenderFemale) {
				buttonPartnerGender.setImageResource(R.drawable.ic_gender_m);
			} else {
				buttonPartnerGender.setImageResource(R.drawable.ic_gender_w);
			}
			partnerGenderFemale = !partnerGenderFemale;
		}
	}

	private class TimePickerClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The dialog starts at the current moment. A past anniversary in the field replaces
			// every field down to seconds, while a future, empty or unreadable one leaves the
			// dialog on now; milliseconds stay those of now.
			final MutableDateTime calendar = new MutableDateTime();
			if (inputAnniversary.getEditText() != null && !TextUtils.isEmpty(inputAnniversary.getEditText().getText())) {
				DateTime anniversary = parseAnniversary(inputAnniversary.getEditText().getText().toString());
				if (anniversary != null && anniversary.isBefore(calendar)) {
					calendar.setYear(anniversary.getYear());
					calendar.setMonthOfYear(anniversary.getMonthOfYear());
					calendar.setDayOfMonth(anniversary.getDayOfMonth());
					calendar.setHourOfDay(anniversary.getHourOfDay());
					calendar.setMinuteOfHour(anniversary.getMinuteOfHour());
					calendar.setSecondOfMinute(anniversary.getSecondOfMinute());
				}
			}

			// Opens in 24-hour mode at the calendar's hour and minute; the callback changes only
			// those two on the captured calendar and keeps its date, e.g. 24.12.2014 18:30 with
			// 07:15 chosen becomes 24.12.2014 07:15.
			TimePickerDialog timePickerDialog = new TimePickerDialog(SetupActivity.this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					if (inputAnniversary.getEditText() != null) {
						calendar.setHourOfDay(hourOfDay);
						calendar.setMinuteOfHour(minute);
						inputAnniversary.getEditText().setText(anniversaryFormat.print(calendar));
						if (clockDrawable != null) {
							clockDrawable.setTime(calendar.toDateTime());
						}
					}
				}
			}, calendar.getHourOfDay(), calendar.getMinuteOfHour(), true);
			timePickerDialog.show();
		}
	}

	/**
	 * Serves both a click and a focus gain, and prefills its calendar the same way
	 * TimePickerClickListener does.
	 */
	private class DatePickerClickListener implements View.OnClickListener, View.OnFocusChangeListener {
		@Override
		public void onClick(View view) {
			final MutableDateTime calendar = new MutableDateTime();
			if (inputAnniversary.getEditText() != null && !TextUtils.isEmpty(inputAnniversary.getEditText().getText())) {
				DateTime anniversary = parseAnniversary(inputAnniversary.getEditText().getText().toString());
				if (anniversary != null && anniversary.isBefore(calendar)) {
					calendar.setYear(anniversary.getYear());
					calendar.setMonthOfYear(anniversary.getMonthOfYear());
					calendar.setDayOfMonth(anniversary.getDayOfMonth());
					calendar.setHourOfDay(anniversary.getHourOfDay());
					calendar.setMinuteOfHour(anniversary.getMinuteOfHour());
					calendar.setSecondOfMinute(anniversary.getSecondOfMinute());
				}
			}


			// DatePicker counts months from 0, hence the -1 when opening and the +1 in the
			// callback, e.g. December is passed as 11 and stored as 12.
			DatePickerDialog datePickerDialog = new DatePickerDialog(SetupActivity.this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					if (inputAnniversary.getEditText() != null) {
						calendar.setYear(year);
						// Month is set before day: Joda trims a day the new month lacks, while
						// setting a day the current month lacks would throw, e.g. going from
						// February to 31 March works only in this order.
						calendar.setMonthOfYear(month + 1);
						calendar.setDayOfMonth(dayOfMonth);
						inputAnniversary.getEditText().setText(anniversaryFormat.print(calendar));
						if (clockDrawable != null) {
							clockDrawable.setTime(calendar.toDateTime());
						}
					}
				}
			}, calendar.getYear(), calendar.getMonthOfYear() - 1, calendar.getDayOfMonth());
			datePickerDialog.show();
		}

		@Override
		public void onFocusChange(View view, boolean gotFocus) {
			// Acts only on gaining focus, so leaving the field opens nothing.
			if (gotFocus) {
				onClick(view);
			}
		}
	}

	private class SubmitClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			submitSettings();
		}
	}
}
