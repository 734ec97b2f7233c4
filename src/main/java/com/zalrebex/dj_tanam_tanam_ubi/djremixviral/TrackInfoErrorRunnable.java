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
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
