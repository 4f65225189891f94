package com.mivorio.dev516441.app520548;

import android.content.ContentProvider;

/**
 * Abstract: it holds only a per-thread transaction flag, and subclasses implement every provider
 * method.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	
	// Per-thread flag telling whether a transaction is in progress
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>(); 

}
