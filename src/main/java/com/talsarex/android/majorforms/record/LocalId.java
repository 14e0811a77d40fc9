/*
 * Wraps a local row id, comparing and hashing by its value so it can key maps.
 */
package com.talsarex.android.majorforms.record;

public class LocalId {
	public final Long id;
	public LocalId(long id)
	{
		this.id=id;
	}
	@Override
	public boolean equals (Object obj)
	{
		return obj instanceof LocalId && id.equals(((LocalId)obj).id);
	}
	@Override
	public int hashCode()
	{
		return this.id.hashCode();
	}
}
