package com.garvotra.util;

/**
 * A combo-box item: the key is what the combo box shows, the value is what the code stores.
 */
public class KeyValue
{
	private String key = null;
	private int value = 0;

	public KeyValue(String key, int value)
	{
		this.key = key;
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * The same as {@link #getValue()}.
	 */
	public int getIntValue()
	{
		return value;
	}

	/**
	 * Combo boxes show the key.
	 */
	public String toString()
	{
		return key;
	}
}
