package talderix.server.startup;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class is part of the package concerning game state cloning/saving.
 * The default implementation of a LinkedList does not contain a deep clone method. 
 */
public class DeepCloneLinkedList extends LinkedList implements DeepCloneable {

	/**
	 * Standard Constructor.
	 */
	DeepCloneLinkedList() {
		super();
	}
	
	/**
	 * Standard Constructor.
	 * @param c
	 */
	DeepCloneLinkedList(Collection c) {
		super(c);
	}
	
	/**
	 * Implementation of DeepCloneable.
	 */
	
	public DeepCloneable deepClone() {
		// Keeps element order. Elements that are not DeepCloneable, including null, are shared
		// with the copy rather than cloned.
		DeepCloneLinkedList copy = new DeepCloneLinkedList();
		Iterator iter = iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (o instanceof DeepCloneable) {
				copy.add(((DeepCloneable) o).deepClone());
			} else {
				copy.add(o);
			}
		}
		return copy;
	}

}
