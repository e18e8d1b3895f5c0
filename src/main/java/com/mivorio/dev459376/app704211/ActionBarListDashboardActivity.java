/*
 * Abstract dashboard activity base whose concrete subclasses must implement onItemClick for list
 * clicks.
 */
package com.mivorio.dev459376.app704211;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
