package app.data;

import java.util.List;

public class NamedList 
{
	private String name;
	private List items;
	
	public String getName()
	{
		return name;
	}
	
	public List getItems()
	{
		return items;
	}
	
	/**
	 * True when the list holds at least one item.
	 */
	public boolean isActive()
	{
		return items != null && items.size() > 0;
	}
	
	NamedList(String name, List items)
	{
		// The list is stored as given, not copied.
		this.name = name;
		this.items = items;
	}
}
