/*
 * Wraps a Hashtable from String keys to values. The typed getters cast the stored object, and
 * toString renders nested tables and Vectors recursively as key=value lines.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PropertyTable {

	private Hashtable values;

	public PropertyTable() {

		values = new Hashtable();
	}

	public final void put(String key, Object value) {

		values.put(key, value);
	}

	/**
	 * Entry order follows the Hashtable's enumeration, not insertion. Vector elements are joined
	 * with no separator, e.g. key "a" holding a Vector of 1 and 2 gives "a=[12]".
	 */
	public final String toString() {

		StringBuffer buffer     = new StringBuffer();
		Enumeration enumeration = values.keys();

		while (enumeration.hasMoreElements()) {

				String key   = (String)enumeration.nextElement();
				Object value = values.get(key);

				buffer.append(key);
				buffer.append("=");

				if (value instanceof PropertyTable) {

					buffer.append("[");
					buffer.append(((PropertyTable)value).toString());
					buffer.append("]");
				
				} else if (value instanceof Vector) {

					buffer.append("[");
					
					Enumeration ee = ((Vector)value).elements();
					
					while (ee.hasMoreElements()) {

						buffer.append(ee.nextElement().toString());
					}
					
					buffer.append("]");

				} else {

					// A null value cannot reach here, because Hashtable rejects null values on
					// put.
					buffer.append(value.toString());
				}

				buffer.append("\n");
		}

		return buffer.toString();
	}

	public final Object get(String key) {

		return values.get(key);
	}

	public final Object remove(String key) {

		return values.remove(key);
	}

	public final String getString(String key) {

		return (String)values.get(key);
	}

	public final int getInt(String key) {

		// A missing key makes the cast yield null and the unboxing throw NullPointerException; a
		// non-Integer value throws ClassCastException.
		return ((Integer)values.get(key)).intValue();
	}

	public final Vector getVector(String key) {

		return (Vector)values.get(key);
	}

	public final byte[] getBytes(String key) {

		return (byte[])values.get(key);
	}
}
