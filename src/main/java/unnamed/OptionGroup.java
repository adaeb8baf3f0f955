package unnamed;

/**
 * One option group: a title and its list of choices. Neither field is checked or filled here.
 */
public final class OptionGroup {

	public String title;
	public String[ ] choices;
}
