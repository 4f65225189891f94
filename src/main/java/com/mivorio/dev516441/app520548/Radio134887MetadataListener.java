/*
 * Hands loaded metadata for one AudioItem to Radio134887.showTrackInfo. On error, it saves the
 * page into lastBadHtml for codes -3 and -1 only.
 */
package com.mivorio.dev516441.app520548;

final class Radio134887MetadataListener implements MetadataTask.LoadListener
{
	final Radio134887 radio;
	final AudioItem item;	
	
	Radio134887MetadataListener(Radio134887 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}					
	
	@Override
	public final void onMetadataLoaded(TrackMetadata data)
	{
		radio.showTrackInfo(item, data);
	}					

	@Override
	public final void onError(String page, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = page;
		}
	}
}
