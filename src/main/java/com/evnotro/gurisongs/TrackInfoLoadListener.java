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
    
        @param result the loaded metadata
    */
    @Override
    public final void onResult(ItemResult result)
    {
    	audio.showTrackInfo(item, result);
    }

    /** Called when loading failed.
    
        @param html the text that was being processed
        @param errCode the error code; for -1 and -3 the text is kept
    */
    @Override
    public final void onError(String html, int errCode)
    {
        // Only codes -1 and -3 keep the text in lastBadHtml; every other code is dropped without
        // effect.
        switch(errCode) {
        case -1:
        case -3:
        	audio.lastBadHtml = html;
        	break;
        default:
        	break;
        }
    }
}
