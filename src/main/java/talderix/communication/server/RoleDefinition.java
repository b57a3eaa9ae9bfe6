package talderix.communication.server;

/**
 * RoleDefiniton
 * 
 * saves the rolename / and its uniqueness
 */
public class RoleDefinition {
	/** The name of the role as a string. */
	private String rolename;
	
	/** 
	 * The information about the role.
	 * If its true, then the client can only choose this role if none other client uses it. 
	 */ 
	private boolean unique;
	
	/**
	 * Constructs a RoleDefinition with the given role and according to the given
	 * uniqueness.
	 * 
	 * @param r String containing the role name.
	 * @param u uniqueness of this role.
	 */
	public RoleDefinition(String r, boolean u){
		// This class only holds the two values and does not enforce uniqueness itself.
		rolename = r;
		unique = u;
	}
	
	/**
	 * Returns true when the role is unique.
	 * 
	 * @return uniqueness of this role
	 */
	public boolean isUnique(){
		return unique;
	}
	
	/**
	 * Returns the role name.
	 * 
	 * @return the role name as a String
	 */
	public String role(){
		return rolename;
	}
	
}
