/*
 * ORMLite-mapped file record with a creation date, scaled bytes and two spare columns. It must
 * belong to an Account and may carry a Tag, and both are refreshed automatically when the record
 * is read.
 */
package com.garvevik.album.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class SecureFile {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String filename;
	@DatabaseField
	public Date createdDate;
	@DatabaseField(canBeNull=false, foreign=true, foreignAutoRefresh=true)
	public Account account;
	@DatabaseField(canBeNull=true, foreign=true, foreignAutoRefresh=true)
	public Tag tag;
	@DatabaseField
	public int reserveField1;
	@DatabaseField
	public String reserveField2;
	@DatabaseField(dataType=DataType.BYTE_ARRAY)
	public byte[] scaled;
	
}
