/*
 * ORMLite-mapped row storing a filename and raw bytes, tied to a required SecureFile that is
 * loaded when read.
 */
package com.garvevik.album.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class FileDetail {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String filename;
	@DatabaseField(canBeNull=false, foreign=true, foreignAutoRefresh=true)
	public SecureFile secureFile;
	@DatabaseField(dataType=DataType.BYTE_ARRAY)
	public byte[] file;
	
}
