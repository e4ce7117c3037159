/*
 * Drives the whole app through MockMvc against its seeded data, covering the product list, search
 * on name or description, the login form, and admin pages guarded by a session cookie. Each test
 * sends requests and checks the model, the view name, redirects, cookies or the rendered HTML. One
 * test also reads the users table directly through JdbcTemplate. The counts and names used assume
 * six seeded items and one seeded user.
 */
package com.gartato.webapp;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.stringContainsInOrder;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs the jobs of the whole app, seeded as it starts
 */
@SpringBootTest
@AutoConfigureMockMvc
class GadgetsApplicationTests
{
	/**
	 * Expected text for any failed login, including one with an empty username and password.
	 */
	private static final String INCORRECT = "The username or password you entered was incorrect.";
	
	@Autowired
	MockMvc mvc;
	
	@Autowired
	JdbcTemplate jdbcTemplate;
	
	@Test
	void productsListsTheSeededItems() throws Exception
	{
		// stringContainsInOrder fixes the rendered order: Gadget's description and its price come
		// before the later items, and 9999.99 comes after Apparatus.
		mvc.perform(get("/products"))
			.andExpect(model().attribute("items", hasSize(6)))
			.andExpect(content().string(stringContainsInOrder("Gadget", "An object of various uses.", "5.50", "Gizmo", "Widget", "Thingamajig", "Doodad", "Apparatus", "9999.99")));
	}
	
	@Test
	void searchMatchesNameOrDescriptionWhateverTheCaseSortedByName() throws Exception
	{
		// "USE" matches three items whatever the case. The message shows the term lowercased, and
		// the results come in name order: Doodad, Gadget, Gizmo.
		mvc.perform(get("/search").param("search", "USE"))
			.andExpect(model().attribute("message", "Found 3 results for use"))
			.andExpect(content().string(stringContainsInOrder("Found 3 results for use", "Doodad", "Gadget", "Gizmo")));
		// With no search parameter, every seeded item is returned.
		mvc.perform(get("/search"))
			.andExpect(model().attribute("items", hasSize(6)));
	}
	
	@Test
	void searchWithNoMatchSaysSorry() throws Exception
	{
		mvc.perform(get("/search").param("search", "nothing"))
			.andExpect(model().attribute("items", hasSize(0)))
			.andExpect(content().string(containsString("<b>Sorry</b>, no results found for nothing")));
		// The term is echoed HTML-escaped, so "<" renders as &lt;.
		mvc.perform(get("/search").param("search", "1<2"))
			.andExpect(content().string(containsString("no results found for 1&lt;2")));
	}
	
	@Test
	void searchTakesScriptTagsAndIframeOutOfTheTerm() throws Exception
	{
		// The script tags are removed from the term before searching, which leaves Widget. That is
		// lowercased to widget and gives one match.
		mvc.perform(get("/search").param("search", "<script>Widget</script>"))
			.andExpect(model().attribute("message", "Found 1 results for widget"));
		// The word iframe is removed as well, so "iframeDoodad" searches for doodad.
		mvc.perform(get("/search").param("search", "iframeDoodad"))
			.andExpect(model().attribute("message", "Found 1 results for doodad"));
	}
	
	@Test
	void loginShowsTheForm() throws Exception
	{
		mvc.perform(get("/login"))
			.andExpect(content().string(stringContainsInOrder("action=\"/submitLogin\"", "name=\"username\"", "name=\"password\"")));
	}
	
	@Test
	void seededUserLogsInAndItsCookieOpensAdmin() throws Exception
	{
		// A correct login redirects to admin and sets an HttpOnly sessionid cookie, which is kept
		// for the admin request below.
		Cookie session = mvc.perform(post("/submitLogin").param("username", "superuser").param("password", "stillcl3art3xt"))
			.andExpect(redirectedUrl("admin"))
			.andExpect(cookie().httpOnly("sessionid", true))
			.andReturn().getResponse().getCookie("sessionid");
		Cookie other = mvc.perform(post("/submitLogin").param("username", "superuser").param("password", "stillcl3art3xt"))
			.andReturn().getResponse().getCookie("sessionid");
		// Two logins by the same user must get different session values.
		assertNotEquals(session.getValue(), other.getValue());
		mvc.perform(get("/admin").cookie(session))
			.andExpect(view().name("admin"))
			.andExpect(content().string(containsString("Admin")));
		// The stored password must differ from the one typed. queryForObject also requires the
		// users table to hold exactly one row.
		assertNotEquals("stillcl3art3xt", jdbcTemplate.queryForObject("SELECT password FROM users", String.class));
	}
	
	@Test
	void badCredentialsShowTheMessageOnTheLoginPage() throws Exception
	{
		// A wrong password renders the login view again and sets no session cookie.
		mvc.perform(post("/submitLogin").param("username", "superuser").param("password", "wrong"))
			.andExpect(view().name("login"))
			.andExpect(cookie().doesNotExist("sessionid"))
			.andExpect(content().string(containsString(INCORRECT)));
		mvc.perform(post("/submitLogin").param("username", "").param("password", ""))
			.andExpect(content().string(containsString(INCORRECT)));
	}
	
	@Test
	void adminWithoutTheValidCookieGoesToLogin() throws Exception
	{
		mvc.perform(get("/admin"))
			.andExpect(redirectedUrl("login"));
		// A sessionid value that no login issued is refused just like a missing cookie.
		mvc.perform(get("/admin").cookie(new Cookie("sessionid", "forged")))
			.andExpect(redirectedUrl("login"));
	}
}
