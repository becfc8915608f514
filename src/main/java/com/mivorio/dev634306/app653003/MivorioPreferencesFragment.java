/*
 * Preference fragment whose onCreatePreferences adds no preferences from XML or code.
 */
package com.mivorio.dev634306.app653003;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
  }
}
