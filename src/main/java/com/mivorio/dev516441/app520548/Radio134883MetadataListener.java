/*
 * Forwards metadata for one AudioItem to Radio134883.showTrackInfo; on error it stores the url
 * argument in lastBadHtml for some codes.
 */
package com.mivorio.dev516441.app520548;

final class Radio134883MetadataListener implements MetadataTask.LoadListener
{
    final AudioItem item;
    final Radio134883 radio;
    
    Radio134883MetadataListener(Radio134883 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata track)
    {
    	radio.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int type)
    {
        // Returns early for every type except -3 and -1, leaving lastBadHtml unchanged.
        if(type != -3 && type != -1)
        	return;
        radio.lastBadHtml = url;
    }
}
