/*
 * Abstract MivorioActivity base for screens that handle list item clicks.
 */
package com.mivorio.dev634306.app653003;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
  
  
}
