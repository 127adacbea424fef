/*
 * Holds a JCE struct's member fields in an array kept sorted by ascending tag, which both
 * binary-search lookups require. setByTag either overwrites a field in place or copies into an
 * array one longer. get returns the internal array itself, not a copy.
 */
package com.qq.taf.jce.dynamic;

import java.util.Arrays;
import java.util.Comparator;

public class StructField extends JceField {
  private JceField[] fields;

  StructField(JceField[] fields, int tag) {
    super(tag);
    this.fields = fields;
  }

  public JceField[] get( ) {
    return fields;
  }

  /**
   * Returns true when a field with this tag was replaced, false when the given field was inserted.
   */
  public boolean setByTag(int tag, JceField field) {
    boolean replace = true;
    // A zero field with the wanted tag serves as the search key, since the comparator reads only
    // tags.
    int idx = Arrays.binarySearch(fields, JceField.createZero(tag), TAG_COMPARATOR);
    if (idx >= 0) {
      fields[idx] = field;
    } else {
      replace = false;
      // Example: with tags [1,3,5] and tag 4, binarySearch returns -3, so idx is 2 and the result
      // is [1,3,4,5].
      idx = -idx - 1;
      JceField[] newFields = new JceField[fields.length + 1];
      for (int i = 0; i < idx; ++i) {
        newFields[i] = fields[i];
      }
      newFields[idx] = field;
      for (int i = idx; i < fields.length; i++) {
        newFields[i + 1] = fields[i];
      }
      fields = newFields;
    }
    return replace;
  }

  public JceField getFieldByTag(int tag) {
    int idx = Arrays.binarySearch(fields, JceField.createZero(tag), TAG_COMPARATOR);
    if (idx >= 0) {
      return fields[idx];
    } else {
      return null;
    }
  }

  private static final Comparator<JceField> TAG_COMPARATOR = new Comparator<JceField>( ) {
    public int compare(JceField jf1, JceField jf2) {
      return jf1.getTag() - jf2.getTag();
    }
  };
}
