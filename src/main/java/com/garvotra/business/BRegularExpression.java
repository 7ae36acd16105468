/*
 * Static pass-through to DRegularExpression for saving, listing and deleting named expressions.
 */
package com.garvotra.business;

import com.garvotra.data.DRegularExpression;

import java.sql.ResultSet;

import org.apache.log4j.Category;

public class BRegularExpression {

	public static Category log = Category.getInstance(BRegularExpression.class.getName());
	
	public static int setRegularExpression(int regularExpressionID, String name, String expression, String description) {
		// The name, expression and description are stored unchanged, and the int from the data
		// layer is returned.
		return DRegularExpression.setRegularExpression(regularExpressionID, name, expression, description);
	}
	
	public static ResultSet getAllRegularExpressions() {
		return DRegularExpression.getAllRegularExpressions();
	}
	
	public static void deleteRegularExpression(int regularExpressionID) {
		DRegularExpression.deleteRegularExpression(regularExpressionID);
	}
}
