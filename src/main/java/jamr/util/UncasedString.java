package jamr.util;

/**
 * Hashtable key that compares and hashes its text ignoring case, as HTTP header names do, while
 * toString gives the text as it was given.
 */
public class UncasedString
{
    String str;
    String lower;

    public UncasedString(String str) {
	this.str=str;
	this.lower=str.toLowerCase();
    }

    public boolean equals(Object o) {
	return (o instanceof UncasedString) && lower.equals(((UncasedString)o).lower);
    }

    public int hashCode() {
	return lower.hashCode();
    }

    public String toString() {
	return str;
    }
}
