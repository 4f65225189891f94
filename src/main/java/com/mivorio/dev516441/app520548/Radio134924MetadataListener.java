/*
 * Returns the result of a metadata load for one AudioItem to a Radio134924. Success calls
 * showTrackInfoDialog, and certain errors keep their string in lastBadHtml.
 */
package com.mivorio.dev516441.app520548;

final class Radio134924MetadataListener implements MetadataTask.LoadListener
{

	final Radio134924 radio;
	final AudioItem item;

	Radio134924MetadataListener(Radio134924 radio1, AudioItem audioitem)
	{
		super();
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		// The item captured at construction is paired with the metadata, not whatever the radio
		// holds now.
		radio.showTrackInfoDialog(item, trackmetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only the responses of error codes -3 and -1 are kept
		if (i != -3 && i != -1)
		{
			return;
		} else
		{
			radio.lastBadHtml = s;
			return;
		}
	}
}
