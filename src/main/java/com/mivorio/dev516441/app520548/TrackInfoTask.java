package com.mivorio.dev516441.app520548;

import android.os.AsyncTask;

/**
 * A background look-up of a track's information: a live stream's status, or an asset's or a URL's tags
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
