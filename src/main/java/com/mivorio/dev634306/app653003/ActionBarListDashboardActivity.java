/*
 * Abstract DashboardActivity base for dashboard screens that handle list item clicks.
 */
package com.mivorio.dev634306.app653003;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
  
  
}
