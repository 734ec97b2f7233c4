/*
 * Closes the progress dialog shown while track info is fetched and shows a long toast saying the
 * info could not be obtained.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1621312464_fcae662c7b activity;

  TrackInfoErrorRunnable(Audioplayer_1621312464_fcae662c7b activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audioplayer_1621312464_fcae662c7b.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
