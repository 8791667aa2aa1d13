package com.valnorex.sky.utilities.url;

/**
 * Points at a file or folder in cloud storage. Two pointers are equal when their URLs are.
 */
public abstract class CloudDataPointer {

	/**
	 * Adds the text to the key or path as it is; callers add the slashes.
	 */
	public abstract CloudDataPointer append(String text);

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CloudDataPointer && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
