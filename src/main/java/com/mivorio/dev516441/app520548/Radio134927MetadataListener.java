/*
 * Relays a metadata load for one AudioItem to a Radio134927. Success goes to showTrackInfo, and
 * errors may keep their string.
 */
package com.mivorio.dev516441.app520548;

final class Radio134927MetadataListener
	implements MetadataTask.LoadListener
{
	final Radio134927 radio;
	final AudioItem item;
	
	Radio134927MetadataListener(Radio134927 radio1, AudioItem audioitem)
    {
		radio = radio1;
		item = audioitem;
    }

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		radio.showTrackInfo(item, trackmetadata);
	}
	
	@Override
    public final void onError(String lastBadHtml, int i)
    {
        // Only codes -3 and -1 set lastBadHtml. Others, such as 0, leave it unchanged.
        if (i == -3 || i == -1)
            radio.lastBadHtml = lastBadHtml;
    }
}
