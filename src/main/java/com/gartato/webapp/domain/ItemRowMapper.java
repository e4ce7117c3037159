package com.gartato.webapp.domain;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a row of the "items" table to an Item
 */
public class ItemRowMapper implements RowMapper<Item>
{
	/**
	 * Reads the current row of the result set
	 * @param rs result set positioned on a row of "items"
	 * @param rowNum number of the row
	 * @return Item the row as an item
	 */
	@Override
	public Item mapRow(ResultSet rs, int rowNum) throws SQLException
	{
		// Columns are read by name, so any query must return all five; a NULL id or instock comes
		// back as 0 or false.
		return new Item(rs.getInt("id"), rs.getString("name"), rs.getString("description"), rs.getBigDecimal("price"), rs.getBoolean("instock"));
	}
}
