/*
 * Wraps a single value together with an integer type code and converts values between those codes.
 * getInstance picks the code from the value's runtime class, while getDataObject coerces any value
 * into a requested code and returns null when it cannot. sqlTypeConvert maps JDBC type constants
 * onto the same codes, so a column's JDBC type can be turned into a code and then passed to
 * getDataObject, getObjectClass or typeToString. Values with the OBJECT code travel as
 * Java-serialized bytes: toString turns them into UTF-16 text, and getDataObject deserializes byte
 * arrays or such text back into an object.
 */
package com.garvotra.datamanager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Types;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Wrapper class for data types. Used for simplifying abstraction of objects as well as type conversion
 * and handling.
 */
public class DataObject {
    /**
     * Type codes held in the type field; each one maps to a single Java class in getObjectClass
     * and to that class's name in typeToString, and any other int makes those methods and
     * getDataObject throw IllegalArgumentException.
     */
    public static final int OBJECT = 0;
    public static final int STRING = 1;
    public static final int BYTEARRAY = 2;
    public static final int BYTE = 3;
    public static final int SHORT = 4;
    public static final int INTEGER = 5;
    public static final int FLOAT = 6;
    public static final int DOUBLE = 7;
    public static final int LONG = 8;
    public static final int BIGDECIMAL = 9;
    public static final int BOOLEAN = 10;
    public static final int SQLDATE = 11;
    public static final int SQLTIME = 12;
    public static final int SQLTIMESTAMP = 13;

    /**
     * Wrapped value; may be null, for example when getInstance receives null and gives it the
     * OBJECT code.
     */
    private Object value;
    private int type;

    /**
     * Shared by all instances; the constructor resets its level on every construction.
     */
    private static Logger logger = Logger.getLogger(DataObject.class);

    private DataObject(Object value, int type) {
        // Forces the shared class logger to ERROR whenever an instance is built, so once any
        // DataObject exists the debug messages in getDataObject stay silent unless something
        // raises the level again.
        logger.setLevel(Level.ERROR);
        this.type = type;
        this.value = value;
    }

    /**
     * Returns a DataObject of the type of the passed in object, will try to find a matching DataType
     * @param value Object to wrap
     * @return DataObject of the same type.
     */
    public static DataObject getInstance(Object value) {
        // Checks run in order and the first match wins; an existing DataObject is returned as is
        // rather than rewrapped, and null or any unlisted class, such as Character or BigInteger,
        // falls through to OBJECT.
        if (value instanceof DataObject)
            return (DataObject) value;
        else if (value instanceof String)
            return new DataObject(value, STRING);
        else if (value instanceof byte[])
            return new DataObject(value, BYTEARRAY);
        else if (value instanceof Short)
            return new DataObject(value, SHORT);
        else if (value instanceof Integer)
            return new DataObject(value, INTEGER);
        else if (value instanceof Byte)
            return new DataObject(value, BYTE);
        else if (value instanceof Float)
            return new DataObject(value, FLOAT);
        else if (value instanceof Double)
            return new DataObject(value, DOUBLE);
        else if (value instanceof Long)
            return new DataObject(value, LONG);
        else if (value instanceof BigDecimal)
            return new DataObject(value, BIGDECIMAL);
        else if (value instanceof Boolean)
            return new DataObject(value, BOOLEAN);
        else if (value instanceof java.sql.Date)
            return new DataObject(value, SQLDATE);
        else if (value instanceof java.sql.Time)
            return new DataObject(value, SQLTIME);
        else if (value instanceof java.sql.Timestamp)
            return new DataObject(value, SQLTIMESTAMP);
        else
            return new DataObject(value, OBJECT);
    }

    /**
     * Converts rather than classifies: unconvertible values give null, and only an unknown code
     * throws IllegalArgumentException. Most numeric branches log failed parses, but null or an
     * unsupported class falls out of its branch and yields null with no log entry.
     */
    static DataObject getDataObject(Object value, int type) {
        if (type == OBJECT) {
            try {
                byte[] byteVal = null;
                // Only byte arrays and strings are treated as serialized data; any other value,
                // null included, is wrapped unchanged with the OBJECT code.
                if (value instanceof byte[])
                    byteVal = (byte[])value;
                if (value instanceof String)
                    byteVal = ((String)value).getBytes("UTF-16BE");
                if (byteVal != null) {
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(byteVal));
                    Object o = in.readObject();
                    return new DataObject(o, OBJECT);
                }
                return new DataObject(value, OBJECT);
            } catch(IOException e) {
                return new DataObject(value, OBJECT);
            } catch(ClassNotFoundException e) {
                return new DataObject(value, OBJECT);
            }
        } else if (type == STRING) {
            // String.valueOf cannot fail here, so this branch always succeeds; a null value
            // becomes the four-character text "null".
            return new DataObject(String.valueOf(value), STRING);
        } else if (type == BYTEARRAY) {
            if (value instanceof byte[]) {
                byte[] byteVal = (byte[])value;
                return new DataObject(byteVal, BYTEARRAY);
            } else if (value instanceof String) {
                // Uses the platform default charset, so the same string can yield different bytes
                // on different machines.
                byte[] byteVal = ((String)value).getBytes();
                return new DataObject(byteVal, BYTEARRAY);
            } else {
                // Null and every value that is neither a string nor a byte array end here.
                logger.error("Unable to convert " + value + " to byte[]");
                return null;
            }
        } else if (type == BYTE) {
            try {
                // Numbers are narrowed with byteValue, which keeps only the low eight bits, so
                // Integer 300 becomes 44 (300 - 256), whereas the string "300" is out of range for
                // parseByte and gives null.
                if (value instanceof Byte)
                    return new DataObject(value, BYTE);
                else if (value instanceof String)
                    return new DataObject(new Byte(Byte.parseByte(value.toString())), BYTE);
                else if (value instanceof Number)
                    return new DataObject(new Byte(((Number)value).byteValue()), BYTE);
            } catch (NumberFormatException e) {
                logger.error("Unable to convert " + value + " to Byte", e);
            }
            return null;
        } else if (type == SHORT) {
            try {
                // Narrowing keeps the low sixteen bits: Integer 70000 becomes 4464 (70000 -
                // 65536), while the string "70000" fails to parse and gives null.
                if (value instanceof Short)
                    return new DataObject(value, SHORT);
                else if (value instanceof String)
                    return new DataObject(new Short(Short.parseShort(value.toString())), SHORT);
                else if (value instanceof Number)
                    return new DataObject(new Short(((Number)value).shortValue()), SHORT);
            } catch (NumberFormatException e) {
                logger.error("Unable to convert " + value + " to Short", e);
            }
            return null;
        } else if (type == INTEGER) {
            try {
                if (value instanceof Integer)
                    return new DataObject(value, INTEGER);
                else if (value instanceof String)
                    return new DataObject(new Integer(Integer.parseInt((String)value)), INTEGER);
                else if (value instanceof Number)
                    return new DataObject(new Integer(((Number)value).intValue()), INTEGER);
            } catch (NumberFormatException e) {
                logger.error("Unable to convert " + value + " to Integer", e);
            }
            return null;
        } else if (type == FLOAT) {
            try {
                if (value instanceof Float)
                    return new DataObject(value, FLOAT);
                else if (value instanceof String)
                    return new DataObject(new Float(Float.parseFloat((String)value)), FLOAT);
                else if (value instanceof Number)
                    return new DataObject(new Float(Float.parseFloat(String.valueOf(value))), FLOAT);
            } catch (NumberFormatException e) {
                logger.error("Unable to convert " + value + " to Float", e);
            }
            return null;
        } else if (type == DOUBLE) {
            try {
                if (value instanceof Double)
                    return new DataObject(value, DOUBLE);
                else if (value instanceof String)
                    return new DataObject(new Double(Double.parseDouble((String)value)), DOUBLE);
                else if (value instanceof Number)
                    return new DataObject(new Double(Double.parseDouble(String.valueOf(value))), DOUBLE);
            } catch (NumberFormatException e) {
                logger.error("Unable to convert " + value + " to Double", e);
            }
            return null;
        } else if (type == LONG) {
            try {
                if (value instanceof Long)
                    return new DataObject(value, LONG);
                else if (value instanceof String)
                    return new DataObject(new Long(Long.parseLong((String)value)), LONG);
                else if (value instanceof Number)
                    return new DataObject(new Long(((Number)value).longValue()), LONG);
            } catch (NumberFormatException e) {
                logger.error("Unable to convert " + value + " to Long", e);
            }
            return null;
        } else if (type == BIGDECIMAL) {
            try {
                if (value instanceof BigDecimal)
                    return new DataObject(value, BIGDECIMAL);
                else
                    return new DataObject(new BigDecimal(String.valueOf(value)), BIGDECIMAL);
            } catch (NumberFormatException e) {
                logger.error("Unable to convert " + value + " to BigDecimal", e);
            }
            return null;
        } else if (type == BOOLEAN) {
            if (value instanceof Boolean)
                return new DataObject(value, BOOLEAN);
            else
                return new DataObject(new Boolean(String.valueOf(value)), BOOLEAN);
        } else if (type == SQLDATE) {
            try {
                logger.debug("converting date: " + value + " type: " + (value == null ? null : value.getClass()));
                // Any java.util.Date subclass, including java.sql.Time and Timestamp, is copied by
                // its millisecond count.
                if (value instanceof java.util.Date) {
                    java.util.Date date = (java.util.Date)value;
                    java.sql.Date d = new java.sql.Date(date.getTime());
                    return new DataObject(d, SQLDATE);
                }
                long longval = -1;
                if (value instanceof Long) {
                    longval = ((Long)value).longValue();
                    java.sql.Date d = new java.sql.Date(longval);
                    return new DataObject(d, SQLDATE);
                } else if (value instanceof String) {
                    // The literal CURRENT_TIMESTAMP gives null, the same result as a failed
                    // conversion; other strings must be epoch milliseconds, so formatted date text
                    // fails parsing and yields null.
                    if (((String)value).equals("CURRENT_TIMESTAMP"))
                        return null;
                    longval = Long.parseLong((String)value);
                    java.sql.Date d = new java.sql.Date(longval);
                    return new DataObject(d, SQLDATE);
                } else if (value instanceof Number) {
                    // Goes through decimal text, so whole-number types such as Integer 1000
                    // convert to 1000 ms, while Double 5.0 becomes "5.0", which parseLong rejects.
                    longval = Long.parseLong(String.valueOf(value));
                    java.sql.Date d = new java.sql.Date(longval);
                    return new DataObject(d, SQLDATE);
                } else {
                    logger.error("Unable to convert " + value + "to java.sql.Date");
                }
            } catch (NumberFormatException e) {
                logger.error("Unable to convert " + value + " to java.sql.Date", e);
            }
            return null;
        } else if (type == SQLTIME) {
            try {
                logger.debug("converting date: " + value + " type: " + (value == null ? null : value.getClass()));
                // Same rules as the SQLDATE branch: dates by millisecond count, Long and numeric
                // strings as epoch milliseconds, CURRENT_TIMESTAMP and unparsable input to null.
                if (value instanceof java.util.Date) {
                    java.util.Date date = (java.util.Date)value;
                    java.sql.Time d = new java.sql.Time(date.getTime());
                    return new DataObject(d, SQLTIME);
                }
                long longval = -1;
                if (value instanceof Long) {
                    longval = ((Long)value).longValue();
                    java.sql.Time d = new java.sql.Time(longval);
                    return new DataObject(d, SQLTIME);
                } else if (value instanceof String) {
                    if (((String)value).equals("CURRENT_TIMESTAMP"))
                        return null;
                    longval = Long.parseLong((String)value);
                    java.sql.Time d = new java.sql.Time(longval);
                    return new DataObject(d, SQLTIME);
                } else if (value instanceof Number) {
                    longval = Long.parseLong(String.valueOf(value));
                    java.sql.Time d = new java.sql.Time(longval);
                    return new DataObject(d, SQLTIME);
                } else {
                    logger.error("Unable to convert " + value + "to java.sql.Date");
                }
            } catch (NumberFormatException e) {
                logger.error("Unable to convert " + value + " to java.sql.Date", e);
            }
            return null;
        } else if (type == SQLTIMESTAMP) {
            try {
                logger.debug("converting date: " + value + " type: " + (value == null ? null : value.getClass()));
                // Follows the SQLDATE branch; because the copy is built from a millisecond count,
                // nanoseconds below one millisecond in a source Timestamp are dropped.
                if (value instanceof java.util.Date) {
                    java.util.Date date = (java.util.Date)value;
                    java.sql.Timestamp d = new java.sql.Timestamp(date.getTime());
                    return new DataObject(d, SQLTIMESTAMP);
                }
                long longval = -1;
                if (value instanceof Long) {
                    longval = ((Long)value).longValue();
                    java.sql.Timestamp d = new java.sql.Timestamp(longval);
                    return new DataObject(d, SQLTIMESTAMP);
                } else if (value instanceof String) {
                    if (((String)value).equals("CURRENT_TIMESTAMP"))
                        return null;
                    longval = Long.parseLong((String)value);
                    java.sql.Timestamp d = new java.sql.Timestamp(longval);
                    return new DataObject(d, SQLTIMESTAMP);
                } else if (value instanceof Number) {
                    longval = Long.parseLong(String.valueOf(value));
                    java.sql.Timestamp d = new java.sql.Timestamp(longval);
                    return new DataObject(d, SQLTIMESTAMP);
                } else {
                    logger.error("Unable to convert " + value + "to java.sql.Date");
                }
            } catch (NumberFormatException e) {
                logger.error("Unable to convert " + value + " to java.sql.Date", e);
            }
            return null;
        }

        // Reached for unknown types
        throw new IllegalArgumentException("Unknown DataTuple type " + type);
    }

    public Object getValue() {
        return value;
    }

    /**
     * Cannot throw for any instance, because every constructor call passes one of the known codes.
     */
    public Class getObjectClass() {
        return getObjectClass(type);    
    }

    public int getObjectType() {
        return type;
    }

    /**
     * Returns boxed wrapper classes, never primitive classes, plus byte[].class for BYTEARRAY;
     * typeToString gives the names of these same classes.
     */
    static Class getObjectClass(int type) {
        switch (type) {
            case STRING:
                return java.lang.String.class;
            case BYTE:
                return java.lang.Byte.class;
            case SHORT:
                return java.lang.Short.class;
            case INTEGER:
                return java.lang.Integer.class;
            case FLOAT:
                return java.lang.Float.class;
            case DOUBLE:
                return java.lang.Double.class;
            case LONG:
                return java.lang.Long.class;
            case BIGDECIMAL:
                return java.math.BigDecimal.class;
            case BOOLEAN:
                return java.lang.Boolean.class;
            case SQLDATE:
                return java.sql.Date.class;
            case SQLTIME:
                return java.sql.Time.class;
            case SQLTIMESTAMP:
                return java.sql.Timestamp.class;
            case BYTEARRAY:
                return byte[].class;
            case OBJECT:
                return java.lang.Object.class;
            default:
                throw new IllegalArgumentException("unknown DataTuple type " + type);
        }
    }

    /**
     * Standard Java serialization into memory; a value whose class is not Serializable raises
     * NotSerializableException, an IOException, so the method logs and returns null. Serializing
     * null succeeds and produces a short non-null stream.
     */
    public static byte[] serializeObject(Object o) {
        ByteArrayOutputStream bStream = new ByteArrayOutputStream();
        ObjectOutputStream oStream;
        try {
            oStream = new ObjectOutputStream(bStream);
            oStream.writeObject(o);
            byte[] byteVal = bStream.toByteArray();
            return byteVal;
        } catch (IOException ex) {
            logger.error("Error while serializing Object " + o, ex);
            return null;
        }
    }
                    

    /**
     * Narrow JDBC integer types widen to INTEGER rather than BYTE or SHORT, REAL maps to FLOAT
     * while JDBC FLOAT maps to DOUBLE, and BLOB becomes a byte array but CLOB an OBJECT; unlisted
     * constants such as Types.BOOLEAN or NCHAR throw IllegalArgumentException.
     */
    public static int sqlTypeConvert(int jdbcType) {
        switch (jdbcType) {
            case Types.LONGNVARCHAR:
                return STRING;
            case Types.NVARCHAR:
                return STRING;
            case Types.CHAR:
                return STRING;
            case Types.VARCHAR:
                return STRING;
            case Types.LONGVARCHAR:
                return STRING;
            case Types.NUMERIC:
                return BIGDECIMAL;
            case Types.DECIMAL:
                return BIGDECIMAL;
            case Types.BIT:
                return BOOLEAN;
            case Types.TINYINT:
                return INTEGER;
            case Types.SMALLINT:
                return INTEGER;
            case Types.INTEGER:
                return INTEGER;
            case Types.BIGINT:
                return LONG;
            case Types.REAL:
                return FLOAT;
            case Types.FLOAT:
                return DOUBLE;
            case Types.DOUBLE:
                return DOUBLE;
            case Types.BINARY:
                return BYTEARRAY;
            case Types.VARBINARY:
                return BYTEARRAY;
            case Types.LONGVARBINARY:
                return BYTEARRAY;
            case Types.DATE:
                return SQLDATE;
            case Types.TIME:
                return SQLTIME;
            case Types.TIMESTAMP:
                return SQLTIMESTAMP;
            case Types.OTHER:
                return OBJECT;
            case Types.ARRAY:
                return OBJECT;
            case Types.BLOB:
                return BYTEARRAY;
            case Types.CLOB:
                return OBJECT;
            case Types.JAVA_OBJECT:
                return OBJECT;
            default:
                throw new IllegalArgumentException("unsupported java.sql.Type " + jdbcType);
        }
    }

    public static String typeToString(int type) {
        switch (type) {
            case STRING:
                return "java.lang.String";
            case BYTE:
                return "java.lang.Byte";
            case SHORT:
                return "java.lang.Short";
            case INTEGER:
                return "java.lang.Integer";
            case FLOAT:
                return "java.lang.Float";
            case DOUBLE:
                return "java.lang.Double";
            case LONG:
                return "java.lang.Long";
            case BIGDECIMAL:
                return "java.math.BigDecimal";
            case BOOLEAN:
                return "java.lang.Boolean";
            case SQLDATE:
                return "java.sql.Date";
            case SQLTIME:
                return "java.sql.Time";
            case SQLTIMESTAMP:
                return "java.sql.Timestamp";
            case BYTEARRAY:
                // This is the name Class.getName reports for byte[], so every result here equals
                // getObjectClass(type).getName().
                return "[B";
            case OBJECT:
                return "java.lang.Object";
            default:
                throw new IllegalArgumentException("unknown DataTuple type " + type);
        }
    }

    /**
     * For OBJECT the text is the serialized stream decoded as UTF-16, not a readable rendering,
     * with String.valueOf as the fallback when serialization fails; every other code uses
     * String.valueOf, so a null value prints as "null".
     */
    public String toString() {
        if (type == OBJECT) {
            try {
                byte[] bytes = serializeObject(value);
                if (bytes == null)
                    return String.valueOf(value);
                return new String(bytes, "UTF-16");
            } catch (IOException e) {
                return String.valueOf(value);                
            }
        } else {
            return String.valueOf(value);
        }
    }
}
