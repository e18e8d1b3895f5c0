// Stand-in for the Android support library v7 appcompat (android.support.v7.app.c, the shortened
// name of its AlertDialog, and c.a its Builder): the framework android.app.AlertDialog, built
// from the builder's parameters.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

	protected c(Context context) {
		super(context);
	}

	/** What the builder has been given; field names a and f as the callers use them. */
	public static class AlertParams {
		public final Context a;
		/** The title. */
		public CharSequence f;
		CharSequence message;
		View view;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnClickListener negativeListener;
		DialogInterface.OnCancelListener cancelListener;

		AlertParams(Context context) {
			a = context;
		}
	}

	public static class a {
		public final AlertParams a;

		public a(Context context) {
			a = new AlertParams(context);
		}

		/** Sets the content view. */
		public a a(View view) {
			a.view = view;
			return this;
		}

		/** Sets the message. */
		public a b(CharSequence message) {
			a.message = message;
			return this;
		}

		/** Adds the OK button. */
		public a a(DialogInterface.OnClickListener listener) {
			a.positiveListener = listener;
			return this;
		}

		/** Adds the Cancel button. */
		public a b(DialogInterface.OnClickListener listener) {
			a.negativeListener = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			a.cancelListener = listener;
			return this;
		}

		/** Creates the dialog. */
		public c a() {
			c dialog = new c(a.a);
			if (a.f != null)
				dialog.setTitle(a.f);
			if (a.message != null)
				dialog.setMessage(a.message);
			if (a.view != null)
				dialog.setView(a.view);
			if (a.positiveListener != null)
				dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
			if (a.negativeListener != null)
				dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negativeListener);
			dialog.setOnCancelListener(a.cancelListener);
			return dialog;
		}
	}
}
