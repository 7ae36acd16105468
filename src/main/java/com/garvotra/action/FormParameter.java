package com.garvotra.action;

/**
 * A name/value pair to set in a form (or, for text entry and list selection, the value to enter).
 */
public class FormParameter
{
	private String name = null;
	private String value = null;

	public FormParameter(String name, String value)
	{
		setName(name);
		setValue(value);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String toString()
	{
		return name + "=" + value;
	}
}
