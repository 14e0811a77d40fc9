/*
 * Extends SQLiteOpenHelper with one explicit transaction at a time. beginTransaction takes a
 * process-wide lock and opens a writable database; commitTransaction or rollbackTransaction ends
 * the transaction, closes that database and releases the lock. While the transaction is open, both
 * database getters return the transaction database, so the query helpers here run inside it.
 */
package com.talsarex.android.majorforms.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.ReentrantLock;

public abstract class DbHelper extends SQLiteOpenHelper
{
	private SQLiteDatabase transDb = null;
	private boolean handleTransactions;
	/**
	 * Static, so only one transaction runs at a time across all DbHelper instances; reentrant, so
	 * the owning thread can still call the database getters inside its transaction.
	 */
	private final static ReentrantLock transLock = new ReentrantLock();

	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean handleTransactions)
	{
		super(context, name, factory, version);
		this.handleTransactions = handleTransactions; 
	}

	public void beginTransaction()
	{
		transLock.lock();
		if (!handleTransactions)
			throw new Error("This DbHelper does not handle transactions!");
		if (transDb != null)
			throw new Error("Transaction already started.");
		transDb = super.getWritableDatabase();
		// The lock stays held after this returns and is released by commit or rollback, so other
		// threads wait in the getters until then.
		transDb.beginTransaction();
	}

	public void commitTransaction()
	{
		try
		{
			if (!handleTransactions)
				throw new Error("This DbHelper does not handle transactions!");
			if (transDb == null)
				throw new Error("Transaction not started.");
			try
			{
				// Marking success before endTransaction keeps the changes; rollback skips this
				// step, so its endTransaction discards them.
				transDb.setTransactionSuccessful();
				transDb.endTransaction();
			} finally
			{
				// Closing and clearing transDb lets the next beginTransaction start; the outer
				// finally releases the lock taken in beginTransaction.
				transDb.close();
				transDb = null;
			}
		} finally
		{
			transLock.unlock();
		}
	}

	public void rollbackTransaction()
	{
		try
		{
			if (!handleTransactions)
				throw new Error("This DbHelper does not handle transactions!");
			if (transDb == null)
				throw new Error("Transaction not started.");
			try
			{
				transDb.endTransaction();
			} finally
			{
				transDb.close();
				transDb = null;
			}
		} finally
		{
			transLock.unlock();
		}
	}
	
	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		transLock.lock();
		try
		{
			// transDb is non-null only while the lock owner's transaction runs, so another thread
			// that gets here receives a normal database.
			return transDb == null ? super.getWritableDatabase() : transDb;
		} finally
		{
			transLock.unlock();
		}
	}

	@Override
	public SQLiteDatabase getReadableDatabase()
	{
		transLock.lock();
		try
		{
			return transDb == null ? super.getReadableDatabase() : transDb;
		} finally
		{
			transLock.unlock();
		}
	}

	public void execSQL(String commandtext, String[] bindargs)
	{
		if (bindargs == null)
		{
			getWritableDatabase().execSQL(commandtext);
		} else
		{
			getWritableDatabase().execSQL(commandtext,bindargs);
		}
	}

	public String getQueryValueString(String sql)
	{
		// The cast passes a null array, meaning no bind arguments, rather than an array holding
		// one null.
		return getQueryValueString(sql,(String[])null);
	}

	public Long getQueryValueLong(String sql, String[] selectionArgs)
	{
		Cursor c = getWritableDatabase().rawQuery(sql, selectionArgs);
		try
		{
			// Gives null both for no rows and for a NULL first column; only the first column of
			// the first row is read.
			if(!c.moveToFirst())
				return null;
			else
			{
				return getLong(c,0);
			}
		} finally
		{
			c.close();
		}
	}

	public String getQueryValueString(String sql, String...bindargs)
	{
		Cursor c = getReadableDatabase().rawQuery(sql, bindargs);
		try
		{
			if(!c.moveToFirst())
				return null;
			else
			{
				return getString(c,0);
			}
		} finally
		{
			c.close();
		}
	}

	public static Long getLong(Cursor c, int colindex)
	{
		// Returns null for SQL NULL, so callers can tell it from a stored value; the other three
		// getters follow the same rule.
		return c.isNull(colindex) ? null : c.getLong(colindex);
	}

	public static Integer getInt(Cursor c, int colindex)
	{
		return c.isNull(colindex) ? null : c.getInt(colindex);
	}

	public static Double getDouble(Cursor c, int colindex)
	{
		return c.isNull(colindex) ? null : c.getDouble(colindex);
	}

	public static String getString(Cursor c, int colindex)
	{
		return c.isNull(colindex) ? null : c.getString(colindex);
	}

}
