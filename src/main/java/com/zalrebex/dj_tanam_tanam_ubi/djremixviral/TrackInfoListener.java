/*
 * Callback for a completed track info lookup: it closes the progress dialog, ends the pending
 * request and fills the activity's info fields. Artist, album and genre come from the result.
 * Title and URL always come from the item, and the comment is always blank. It then rebuilds the
 * text, marks the dialog for refresh, resets it and shows it.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

final class TrackInfoListener
  implements TrackInfoCallback
{
  final AudioItem item;
  final Audioplayer_1621312464_fcae662c7b activity;

  TrackInfoListener(Audioplayer_1621312464_fcae662c7b activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(Audioplayer_1621312464_fcae662c7b.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1621312464_fcae662c7b.finishTrackInfoRequest(this.activity);
    this.activity.infoTitle = this.item.title;
    // With a null result the three fields are set to empty strings rather than null, so
    // updateInfoText always receives strings.
    if (info != null)
    {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoGenre = info.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audioplayer_1621312464_fcae662c7b.updateInfoText(this.activity);
    this.activity.refreshInfoDialog = true;
    Audioplayer_1621312464_fcae662c7b.resetInfoDialog(this.activity);
    this.activity.showDialog(Audioplayer_1621312464_fcae662c7b.DIALOG_TRACK_INFO);
  }
}
