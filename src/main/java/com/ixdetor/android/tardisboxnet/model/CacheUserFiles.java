/*
 * Holds a mutable map of UserFiles keyed by string, handed out and replaced as a whole.
 */
package com.ixdetor.android.tardisboxnet.model;

import java.util.HashMap;

public class CacheUserFiles {
	
	HashMap<String, UserFiles> cache = new HashMap<String, UserFiles>();
	
	public CacheUserFiles() {
		
	}

	/**
	 * Returns the live map, so callers' changes affect this cache.
	 */
	public HashMap<String, UserFiles> getCache() {
		return cache;
	}

	public void setCache(HashMap<String, UserFiles> cache) {
		this.cache = cache;
	}

	
}
