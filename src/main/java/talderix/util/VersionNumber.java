package talderix.util;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Representation of a version number.  Two version numbers can be compared.
 *
 */
public class VersionNumber implements Comparable {
  private Vector numbers = new Vector();

  /**
   * Basic (empty) constructor.
   */
  public VersionNumber() {}

  /**
   * Constructor for increasing specificity.
   * @param major Major version number.
   */
  public VersionNumber(int major) {
    this();
    numbers.add(new Integer(major));
  }

  /**
   * Constructor for increasing specificity.
   * @param major Major version number.
   * @param minor Minor version number.
   */
  public VersionNumber(int major, int minor) {
    this(major);
    numbers.add(new Integer(minor));
  }

  /**
   * Constructor for increasing specificity.
   * @param major Major version number.
   * @param minor1 Primary minor version number.
   * @param minor2 Secondary minor version number.
   */
  public VersionNumber(int major, int minor1, int minor2) {
    this(major, minor1);
    numbers.add(new Integer(minor2));
  }

  public VersionNumber(String s) throws NumberFormatException {
    this();
    // Both '.' and '_' separate parts, and each part must parse as an integer or
    // NumberFormatException is thrown. Example: "1_4.2" gives [1, 4, 2].
    StringTokenizer tok = new StringTokenizer(s,"._");
    while (tok.hasMoreTokens()) {
      numbers.add(Integer.valueOf(tok.nextToken()));
    }
  }

  public int compareTo(Object o) {
    try {
      return compareTo((VersionNumber)o);
    } catch (ClassCastException e) {
      throw new ClassCastException("Cannot compare a VersonNumber with an object of a different class.");
    }
  }

  /**
   * Compare two version numbers.
   * @param o The other version number with which to compare.
   * @return a negative value if this is less than o, a positive value if
   * this is greater than o, and 0 if they are equal.
   */
  public int compareTo(VersionNumber o) {
    int comparison = 0;
    Iterator i = numbers.iterator();
    Iterator j = o.numbers.iterator();
    // Parts are compared pairwise from the left, and the first difference decides.
    while (i.hasNext() && j.hasNext()) {
      comparison = ((Comparable)i.next()).compareTo(j.next());
      if (comparison != 0) {
        return comparison;
      }
    }
    // When one version is a prefix of the other, the longer one is greater. Example: 1.2 against
    // 1.2.0 gives 2 - 3 = -1.
    return numbers.size() - o.numbers.size();
  }

  public boolean lessThan(VersionNumber o) {
    return (compareTo(o) < 0);
  }

  public boolean greaterThan(VersionNumber o) {
    return (compareTo(o) > 0);
  }

  public boolean atLeast(VersionNumber o) {
    return (compareTo(o) >= 0);
  }

  public boolean equals(Object o) {
    if (o instanceof VersionNumber) {
      // Equal exactly when compareTo gives 0, so 1.2 and 1.2.0 are not equal. This agrees with
      // hashCode, which is built from the same list of parts.
      return (compareTo(o) == 0);
    }
    return false;
  }

  public int hashCode() {
    return numbers.hashCode();
  }

  /**
   * Parts are always joined with '.', so a version parsed from "1_4" prints as "1.4".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    if (numbers.size() > 0) {
      buf.append(numbers.get(0));
      for (int i=1; i < numbers.size(); i++) {
        buf.append(".");
        buf.append(numbers.get(i));
      }
    }
    return buf.toString();
  }
}
