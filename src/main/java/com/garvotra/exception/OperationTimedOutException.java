/*
 * Unchecked exception with no state of its own beyond a shared log4j category.
 */
package com.garvotra.exception;

import org.apache.log4j.Category;

public class OperationTimedOutException extends RuntimeException {
    static public Category log = Category.getInstance(OperationTimedOutException.class.getName());
}
