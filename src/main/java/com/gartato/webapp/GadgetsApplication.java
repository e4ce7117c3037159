package com.gartato.webapp;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Runs once at startup, after the context is ready, and rebuilds both tables from scratch every
 * time.
 */
@SpringBootApplication
public class GadgetsApplication implements CommandLineRunner
{
	// SQL query to initialize the "items" database table with some starting values
	private static final String CREATE_ITEMS_DB = "CREATE TABLE items(id int auto_increment, name VARCHAR(64), description VARCHAR(255), price DECIMAL(10,2), instock BOOLEAN)";
	private static final String INSERT_ITEM = "INSERT INTO items(name, description, price, instock) VALUES (?,?,?,?);";
	
	// SQL query to create a list of valid users
	private static final String CREATE_USERS_DB = "CREATE TABLE users(id int auto_increment, username VARCHAR(64), password VARCHAR(64))";
	/**
	 * The id column is left out so auto_increment fills it; a bcrypt hash is 60 characters, which
	 * fits VARCHAR(64).
	 */
	private static final String INSERT_USER = "INSERT INTO users(username, password) VALUES (?,?);";
	
	@Autowired
	JdbcTemplate jdbcTemplate;
	
	/**
	 * Main function
	 * @param args command line arguments
	 */
	public static void main(String[] args)
	{
		SpringApplication.run(GadgetsApplication.class, args);
	}

	/**
	 * This runs when SpringApplication.run is called above. Set up the server here.
	 */
	@Override
	public void run(String... args) throws Exception 
	{	
		// users and items might already be defined, but we want to overwrite them
		jdbcTemplate.execute("DROP TABLE items IF EXISTS");
		// Dropping first lets the CREATE statements below succeed on every start; rows added while
		// the app was running are lost.
		jdbcTemplate.execute("DROP TABLE users IF EXISTS");
		
		jdbcTemplate.execute(CREATE_ITEMS_DB);	
		
		jdbcTemplate.update(INSERT_ITEM, "Gadget", "An object of various uses.", new BigDecimal(5.50), true);
		jdbcTemplate.update(INSERT_ITEM, "Gizmo", "Very useful if you can find a use for it!", new BigDecimal(7.50), true);
		jdbcTemplate.update(INSERT_ITEM, "Widget", "Includes universal adapter.", new BigDecimal(10.30), true);
		jdbcTemplate.update(INSERT_ITEM, "Thingamajig", "Grants +5 to saving throws vs Agile methodology.", new BigDecimal(15.25), true);
		jdbcTemplate.update(INSERT_ITEM, "Doodad", "Appears useless.", new BigDecimal(0.75), true);
		// DECIMAL(10,2) allows eight digits before the point, so 9999.99 fits.
		jdbcTemplate.update(INSERT_ITEM, "Apparatus", "A cross between a metal barrel and a lobster.", new BigDecimal(9999.99), true);
		
		// this table has the authentication information for the web application
		jdbcTemplate.execute(CREATE_USERS_DB);
		
		// the password is stored as a bcrypt hash, never in plaintext
		jdbcTemplate.update(INSERT_USER, "superuser", new BCryptPasswordEncoder().encode("stillcl3art3xt"));
	}
}
