/*
 * Runs on the activity to replace the progress dialog with the track info dialog when only the
 * item itself is known. Title and URL come from the item, and artist, album, genre and comment are
 * blanked. The text is rebuilt and the dialog is marked for refresh before showDialog is called.
 */
package com.zalrebex.dj_tanam_tanam_ubi.djremixviral;

final class ShowTrackDialogTask
  implements Runnable
{
  final AudioItem item;
  final Audioplayer_1621312464_fcae662c7b activity;

  ShowTrackDialogTask(Audioplayer_1621312464_fcae662c7b activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audioplayer_1621312464_fcae662c7b.DIALOG_GETTING_TRACK_INFO);
    Audioplayer_1621312464_fcae662c7b.finishTrackInfoRequest(this.activity);
    Audioplayer_1621312464_fcae662c7b.resetInfoDialog(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audioplayer_1621312464_fcae662c7b.updateInfoText(this.activity);
    this.activity.refreshInfoDialog = true;
    this.activity.showDialog(Audioplayer_1621312464_fcae662c7b.DIALOG_TRACK_INFO);
  }
}
