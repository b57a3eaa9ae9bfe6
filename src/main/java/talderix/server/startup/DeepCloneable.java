package talderix.server.startup;

/**
 * This class is part of the package concerning game state cloning/saving.
 * An object that can copy itself together with the objects it holds.
 */
public interface DeepCloneable {

	/**
	 * Returns a copy in which every held DeepCloneable is itself deep cloned.
	 */
	public DeepCloneable deepClone();
}
