package com.mivorio.dev634306.app653003;

/**
 * Base of the dashboard screens: the top of the app, with no parent to go up to.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
