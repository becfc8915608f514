/*
 * Removes dialog 3 on the Audio178691 activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev634306.app653003;

import android.widget.Toast;

final class Audio178691_TrackInfoErrorRunnable implements Runnable {
  final Audio178691 outer;

  Audio178691_TrackInfoErrorRunnable(Audio178691 audio) {
    outer = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
