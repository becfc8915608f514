/*
 * Home screen that lists R.array.home_sections and handles taps on the list itself. Rows 0 to 2
 * start the activity named in SCREENS. Rows 3 to 5 each call runIntent on a new helper object.
 */
package com.mivorio.dev634306.app653003;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start (named by R.array.activity_000_classes): one row per section. The audio rows
 * open their screens; the others run their section's intent.
 */
public class HomeActivity extends ActionBarListDashboardActivity {

    /**
     * Simple class names resolved within this package; each index equals a list position.
     */
    private static final String[] SCREENS = {"Audio178604", "Audio178691", "Audio178701"};

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_sections)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 3: new Email23632().runIntent(this); break;
            case 4: new Market125891().runIntent(this); break;
            case 5: new Market125892().runIntent(this); break;
            default:
                // Position 1, for example, starts <package>.Audio178691 by explicit class name, so
                // that class has to be declared in the manifest.
                startActivity(new Intent().setClassName(this, getClass().getPackage().getName() + "." + SCREENS[position]));
        }
    }
}
