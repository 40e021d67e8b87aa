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
	
	NamedList(String name, List items)
	{
		// The list is stored as given, not copied.
		this.name = name;
		this.items = items;
	}
}
