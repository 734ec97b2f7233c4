/*
 * Passes each track result, together with the requested item, to the activity's static handler.
 * Errors with any other code are ignored, and lastError keeps its previous value.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

final class TrackLoadListener
  implements TrackRequest.Listener
{
  final AudioItem item;
  final Audioplayer_1621312464_fcae662c7b activity;

  TrackLoadListener(Audioplayer_1621312464_fcae662c7b activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    Audioplayer_1621312464_fcae662c7b.handleTrackResult(this.activity, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only the messages for codes -3 and -1 are kept.
    if ((code == -3) || (code == -1))
      this.activity.lastError = message;
  }
}
