/*
 * Represents one step of a definition path as a type plus an optional lowercase name, written as
 * "TYPE" or "TYPE=name". A fragment is built from a type and name, parsed from that text, or
 * filled by Simple XML through the no-arg constructor followed by commit. Every route lowercases
 * and interns the name, so fragments that differ only in name case compare equal. equals and
 * hashCode use type and name; toString caches the text form.
 */
package com.raldaro.adk.configuration.definition;

import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Commit;

@Root(name = "fragment")
public class DefinitionPathFragment {

  /**
   * parse splits at the first "=" only, so "RULE=a=b" gives type RULE and name "a=b".
   */
  private static final String NAME_SEPARATOR = "=";

  private static final String FORWARD_SLASH = "/";

  private static final String ESCAPED_FORWARD_SLASH = "//";

  /**
   * Doubles each forward slash, so "a/b" becomes "a//b"; toString applies this to the name.
   */
  public static String escapeSlash(final String pText) {
    return Strings.replaceString(pText, FORWARD_SLASH, ESCAPED_FORWARD_SLASH);
  }

  /**
   * Reverses escapeSlash, so "a//b" becomes "a/b".
   */
  public static String unescapeSlash(final String pText) {
    return Strings.replaceString(pText, ESCAPED_FORWARD_SLASH, FORWARD_SLASH);
  }

  @Attribute
  private DefinitionType type;

  @Text(required = false)
  private String name;

  /**
   * Text form cached by toString; null until the first call, volatile so other threads see the
   * finished value.
   */
  private volatile String string;

  /**
   * AGENT is the only type allowed without a name.
   */
  public DefinitionPathFragment(final DefinitionType pType, final String pName) {
    assert pType != null : "pType is a required parameter";
    assert pType == DefinitionType.AGENT || pName
        != null : "pName is a required parameter for type " + pType;

    this.type = pType;
    if (pName != null) {
      this.name = pName.toLowerCase().intern();
    }
  }

  /**
   * Accepts "TYPE" or "TYPE=name"; the assertions check afterwards that a type was found and that
   * any non-AGENT type got a name.
   */
  public DefinitionPathFragment(final String string) {
    assert string != null : "string is a required parameter";

    parse(string);
    assert type != null : "type should not be null after parsing " + string;
    assert (type == DefinitionType.AGENT || name
        != null) : "name should not be null after parsing " + string;
  }

  /**
   * Used by Simple XML, which sets the annotated fields directly and then calls commit.
   */
  public DefinitionPathFragment() {
  }

  public DefinitionType getType(){
    return type;
  }

  public String getName(){
    return name;
  }

  @Override
  public String toString() {
    if (string == null) {
      final StringBuilder sb = new StringBuilder();
      sb.append(type);
      if (!Strings.isNullOrEmpty(name)) {
        sb.append(NAME_SEPARATOR).append(escapeSlash(name));
      }

      // unsynchronized lazy init is harmless: every thread builds the same interned String
      string = sb.toString().intern();
    }
    return string;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DefinitionPathFragment)) {
      return false;
    }

    DefinitionPathFragment other = (DefinitionPathFragment) o;

    if (type != other.type) {
      return false;
    }

    // Null-safe name comparison: two nameless fragments of the same type are equal.
    if (name == null ? other.name != null : !name.equals(other.name)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, so equal fragments hash alike.
    int hashCode = 17;
    hashCode = hashCode * 37 + (type != null ? type.hashCode() : 0);
    hashCode = hashCode * 37 + (name != null ? name.hashCode() : 0);
    return hashCode;
  }

  private void parse(final String string) {
    assert string != null : "string is a required parameter";

    final int ndx = string.indexOf(NAME_SEPARATOR);
    if (ndx == -1) {
      type = CollectionUtils.findEnum(DefinitionType.class, string);
    } else {
      type = CollectionUtils.findEnum(DefinitionType.class, string.substring(0, ndx));
      name = string.substring(ndx + 1).toLowerCase().intern();
    }
  }

  /**
   * Runs after Simple XML has filled the fields, giving XML-loaded names the same lowercase,
   * interned form as the constructors.
   */
  @Commit
  public void commit() {
    if (name != null) {
      name = name.toLowerCase().intern();
    }
  }
}
