package com.heinrichreimersoftware.iloveyou;

import android.view.View;

import butterknife.Unbinder;
import butterknife.a.b;

/**
 * Binder class for the activity {@link SetupActivity}
 */
public class SetupActivity$$ViewBinder<T extends SetupActivity> implements b<T> {
	@Override
	public Unbinder a(butterknife.a.a finder, T target, Object source) {
		// The holder is returned even though it keeps only the target, not the bound views.
		BindingHolder<T> holder = createUnbinder(target);

		target.inputYourName = finder.a((View) finder.a(source, R.id.input_your_name, "field 'inputYourName'"), R.id.input_your_name, "field 'inputYourName'");
		target.buttonYourGender = finder.a((View) finder.a(source, R.id.button_your_gender, "field 'buttonYourGender'"), R.id.button_your_gender, "field 'buttonYourGender'");
		target.inputPartnerName = finder.a((View) finder.a(source, R.id.input_partner_name, "field 'inputPartnerName'"), R.id.input_partner_name, "field 'inputPartnerName'");
		target.buttonPartnerGender = finder.a((View) finder.a(source, R.id.button_partner_gender, "field 'buttonPartnerGender'"), R.id.button_partner_gender, "field 'buttonPartnerGender'");
		target.inputAnniversary = finder.a((View) finder.a(source, R.id.input_anniversary, "field 'inputAnniversary'"), R.id.input_anniversary, "field 'inputAnniversary'");
		target.buttonSelectAnniversary = finder.a((View) finder.a(source, R.id.button_select_anniversary, "field 'buttonSelectAnniversary'"), R.id.button_select_anniversary, "field 'buttonSelectAnniversary'");
		target.buttonSelectAnniversaryTime = finder.a((View) finder.a(source, R.id.button_select_anniversary_time, "field 'buttonSelectAnniversaryTime'"), R.id.button_select_anniversary_time, "field 'buttonSelectAnniversaryTime'");
		target.buttonSubmit = finder.a((View) finder.a(source, R.id.button_submit, "field 'buttonSubmit'"), R.id.button_submit, "field 'buttonSubmit'");

		return holder;
	}

	/**
	 * This is protected so a subclass can supply its own holder, which is created before any field
	 * is assigned.
	 */
	protected BindingHolder<T> createUnbinder(T target) {
		return new BindingHolder<>(target);
	}

	/**
	 * This holds the target only so unbind can release it. unbind drops this reference but leaves
	 * the fields already assigned on the activity as they are.
	 */
	protected static class BindingHolder<T extends SetupActivity> implements Unbinder {
		private T target;

		protected BindingHolder(T target) {
			this.target = target;
		}

		@Override
		public void unbind() {
			target = null;
		}
	}
}
