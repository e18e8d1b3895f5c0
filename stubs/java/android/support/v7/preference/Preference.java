// Stand-in for the Android support library v7 preference (Preference): a row with title and
// summary, the framework's two-line list item.
package android.support.v7.preference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {

	final Context context;
	String key;
	CharSequence title;
	CharSequence summary;
	String defaultValue;
	// The row showing this preference, null while it is not shown.
	View row;

	Preference(Context context) {
		this.context = context;
	}

	/** Sets the summary, also on the row when it is shown. */
	public void setSummary(CharSequence summary) {
		this.summary = summary;
		if (row != null)
			((TextView) row.findViewById(android.R.id.text2)).setText(summary);
	}

	/** Makes the row that shows this preference; a tap calls onClick. */
	View getView(ViewGroup parent) {
		row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) row.findViewById(android.R.id.text1)).setText(title);
		((TextView) row.findViewById(android.R.id.text2)).setText(summary);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preference.this.onClick();
			}
		});
		return row;
	}

	void onClick() {
	}
}
