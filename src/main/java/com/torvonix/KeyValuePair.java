/*
 * Pairs a key with a value; equality compares both by equals, while hashing uses only the key.
 */
package com.torvonix;

public class KeyValuePair <K extends Comparable, V> {
	
	private K key;
	private V value;
	
	public KeyValuePair(K key, V value) {
		this.key = key;
		this.value = value;
	}
	
	public K getKey() {
		return key;
	}
	
	public V getValue() {
		return value;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (obj instanceof KeyValuePair) {
			KeyValuePair p = (KeyValuePair)obj;
			// A null key here, or a null value once the keys match, throws NullPointerException.
			if (this.key.equals(p.getKey())) {
				if (this.value.equals(p.getValue())) {
					isEqual = true;
				}
			}
		}
			
		return isEqual;
	}
	
	@Override
	public int hashCode() {
	  return key.hashCode();
	}
	
}
