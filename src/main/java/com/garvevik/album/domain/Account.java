/*
 * ORMLite-mapped account row with a generated id, username and password.
 */
package com.garvevik.album.domain;

import com.j256.ormlite.field.DatabaseField;

public class Account {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String username;
	@DatabaseField
	public String password;
	
}
