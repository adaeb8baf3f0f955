package unnamed;

/**
 * Holds a name and its parameter list. Neither field is checked or filled here.
 */
public final class ServerEntry {

	public String name;
	public String[ ] parameters;
}
