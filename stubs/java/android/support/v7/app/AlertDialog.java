// Stand-in for the Android support library v7 appcompat (AlertDialog and its Builder): the
// framework android.app.AlertDialog, built from the builder's parameters.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	/** What the builder has been given; the callers set the title directly. */
	public static class AlertParams {
		public final Context context;
		public CharSequence title;
		CharSequence message;
		View view;
		CharSequence positiveText;
		DialogInterface.OnClickListener positiveListener;
		CharSequence negativeText;
		DialogInterface.OnClickListener negativeListener;
		DialogInterface.OnCancelListener cancelListener;

		AlertParams(Context context) {
			this.context = context;
		}
	}

	public static class Builder {
		public final AlertParams params;

		public Builder(Context context) {
			params = new AlertParams(context);
		}

		public Builder setView(View view) {
			params.view = view;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			params.message = message;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			params.positiveText = params.context.getText(textId);
			params.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			params.negativeText = params.context.getText(textId);
			params.negativeListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			params.cancelListener = listener;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(params.context);
			if (params.title != null)
				dialog.setTitle(params.title);
			if (params.message != null)
				dialog.setMessage(params.message);
			if (params.view != null)
				dialog.setView(params.view);
			// A button is added only when it has a listener, so a button set with a null listener
			// never appears. The library shows such a button and a tap on it just dismisses the
			// dialog.
			if (params.positiveListener != null)
				dialog.setButton(BUTTON_POSITIVE, params.positiveText, params.positiveListener);
			if (params.negativeListener != null)
				dialog.setButton(BUTTON_NEGATIVE, params.negativeText, params.negativeListener);
			dialog.setOnCancelListener(params.cancelListener);
			return dialog;
		}
	}
}
