package com.garvotra.common;

/**
 * An object that can remove itself, and everything it owns, from the database.
 * The main frame calls it on whatever item the user chose to delete.
 */
public interface Deleteable
{
	public void delete();
}
