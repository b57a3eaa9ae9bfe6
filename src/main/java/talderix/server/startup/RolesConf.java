/*
 * Reads a role configuration written in PropertyTree syntax and exposes two sets of names. The
 * 'role' and 'gods_eye' values together form the role set, and the 'gods_eye' values alone form
 * the god's-eye set. All parsing happens in the constructor, so syntax and type errors come from
 * there.
 */
package talderix.server.startup;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RolesConf {
  private HashSet roles, godseyeRoles;

  public RolesConf(Reader in) throws IOException, SyntaxErrorException, ParseErrorException {
    parse(in);
  }

  public Set getRoles() {
    return roles;
  }

  public Set getGodseyeRoles() {
    return godseyeRoles;
  }

  private void parse(Reader in) throws IOException, SyntaxErrorException, ParseErrorException {
    PropertyTree pt = new PropertyTree();

    pt.parseStream(in);

    roles = new HashSet();
    godseyeRoles = new HashSet();

    Iterator iter;

    iter = pt.getStringList("role").iterator();
    while (iter.hasNext()) {
      String role = (String)iter.next();
      roles.add(role);
    }

    iter = pt.getStringList("gods_eye").iterator();
    while (iter.hasNext()) {
      String gods_eye = (String)iter.next();
      // Each god's-eye role is also added to roles, so the god's-eye set is always a subset of the
      // role set.
      roles.add(gods_eye);
      godseyeRoles.add(gods_eye);
    }
  }
}
