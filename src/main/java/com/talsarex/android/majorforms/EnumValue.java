package com.talsarex.android.majorforms;

/**
 * One value of an enum (enum_value row). Equal by id, so an adapter finds a value by its id.
 */
public class EnumValue
{
	public final Long id;
	public final String name;

	public EnumValue(Long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	@Override
	public boolean equals(Object o)
	{
		// Two values with null ids are equal to each other, and hashCode gives 0 for both.
		return o instanceof EnumValue && (id == null ? ((EnumValue) o).id == null : id.equals(((EnumValue) o).id));
	}

	@Override
	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
