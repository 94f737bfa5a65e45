package com.evnotro.gurisongs;

/**
 * Passes the track info loaded for one item back to the activity.
 */
final class TrackInfoLoadListener implements RemoteInfoTask.ResultCallback
{
	final Audio276185 audio;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio276185 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

    /** Called with the metadata that was loaded for the item.
    
        @param s the loaded metadata
    */
    @Override
    public final void onResult(ItemResult s)
    {
    	audio.showTrackInfo(item, s);
    }

    /** Called when loading failed.
    
        @param s the text that was being processed
        @param i the error code; for -1 and -3 the text is kept
    */
    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the text in lastBadHtml; every other code is dropped without
        // effect.
        switch(i) {
        case -1:
        case -3:
        	audio.lastBadHtml = s;
        	break;
        default:
        	break;
        }
    }
}
