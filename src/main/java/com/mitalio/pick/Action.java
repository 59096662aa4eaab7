package com.mitalio.pick;

/**
 * This class keeps Image Picker Actions
 */
public class Action {

	/**
	 * Multiple Images Picker
	 */
	public static final String ACTION_MULTIPLE_PICK = "com.garvevik.album.ACTION_MULTIPLE_PICK";

}
