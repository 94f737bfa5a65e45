/*
 * Receives fetched track info for one item and shows it in dialog 2 on audio, filling audio's
 * track-info fields from the item's title and description and from the result.
 */
package com.evnotro.gurisongs;

final class TrackInfoCallback implements InfoCallback
{
	final Audio276185 audio;
	final AudioItem item;
	TrackInfoCallback(Audio276185 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
    	// Dialog 3 is closed and the blink stopped before the fields are filled and dialog 2 is shown.
    	audio.removeDialog(3);
    	audio.stopBlinkAndShow();
		audio.trackInfoTitle = item.title;
    	// A null result leaves artist, album and year empty, so the dialog still shows the item's
    	// title and description.
    	if (info!=null)
    	{
    		audio.trackInfoArtist = info.artist;
    		audio.trackInfoAlbum = info.album;
    		audio.trackInfoYear = info.year;
    	} else { 
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
    	audio.showingTrackInfo = true;
    	audio.pendingTask = null;
    	audio.pendingItem = null;
    	audio.showDialog(2);
    }
}
