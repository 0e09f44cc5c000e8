/*
 * Looks up four required views in the source, casts each into the matching field of the target
 * activity, and returns an unbinder made by an overridable factory method.
 */
package com.heinrichreimersoftware.iloveyou;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

/**
 * Binds the annotated views of an ILoveYouActivity.
 */
public class ILoveYouActivity$$ViewBinder<T extends ILoveYouActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        ActivityUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // Each lookup is followed by a cast into the field's type. The quoted field name is the
        // description Butter Knife puts in the error it raises when the view is missing.
        view = finder.findRequiredView(source, R.id.layout, "field 'layout'");
        target.layout = finder.castView(view, R.id.layout, "field 'layout'");
        view = finder.findRequiredView(source, R.id.text_salutation, "field 'salutation'");
        target.salutation = finder.castView(view, R.id.text_salutation, "field 'salutation'");
        view = finder.findRequiredView(source, R.id.text_since, "field 'since'");
        target.since = finder.castView(view, R.id.text_since, "field 'since'");
        view = finder.findRequiredView(source, R.id.text_greeting, "field 'greeting'");
        target.greeting = finder.castView(view, R.id.text_greeting, "field 'greeting'");
        return unbinder;
    }
    protected ActivityUnbinder<T> createUnbinder(T target) {
        return new ActivityUnbinder<>(target);
    }
    /**
     * Unbinder handed back from bind; subclasses can supply their own through createUnbinder.
     */
    protected static class ActivityUnbinder<T extends ILoveYouActivity> implements Unbinder {
        private T target;
        protected ActivityUnbinder(T target) {
            this.target = target;
        }
        @Override
        public void unbind() {
            // Unbinding only drops this object's reference to the activity; the view fields
            // already assigned on the activity stay set.
            target = null;
        }
    }
}
