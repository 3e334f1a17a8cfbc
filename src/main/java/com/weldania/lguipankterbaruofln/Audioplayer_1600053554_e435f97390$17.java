/*
 * Fills the owner's track-info fields for one AudioItem from the returned tags, then switches
 * dialogs. First dialog 3 is removed and the pending request cancelled. Dialog 2 is shown last,
 * after applyTrackInfo and refreshTrackInfoView have used the new values.
 */
package com.weldania.lguipankterbaruofln;

final class TrackInfoCallback
  implements TrackInfoListener {

    final AudioItem item;
    final Audioplayer_1600053554_e435f97390 owner;

    TrackInfoCallback(Audioplayer_1600053554_e435f97390 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.infoItemTitle = item.title;
        // A null info leaves the title, artist and album blank instead of keeping the values from
        // an earlier item.
        if (info != null)
        {
            owner.infoTitle = info.title;
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
        } else
        {
            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";
        }
        owner.infoComment = "";
        owner.infoItemLocation = item.location;
        owner.applyTrackInfo();
        owner.infoDialogRequested = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
