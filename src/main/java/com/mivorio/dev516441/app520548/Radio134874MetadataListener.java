/*
 * Sends metadata loaded for one AudioItem to Radio134874.showTrackInfo; on error it may store the
 * string argument in lastHtml.
 */
package com.mivorio.dev516441.app520548;

final class Radio134874MetadataListener
	implements MetadataTask.LoadListener
{
	
	Radio134874MetadataListener(Radio134874 radio_134874, AudioItem audioitem)
	{
		radio = radio_134874;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		radio.showTrackInfo(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store it.
		if (i == -3 || i == -1)
		{
			radio.lastHtml = s;
		}
	}

	private final Radio134874 radio;
	private final AudioItem item;
}
