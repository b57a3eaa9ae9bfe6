/*
 * Parses a brace-and-semicolon configuration text into a tree of named, multi-valued entries and
 * gives typed access to them. parseStream sets up a StreamTokenizer, then parse, parseProperty,
 * parseValue and parseSingleValue descend recursively. Each '{...}' becomes a child PropertyTree
 * whose parent is the enclosing tree, and '$name' statements define variables that later values
 * can reference. Properties and variables both map a name to a list that grows with each
 * assignment through putObject and putObjectVariable. The getSingle and get...List readers check
 * the count and type of values and turn mismatches into ParseErrorException.
 */
package talderix.server.startup;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PropertyTree implements DeepCloneable {
  /**
   * Maps each property name to a DeepCloneLinkedList of its values; repeated assignments append
   * rather than replace. A value is a String or a PropertyTree, or a List when a multi-valued
   * variable was referenced.
   */
  private DeepCloneHashMap propertyMap;
  /**
   * Same layout for names assigned with a leading '$'; these are read through getVariable, which
   * also searches parents.
   */
  private DeepCloneHashMap variableMap;
  /**
   * Enclosing trees that getVariable consults when a variable is not defined here; the parser adds
   * the tree a subtree was opened in, and '+' merging adds the right-hand tree's parents.
   */
  private LinkedList parents;

  public PropertyTree() {
    this(null);
  }
  
  /**
   * Only the parser creates trees with a parent, so that '$name' inside nested braces can reach
   * variables defined in outer ones.
   */
  private PropertyTree(PropertyTree parent) {
    propertyMap = new DeepCloneHashMap();
    variableMap = new DeepCloneHashMap();
    parents = new DeepCloneLinkedList();

    if (parent != null) {
      parents.add(parent);
    }
  }

  /**
   * Returns the stored list itself when the property exists, so changes to it change this tree;
   * otherwise it returns a new empty list that is not stored. Parent trees are not searched for
   * properties.
   */
  public List get(String property) {
    DeepCloneLinkedList list;
    try {
      list = (DeepCloneLinkedList)propertyMap.get(property);
    } catch (ClassCastException ex) {
      list = null;
    }

    if (list == null) {
      list = new DeepCloneLinkedList();
    }

    return list;
  }

  public List getVariable(String variable) {
    List result;

    try {
      /* Hand out a deep copy of the stored values. */
      Object value = variableMap.get(variable);
      result = value == null ? null : (List)((DeepCloneable)value).deepClone();
    } catch (ClassCastException ex) {
      result = null;
    }

    // When nothing is defined locally the parents are asked in order, each recursing up its own
    // chain; an empty answer is turned back into null.
    if (result == null) {
      Iterator iter = parents.iterator();
      while (iter.hasNext()) {
        result = ((PropertyTree)iter.next()).getVariable(variable);
        if (result.size() == 0) result = null;
      }
    }

    // Callers never get null; an undefined variable gives size 0, which parseSingleValue reports
    // as an error.
    if (result == null) {
      result = new DeepCloneLinkedList();
    }

    return result;
  }

  /**
   * Enforces exactly one value: 'port = 80;' returns "80", while 'port = 80, 81;' or two separate
   * 'port' statements throw the multiple-definitions error.
   */
  public Object getSingle(String property) throws ParseErrorException {
    List l = get(property);

    if (l.size() > 1) {
      throw new ParseErrorException("Multiple definitions of " + property + "!");
    }

    if (l.size() == 0) {
      throw new ParseErrorException(property + " not defined!");
    }

    return l.get(0);
  }

  /**
   * The value must be a String token; a subtree surfaces as ClassCastException and is reported
   * like unparsable text. Example: 'port = 8080;' gives 8080, 'port = abc;' fails.
   */
  public int getSingleInt(String property) throws ParseErrorException {
    try {
      return Integer.parseInt((String)getSingle(property));
    } catch (NumberFormatException ex) {
      throw new ParseErrorException(property + " is not an integer!");
    } catch (ClassCastException ex) {
      throw new ParseErrorException(property + " is not an integer!");
    }
  }

  /**
   * Tokens such as 1.5 or -2 arrive as single word tokens because digits, '.' and '-' are word
   * characters, so Double.parseDouble sees the whole number.
   */
  public double getSingleDouble(String property) throws ParseErrorException {
    try {
      return Double.parseDouble((String)getSingle(property));
    } catch (NumberFormatException ex) {
      throw new ParseErrorException(property + " is not a number!");
    } catch (ClassCastException ex) {
      throw new ParseErrorException(property + " is not a number!");
    }
  }

  public String getSingleString(String property) throws ParseErrorException {
    try {
      return (String)getSingle(property);
    } catch (ClassCastException ex) {
      throw new ParseErrorException(property + " is not a string!");
    }
  }

  public PropertyTree getSingleSubtree(String property) throws ParseErrorException {
    try {
      return (PropertyTree)getSingle(property);
    } catch (ClassCastException ex) {
      throw new ParseErrorException(property + " is not a subtree!");
    }
  }

  /**
   * Builds a new list instead of converting in place, so the stored strings stay unchanged; the
   * first bad element aborts the whole call. An absent property gives an empty list.
   */
  public List getIntegerList(String property) throws ParseErrorException {
    List oldList = get(property), newList = new DeepCloneLinkedList();

    Iterator iter = oldList.iterator();
    while (iter.hasNext()) {
      try {
        Integer i = new Integer((String)iter.next());
        newList.add(i);
      } catch (NumberFormatException ex) {
        throw new ParseErrorException(property + " is not an integer list!");
      } catch (ClassCastException ex) {
        throw new ParseErrorException(property + " is not an integer list!");
      }
    }

    return newList;
  }

  /**
   * Same pattern as getIntegerList, producing Double values.
   */
  public List getDoubleList(String property) throws ParseErrorException {
    List oldList = get(property), newList = new DeepCloneLinkedList();

    Iterator iter = oldList.iterator();
    while (iter.hasNext()) {
      try {
        Double d = new Double((String)iter.next());
        newList.add(d);
      } catch (NumberFormatException ex) {
        throw new ParseErrorException(property + " is not a number list!");
      } catch (ClassCastException ex) {
        throw new ParseErrorException(property + " is not a number list!");
      }
    }

    return newList;
  }

  /**
   * Only checks types; the returned list is a new one, so adding to it does not touch the tree.
   */
  public List getStringList(String property) throws ParseErrorException {
    List oldList = get(property), newList = new DeepCloneLinkedList();

    Iterator iter = oldList.iterator();
    while (iter.hasNext()) {
      try {
        String s = (String)iter.next();
        newList.add(s);
      } catch (ClassCastException ex) {
        throw new ParseErrorException(property + " is not a string list!");
      }
    }

    return newList;
  }

  /**
   * Each element must already be a PropertyTree; the subtrees themselves are shared with this
   * tree, not copied.
   */
  public List getSubtreeList(String property) throws ParseErrorException {
    List oldList = get(property), newList = new DeepCloneLinkedList();

    Iterator iter = oldList.iterator();
    while (iter.hasNext()) {
      try {
        PropertyTree pt = (PropertyTree)iter.next();
        newList.add(pt);
      } catch (ClassCastException ex) {
        throw new ParseErrorException(property + " is not a subtree list!");
      }
    }

    return newList;
  }

  public void put(String property, String value) {
    putObject(property, value);
  }

  public void put(String property, PropertyTree subtree) {
    putObject(property, subtree);
  }

  /**
   * Each element is appended separately, so putting a list [a, b] adds two values to the property
   * rather than one list value.
   */
  public void put(String property, List values) {
    Iterator iter = values.iterator();
    while (iter.hasNext()) {
      putObject(property, iter.next());
    }
  }

  public void putVariable(String variable, String value) {
    putObjectVariable(variable, value);
  }

  public void putVariable(String variable, PropertyTree subtree) {
    putObjectVariable(variable, subtree);
  }

  public void putVariable(String variable, List values) {
    Iterator iter = values.iterator();
    while (iter.hasNext()) {
      putObjectVariable(variable, iter.next());
    }
  }

  /**
   * Merges by appending: a property held by both trees ends with this tree's values followed by
   * other's, e.g. a=[1] merged with a=[2] gives a=[1, 2]. Parents of other are not copied here;
   * parseValue adds them separately.
   */
  public void putAll(PropertyTree other) {
    Iterator iter = other.propertyMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      String property = (String)entry.getKey();
      List values = (List)entry.getValue();
      /* Use this.put() so we don't overwrite prior values. */
      put(property, values);
    }

    iter = other.variableMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      String variable = (String)entry.getKey();
      List values = (List)entry.getValue();
      /* Use this.putVariable() so we don't overwrite prior values. */
      putVariable(variable, values);
    }
  }

  public void parseStream(Reader in) throws IOException, SyntaxErrorException {
    StreamTokenizer tok = new StreamTokenizer(in);
    tok.resetSyntax();
    tok.whitespaceChars(0, 32);
    tok.eolIsSignificant(false);
    tok.slashStarComments(true);
    tok.slashSlashComments(true);
    tok.commentChar('#');
    tok.wordChars('a', 'z');
    tok.wordChars('A', 'Z');
    tok.wordChars('0', '9');
    tok.wordChars('_', '_');
    tok.wordChars('.', '.');
    tok.wordChars('-', '-');
    tok.quoteChar('"');
    // These punctuation marks come back as their own character in ttype, which the parse methods
    // compare against.
    tok.ordinaryChar('{');
    tok.ordinaryChar('}');
    tok.ordinaryChar(',');
    tok.ordinaryChar(';');
    tok.ordinaryChar('=');
    tok.ordinaryChar('$');
    tok.ordinaryChar('+');

    // Parsed statements are added to this tree, so calling parseStream on a tree that already
    // holds values appends to them.
    parse(tok);
  }

  /**
   * Writes properties, then variables prefixed with '$', inside braces, one 'name = values;' line
   * each, with each value list printed by its own toString.
   */
  public String toString() {
    StringWriter outString = new StringWriter();
    PrintWriter out = new PrintWriter(outString);

    out.println("{");

    Iterator iter = propertyMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry e = (Map.Entry)iter.next();
      out.print(e.getKey().toString() + " = ");
      out.println(e.getValue().toString() + ";");
    }

    iter = variableMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry e = (Map.Entry)iter.next();
      out.print("$" + e.getKey().toString() + " = ");
      out.println(e.getValue().toString() + ";");
    }

    out.println("}");

    return outString.toString();
  }

  /**
   * The two maps are copied through their own deepClone, while the parents list is a new list
   * holding the same parent trees.
   */
  public DeepCloneable deepClone() {
    PropertyTree copy = new PropertyTree();

    copy.propertyMap = (DeepCloneHashMap)propertyMap.deepClone();
    copy.variableMap = (DeepCloneHashMap)variableMap.deepClone();
    copy.parents     = new LinkedList(parents);

    return copy;
  }

  /**
   * Creates and stores the list on first use; a stored value that is not a DeepCloneLinkedList is
   * treated as absent and replaced by a new list.
   */
  private void putObject(String property, Object value) {
    DeepCloneLinkedList list;
    try {
      list = (DeepCloneLinkedList)propertyMap.get(property);
    } catch (ClassCastException ex) {
      list = null;
    }

    if (list == null) {
      list = new DeepCloneLinkedList();
      propertyMap.put(property, list);
    }

    list.add(value);
  }

  /**
   * Variable counterpart of putObject, working on variableMap.
   */
  private void putObjectVariable(String variable, Object value) {
    DeepCloneLinkedList list;
    try {
      list = (DeepCloneLinkedList)variableMap.get(variable);
    } catch (ClassCastException ex) {
      list = null;
    }

    if (list == null) {
      list = new DeepCloneLinkedList();
      variableMap.put(variable, list);
    }

    list.add(value);
  }

  /**
   * Reads statements until end of input or a '}', then pushes that token back so parseSingleValue
   * can confirm the closing brace.
   */
  private void parse(StreamTokenizer tok) throws IOException, SyntaxErrorException {
    tok.nextToken();

    while (tok.ttype != StreamTokenizer.TT_EOF && tok.ttype != '}') {
      tok.pushBack();

      parseProperty(tok);
      tok.nextToken();
    }

    tok.pushBack();
  }

  /**
   * Grammar: an optional '$', a name (word or quoted string), '=', one or more comma-separated
   * values, then ';'. The list is stored only after the ';' is seen, so a syntax error leaves this
   * statement unstored.
   */
  private void parseProperty(StreamTokenizer tok)
    throws IOException, SyntaxErrorException {

    boolean isVariable = false;

    tok.nextToken();
    if (tok.ttype == '$') {
      isVariable = true;
    } else {
      tok.pushBack();
    }

    tok.nextToken();
    if (tok.ttype != StreamTokenizer.TT_WORD &&
        tok.ttype != '\"'                       ) {
      throw new SyntaxErrorException("Name expected!", tok.lineno());
    }

    String name = tok.sval;

    tok.nextToken();
    if (tok.ttype != '=') {
      throw new SyntaxErrorException("= expected!", tok.lineno());
    }

    DeepCloneLinkedList list = new DeepCloneLinkedList();
    list.add(parseValue(tok));

    tok.nextToken();
    while (tok.ttype == ',') {
      list.add(parseValue(tok));
      tok.nextToken();
    }
    tok.pushBack();

    tok.nextToken();
    if (tok.ttype != ';') {
      throw new SyntaxErrorException("; expected!", tok.lineno());
    }

    if (isVariable) {
      putVariable(name, list);
    } else {
      put(name, list);
    }
  }

  /**
   * Handles 'a + b + ...' where every operand is a subtree: later trees are merged into the first,
   * which is returned. Example: '{x=1;} + {x=2;}' yields one tree with x = [1, 2]. A String or a
   * multi-valued variable on either side is reported as a syntax error.
   */
  private Object parseValue(StreamTokenizer tok)
    throws IOException, SyntaxErrorException {

    Object first = parseSingleValue(tok);

    tok.nextToken();
    while (tok.ttype == '+') {
      PropertyTree pt;
      try {
        pt = (PropertyTree)first;
      } catch (ClassCastException ex) {
        throw new SyntaxErrorException("Tree expected before +!", tok.lineno());
      }

      PropertyTree next;
      try {
        next = (PropertyTree)parseSingleValue(tok);
      } catch (ClassCastException ex) {
        throw new SyntaxErrorException("Tree expected after +!", tok.lineno());
      }

      pt.putAll(next);
      // putAll copies only values, so the right operand's parents are appended too, keeping its
      // variable scope reachable from the merged tree.
      pt.parents.addAll(next.parents);

      tok.nextToken();
    }
    tok.pushBack();

    return first;
  }

  private Object parseSingleValue(StreamTokenizer tok)
    throws IOException, SyntaxErrorException {

    Object o;

    tok.nextToken();
    if (tok.ttype == StreamTokenizer.TT_WORD ||
        tok.ttype == '\"'                       ) {
      o = tok.sval;

    } else if (tok.ttype == '{') {
      // The new subtree's parent is this tree, letting '$name' inside the braces resolve to
      // variables of outer scopes; only definitions parsed before this point exist yet.
      PropertyTree subtree = new PropertyTree(this);
      subtree.parse(tok);
      o = subtree;

      tok.nextToken();
      if (tok.ttype != '}') {
        throw new SyntaxErrorException("} expected!", tok.lineno());
      }

    } else if (tok.ttype == '$') {
      List variable;

      tok.nextToken();
      if (tok.ttype != StreamTokenizer.TT_WORD &&
          tok.ttype != '\"'                       ) {
        throw new SyntaxErrorException("Variable name expected!", tok.lineno());
      }

      variable = getVariable(tok.sval);

      // A single value is used directly, while several values stay together as one List element.
      // Example: after '$ports = 1, 2;' the value '$ports' is the list [1, 2], while after '$p =
      // 1;' the value '$p' is "1".
      if (variable.size() > 1) {
        o = variable;
      } else if (variable.size() == 1) {
        o = variable.get(0);
      } else {
        throw new SyntaxErrorException("Variable '" + tok.sval + "' is not defined!",
                                       tok.lineno());
      }
    } else {
      throw new SyntaxErrorException("Value expected!", tok.lineno());
    }

    return o;
  }
}
