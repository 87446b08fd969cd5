package org.swift.common.cli.objects;

/**
 * Stand-in for the maker's CLI framework: counts of good, bad and other results of a run.
 */
public class TrackingCounts
{
	protected int good;
	protected int bad;
	protected int other;

	public void addGood()
	{
		good++;
	}

	public void addBad()
	{
		bad++;
	}

	public void addOther()
	{
		other++;
	}

	public boolean noBad()
	{
		return bad == 0;
	}

	public int getGoodCount()
	{
		return good;
	}

	public int getBadCount()
	{
		return bad;
	}

	public int getOtherCount()
	{
		return other;
	}
}
