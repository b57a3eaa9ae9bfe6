/*
 * Turns command-line arguments into string properties and offers typed getters that fall back to a
 * supplied default.
 */
package talderix.util;

import java.util.Properties;

/**
 * A version of properties that can be loaded from the command line.
 * 
 */
public class CommandLineProperties extends Properties
{
  public CommandLineProperties() {}
  public CommandLineProperties(String[] args) {
      loadCommandLine(args);
  }

  public double getDoubleProperty(String key, double defaultVal) {
    double x;
    try {
      // A missing key or unparsable text both throw inside the try, so either case returns the
      // default.
      x = Double.parseDouble(getProperty(key));
    } catch (Exception e) {
      x = defaultVal;
    }
    return x;
  }
  
  public int getIntProperty(String key, int defaultVal) {
    int x;
    try {
      x = Integer.parseInt(getProperty(key));
    } catch (Exception e) {
      x = defaultVal;
    }
    return x;
  }

  public String getStringProperty(String key, String defaultVal) {
    return getProperty(key,defaultVal);
  }

  public boolean getBooleanProperty(String key) {
    // Only the exact text "true" counts; a missing key yields false.
    return getProperty(key, Boolean.FALSE.toString()).equals(Boolean.TRUE.toString());
  }

  public void loadCommandLine(String[] args) {
    String key, value;
    for (int i=0; i < args.length; i++) {
      key = args[i];
      // Example: {"-v", "-n", "5"} gives -v=true and -n=5; keys keep their dash.
      if (i + 1 < args.length && !args[i+1].startsWith("-"))
        value = args[++i];
      else
        value = Boolean.TRUE.toString();
      setProperty(key, value.trim());
    }
  }
}
