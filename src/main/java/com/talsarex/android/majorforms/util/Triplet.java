package com.talsarex.android.majorforms.util;

/**
 * Three values kept together, like android.util.Pair.
 */
public class Triplet<F, S, T>
{
	/**
	 * There is no equals or hashCode, so two Triplets are equal only when they are the same
	 * object.
	 */
	public final F first;
	public final S second;
	public final T third;

	public Triplet(F first, S second, T third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
