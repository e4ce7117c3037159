package com.gartato.webapp.domain;

import java.math.BigDecimal;

/**
 * One row of the "items" table
 */
public class Item
{
	private int id;
	private String name;
	private String description;
	/**
	 * BigDecimal keeps the price exact, so a value like 5.50 keeps both decimals and isn't turned
	 * into a binary fraction.
	 */
	private BigDecimal price;
	private boolean instock;
	
	/**
	 * Creates an item from the values of one row
	 */
	public Item(int id, String name, String description, BigDecimal price, boolean instock)
	{
		// Fields are set only here and there are no setters, so an item never changes after its
		// row is read.
		this.id = id;
		this.name = name;
		this.description = description;
		this.price = price;
		this.instock = instock;
	}
	
	/**
	 * @return int the item's id
	 */
	public int getId()
	{
		return id;
	}
	
	/**
	 * @return String the item's name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * @return String the item's description
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * @return BigDecimal the item's price
	 */
	public BigDecimal getPrice()
	{
		return price;
	}
	
	/**
	 * @return boolean true when the item is in stock
	 */
	public boolean isInstock()
	{
		return instock;
	}
}
