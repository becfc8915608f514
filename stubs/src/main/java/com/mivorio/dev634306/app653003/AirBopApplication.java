package com.mivorio.dev634306.app653003;

import android.app.Application;

/**
 * Stand-in for the AirBop push client's Application base class (an outside push SDK): a plain
 * Application that registers for no push messages.
 */
public class AirBopApplication extends Application {
}
