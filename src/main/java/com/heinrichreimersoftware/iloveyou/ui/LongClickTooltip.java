/*
 * Shows a view's content description as a toast placed near the view when the view is
 * long-pressed. attachTooltip installs the listener, and showTooltip computes the toast's position
 * from the view's screen location and the window's visible frame. Without a description it returns
 * false, so the long click stays unconsumed.
 */
package com.heinrichreimersoftware.iloveyou.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class LongClickTooltip {

	public static void attachTooltip(View view) {
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return showTooltip(v, v.getContentDescription());
			}
		});
	}

	private static boolean showTooltip(View anchor, CharSequence text) {
		if (TextUtils.isEmpty(text))
			return false;

		final int[] screenPos = new int[2]; // origin is device display
		final Rect displayFrame = new Rect();
		anchor.getLocationOnScreen(screenPos);
		anchor.getWindowVisibleDisplayFrame(displayFrame);

		final Context context = anchor.getContext();
		final int width = anchor.getWidth();
		final int height = anchor.getHeight();

		final int centerX = screenPos[0] + width / 2;

		final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

		//Default positioning
		int yOffset = (int) (48 * context.getResources().getDisplayMetrics().density);

		final Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		// A view whose top is within 48dp of the screen top gets the toast below it. Otherwise the
		// toast sits 48dp above the view, e.g. with density 2 a view at y 60 is below 96 and
		// counts as on top.
		final boolean onTop = screenPos[1] < yOffset;

		if (onTop) {
			// The x offset is relative to the horizontal centre, e.g. a 1080 px screen with the
			// view's centre at 900 gives +360.
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, centerX - screenWidth / 2, screenPos[1] - displayFrame.top + height);
		} else {
			toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, centerX - screenWidth / 2, screenPos[1] - displayFrame.top - yOffset);
		}
		toast.show();

		return true;
	}
}
