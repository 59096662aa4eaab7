/*
 * ORMLite-mapped tag with a name and count, owned by a required Account that is loaded when read.
 */
package com.garvevik.album.domain;

import com.j256.ormlite.field.DatabaseField;

public class Tag {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField(canBeNull=false, foreign=true, foreignAutoRefresh=true)
	public Account account;
	@DatabaseField
	public String tagName;
	@DatabaseField
	public int count;
	
	public boolean isSeleted;
	
}
