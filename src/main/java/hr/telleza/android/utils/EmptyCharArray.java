package hr.telleza.android.utils;

import hr.telleza.android.AppFlags;

/**
 * util class Empty char sequence
 * 
 */
final class EmptyCharArray extends CharArray {

	/**
	 * Empty constructor
	 */
	EmptyCharArray() {
		super();
	}

	/**
	 * Does nothing
	 */
	public final void recycle() {
	}
	
	/**
	 * Returns always true.
	 */
	public final boolean isRecycled() {
		// Always recycled, so CharArray mutators return it unchanged and length() gives -1.
		return true;
	}
	
	/**
	 * Returns empty char sequence representation.
	 * 
	 * @return String string;
	 */
	public final String toString() {
		if(AppFlags.debugEnabled) {
			return "<EMPTY> (false)";
		}
		return super.toString();
	}
}
