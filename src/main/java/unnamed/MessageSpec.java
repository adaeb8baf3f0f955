/*
 * Holds one message layout: a list name or numeric code plus ordered field descriptors and nested
 * specs.
 */
package unnamed;

public final class MessageSpec
{
	public String name;
	public Object[] fields;
	public int code;

	public MessageSpec(String name, String[] fields)
	{
		this.name = name;
		this.fields = fields;
	}

	public MessageSpec(int code, Object[] fields)
	{
		name = null;
		this.fields = fields;
		this.code = code;
	}
}
