/*
 * Opens the app's SQLite database through ORMLite, creates or rebuilds the five entity tables, and
 * hands out one cached DAO per entity. Android calls onCreate on first open and onUpgrade when the
 * stored version is lower than DATABASE_VERSION. onUpgrade drops every table and reruns onCreate.
 * Two public static fields hold values shared by all callers, whichever helper instance they use.
 */
package com.garvevik.album.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.garvevik.album.R;
import com.garvevik.album.domain.Account;
import com.garvevik.album.domain.AccountFile;
import com.garvevik.album.domain.FileDetail;
import com.garvevik.album.domain.SecureFile;
import com.garvevik.album.domain.Tag;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "album.db";

	/**
	 * Raising this number makes onUpgrade run on existing installs, which discards every stored
	 * row.
	 */
	private static final int DATABASE_VERSION = 5;

	private RuntimeExceptionDao<SecureFile, Integer> secureFileDao = null;
	private RuntimeExceptionDao<Account, Integer> accountDao = null;
	private RuntimeExceptionDao<Tag, Integer> tagDao = null;
	private RuntimeExceptionDao<FileDetail, Integer> fileDetailDao = null;
	private RuntimeExceptionDao<AccountFile, Integer> accountFileDao = null;
	
	/**
	 * Static, so one value is shared across all helper instances.
	 */
	public static Account account;
	public static int currentGroupId;
	
	public DatabaseHelper(Context context) {
		// The raw ormlite_config resource supplies ORMLite's table configurations alongside the
		// file name and version.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		Log.e("onCreate", "onCreate");
		// Any SQLException is logged and rethrown unchecked, so a failed table creation aborts
		// opening the database.
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, Account.class);
			TableUtils.createTable(connectionSource, SecureFile.class);
			TableUtils.createTable(connectionSource, Tag.class);
			TableUtils.createTable(connectionSource, AccountFile.class);
			TableUtils.createTable(connectionSource, FileDetail.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");
			// Passing true ignores errors such as a missing table. Every table is dropped whatever
			// oldVersion and newVersion are.
			TableUtils.dropTable(connectionSource, Account.class, true);
			TableUtils.dropTable(connectionSource, SecureFile.class, true);
			TableUtils.dropTable(connectionSource, Tag.class, true);
			TableUtils.dropTable(connectionSource, FileDetail.class, true);
			TableUtils.dropTable(connectionSource, AccountFile.class, true);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The DAO is built on the first call and cached in the field, and later getters follow the
	 * same pattern. A RuntimeExceptionDao rethrows SQLException unchecked.
	 */
	public RuntimeExceptionDao<Account, Integer> getAccountDao() {
		if (accountDao == null) {
			accountDao = getRuntimeExceptionDao(Account.class);
		}
		return accountDao;
	}
	
	public RuntimeExceptionDao<SecureFile, Integer> getSecureFileDao() {
		if (secureFileDao == null) {
			secureFileDao = getRuntimeExceptionDao(SecureFile.class);
		}
		return secureFileDao;
	}
	
	public RuntimeExceptionDao<AccountFile, Integer> getAccountFileDao() {
		if (accountFileDao == null) {
			accountFileDao = getRuntimeExceptionDao(AccountFile.class);
		}
		return accountFileDao;
	}
	
	public RuntimeExceptionDao<Tag, Integer> getTagDao() {
		if (tagDao == null) {
			tagDao = getRuntimeExceptionDao(Tag.class);
		}
		return tagDao;
	}
	
	public RuntimeExceptionDao<FileDetail, Integer> getFileDetailDao() {
		if (fileDetailDao == null) {
			fileDetailDao = getRuntimeExceptionDao(FileDetail.class);
		}
		return fileDetailDao;
	}
	
	@Override
	public void close() {
		super.close();
	}
	
}
