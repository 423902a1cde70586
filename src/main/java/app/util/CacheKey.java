/*
 * Holds the parts that identify a cached item and joins them into one underscore-separated string
 * key.
 */
package app.util;

import model.CacheItem;

public class CacheKey {
	
	public int id;
	public CacheItem primary;
	public CacheItem secondary;
	public int secondaryIndex;
	public boolean reverse;
	public boolean shuffle;
	public boolean mute;
	
	CacheKey(int id, CacheItem primary) {
		// Defaults: no secondary item, index 3 and all three flags false.
		this(id, primary, null, 3, false, false, false);
	}
	
	private CacheKey(int id, CacheItem primary, CacheItem secondary, int secondaryIndex, boolean reverse, boolean shuffle, boolean mute) {
		this.id = id;
		this.primary = primary;
		this.secondary = secondary;
		this.secondaryIndex = secondaryIndex;
		this.reverse = reverse;
		this.shuffle = shuffle;
		this.mute = mute;
	}
	
	/**
	 * With id 7, a primary key "p" and both flags false this gives "7_p_1_1"; a secondary item
	 * with key "s" at index 3 adds "_s_3". The mute flag is not part of the key.
	 */
	public String toKey() {
		StringBuilder key = new StringBuilder();
		
		key.append(id);
		key.append("_");
		key.append(primary.getKey());
		key.append("_");
		key.append(toFlag(reverse));
		key.append("_");
		key.append(toFlag(shuffle));
		
		if (secondary != null) {
			key.append("_");
			key.append(secondary.getKey());
			key.append("_");
			key.append(secondaryIndex);
		}
		
		return key.toString();
	}
	
	private int toFlag(boolean value) {
		// True maps to 0 and false to 1.
		return value ? 0 : 1;
	}
}
