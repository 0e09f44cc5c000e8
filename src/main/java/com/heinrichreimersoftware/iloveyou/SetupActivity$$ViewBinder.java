/*
 * Fills the eight view fields of SetupActivity from the views found under source, and hands back a
 * holder whose unbind drops its own reference to the activity.
 */
package com.heinrichreimersoftware.iloveyou;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Binder class for the activity {@link SetupActivity}
 */
public class SetupActivity$$ViewBinder<T extends SetupActivity> implements ViewBinder<T> {
	@Override
	public Unbinder bind(Finder finder, T target, Object source) {
		BindingHolder<T> holder = createUnbinder(target);

		// findRequiredView fails if the id has no view, and castView casts it to the field's type;
		// both use the id and the quoted field name to describe a failure. Each line below follows
		// the same pattern.
		target.inputYourName = finder.castView(finder.findRequiredView(source, R.id.input_your_name, "field 'inputYourName'"), R.id.input_your_name, "field 'inputYourName'");
		target.buttonYourGender = finder.castView(finder.findRequiredView(source, R.id.button_your_gender, "field 'buttonYourGender'"), R.id.button_your_gender, "field 'buttonYourGender'");
		target.inputPartnerName = finder.castView(finder.findRequiredView(source, R.id.input_partner_name, "field 'inputPartnerName'"), R.id.input_partner_name, "field 'inputPartnerName'");
		target.buttonPartnerGender = finder.castView(finder.findRequiredView(source, R.id.button_partner_gender, "field 'buttonPartnerGender'"), R.id.button_partner_gender, "field 'buttonPartnerGender'");
		target.inputAnniversary = finder.castView(finder.findRequiredView(source, R.id.input_anniversary, "field 'inputAnniversary'"), R.id.input_anniversary, "field 'inputAnniversary'");
		target.buttonSelectAnniversary = finder.castView(finder.findRequiredView(source, R.id.button_select_anniversary, "field 'buttonSelectAnniversary'"), R.id.button_select_anniversary, "field 'buttonSelectAnniversary'");
		target.buttonSelectAnniversaryTime = finder.castView(finder.findRequiredView(source, R.id.button_select_anniversary_time, "field 'buttonSelectAnniversaryTime'"), R.id.button_select_anniversary_time, "field 'buttonSelectAnniversaryTime'");
		target.buttonSubmit = finder.castView(finder.findRequiredView(source, R.id.button_submit, "field 'buttonSubmit'"), R.id.button_submit, "field 'buttonSubmit'");

		return holder;
	}

	/**
	 * Protected, so a subclass can return its own holder.
	 */
	protected BindingHolder<T> createUnbinder(T target) {
		return new BindingHolder<>(target);
	}

	protected static class BindingHolder<T extends SetupActivity> implements Unbinder {
		private T target;

		protected BindingHolder(T target) {
			this.target = target;
		}

		@Override
		public void unbind() {
			// Clears only the holder's reference; the views stay assigned to the activity's
			// fields.
			target = null;
		}
	}
}
