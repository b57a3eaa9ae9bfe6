package talderix.server.startup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is part of the package concerning game state cloning/saving.
 * The default implementation of a HashMap does not contain a deep clone method. 
 */

public class DeepCloneHashMap extends HashMap implements DeepCloneable {

	/**
	 * Standard Constructor.
	 */
	DeepCloneHashMap() {
		super();
	}
	
	/**
	 * Standard Constructor.
	 * @param initialCapacity
	 */
	DeepCloneHashMap(int initialCapacity) {
		super(initialCapacity);
	}
	
	/**
	 * Standard Constructor.
	 * @param initialCapacity
	 * @param loadFactor
	 */
	DeepCloneHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}
	
	/**
	 * Standard Constructor.
	 * @param t
	 */
	DeepCloneHashMap(Map t) {
		super(t);
	}
	
	/**
	 * Implementation of DeepCloneable.
	 */
	
	public DeepCloneable deepClone() {
		// Presized to the current entry count.
		DeepCloneHashMap copy = new DeepCloneHashMap(size());
		Iterator iter = entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry me = (Map.Entry) iter.next();
			Object key;
			// Only DeepCloneable keys and values are cloned; all others are shared between the
			// original and the copy. If cloned keys end up equal where the originals were not,
			// later entries overwrite earlier ones.
			if (me.getKey() instanceof DeepCloneable) {
				key = ((DeepCloneable) me.getKey()).deepClone();
			} else {
				key = me.getKey();
			}
			Object value;
			if (me.getValue() instanceof DeepCloneable) {
				value = ((DeepCloneable) me.getValue()).deepClone();
			} else {
				value = me.getValue();
			}
			copy.put(key, value);
		}
		return copy;
	}
}
