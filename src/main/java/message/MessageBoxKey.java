package message;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Represents the key for a message box, made up of a name and a namespace.
 * Two keys are equal when both name and namespace match; the local flag is
 * not part of equality. Portlet names are treated identically to normal
 * message box names. Note that this "key" is synonymous with "location".
 * <p>
 * A local key has its namespace set to the owning portlet's ID.
 * </p>
 */
public class MessageBoxKey implements Comparable, Serializable {
	/**
	 * Fields start as empty strings so equals, hashCode and toString work before any setter runs.
	 */
	protected String name = "";
	protected String namespace = "";
	protected boolean local = false;

	public MessageBoxKey(String name) {
		setName(name);
	}

	public MessageBoxKey(String name, String namespace) {
		this(name);
		setNamespace(namespace);
	}

	public MessageBoxKey(String name, String namespace, boolean local) {
		this(name, namespace);
		this.local = local;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Null becomes an empty string, so a key built from a null name equals one built from "".
		if (name == null)
			name = "";

		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		if (namespace == null)
			namespace = "";

		this.namespace = namespace;
	}

	/**
	 * Sets the namespace, and makes the message box local
	 *
	 * @param namespace
	 *            the namespace to set - usually the portletID
	 */
	protected void setLocalNamespace(String namespace) {
		this.namespace = namespace;
		this.local = true;
	}

	/**
	 * Is this box local?
	 *
	 * @return <i>true</i> if this is a local box
	 *
	 */
	public boolean isLocal() {
		return this.local;
	}

	/**
	 * The local flag is ignored here, so a local and a non-local key with the same name and
	 * namespace are equal.
	 */
	public boolean equals(Object o) {
		if (o != null && o instanceof MessageBoxKey)
			return (name.equals(((MessageBoxKey) o).getName()) && namespace
					.equals(((MessageBoxKey) o).getNamespace()));

		return false;
	}

	/**
	 * The hashCode for this object is the hash of its String representation,
	 * i.e. of the name and namespace.
	 *
	 * @see java.util.HashMap
	 */
	public int hashCode() {
		// Consistent with equals because toString holds exactly name and namespace, e.g. name
		// "inbox", namespace "p1" gives "\"inbox\" (p1)".
		return toString().hashCode();
	}

	/**
	 * Returns the String representation of this key.
	 * If the name and namespace are empty, <code>toString()</code> will return
	 * <code>"\"\" ()"</code>
	 */
	public String toString() {
		return new StringBuffer().append("\"").append(name).append("\" (")
				.append(namespace).append(")").toString();
	}

	/**
	 * Provides a string representation of this MessageBoxKey that can be used
	 * in a form.
	 *
	 * @return the String representing this key suitable for use in a HTML form.
	 */
	public String formString() {
		// Example: local true, namespace "a b", name "x" gives "true[[a+b]]x". Encoding turns any
		// "[" or "]" in the parts into %5B or %5D, so the first "[[" and "]]" found by
		// parseFormString are always the separators.
		return new StringBuffer().append(isLocal()).append("[[")
				.append(URLEncoder.encode(getNamespace())).append("]]")
				.append(URLEncoder.encode(getName())).toString();
	}

	/**
	 * Parses a form string to create an instance of MessageBoxKey. This is the
	 * reverse of formString().
	 *
	 * @param formString
	 *            the string to parse
	 *
	 * @return a new MessageBoxKey that represents the parsed string, or
	 *         <i>null</i> if the string is empty or cannot be parsed
	 *
	 * @see #formString()
	 */
	public static MessageBoxKey parseFormString(String formString) {
		if (formString == null || formString.trim().length() == 0)
			return null;

		try {
			// Any prefix other than "true" (ignoring case) gives false. A missing "[[" or "]]"
			// makes substring throw, which the catch below turns into null.
			boolean local = Boolean.valueOf(formString.substring(0, formString
					.indexOf("[[")));
			String ns = formString.substring(formString.indexOf("[[") + 2,
					formString.indexOf("]]"));
			// The name is everything after the first "]]".
			String name = formString.substring(formString.indexOf("]]") + 2);

			return new MessageBoxKey(URLDecoder.decode(name), URLDecoder
					.decode(ns), local);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append(
					"Unable to parse form string ").append(formString)
					.toString());

			return null;
		}
	}

	/**
	 * Compares two MessageBoxKey objects by their String representation,
	 * i.e. by name, then namespace.
	 *
	 * @return the String comparison result, or -1 if the other object is
	 *         null or not a MessageBoxKey
	 */
	public int compareTo(Object other) {
		// Ordering by toString keeps TreeSet and TreeMap consistent with equals: keys with the
		// same name and namespace collapse into one entry.
		if (other != null && other instanceof MessageBoxKey)
			return this.toString().compareTo(((MessageBoxKey) other).toString());

		return -1;
	}
}
