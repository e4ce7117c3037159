package com.gartato.webapp;

import com.gartato.webapp.domain.Item;
import com.gartato.webapp.domain.ItemRowMapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.WebUtils;

/**
 * Sessions live only in this controller's map, so they are lost on restart and not shared between
 * instances.
 */
@Controller
public class GadgetsController 
{
	// seconds a login stays valid
	private static final int SESSION_SECONDS = 30 * 60;
	
	// each login's own session id, with the time in milliseconds at which it expires
	private final Map<String, Long> sessionids = new ConcurrentHashMap<>();
	
	private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
	
	@Autowired
	JdbcTemplate jdbcTemplate;
	
	/**
	 * Function to handle normal GET requests for /products
	 * @param req 
	 * @param model Provides an interface between the backend and the HTML template, keeps track of context to pass information
	 * @param res
	 * @return String HTML template to load
	 */
	@GetMapping("/products")
	public String getAllProducts(WebRequest req, Model model, HttpServletResponse res) 
	{
		// SQL to fetch all items from the database
        List<Item> items = jdbcTemplate.query("SELECT * FROM items", new ItemRowMapper());
        
        // dump the items into the model context to render on the webpage
        model.addAttribute("items", items);
		
		return "products";
	}
	
	/**
	 * Function to handle normal GET requests for /login
	 * @param req
	 * @param model
	 * @return String HTML template to load
	 */
	@GetMapping("/login")
	public String getLogin(WebRequest req, Model model)
	{
		return "login";
	}
	
	@PostMapping("/submitLogin")
	public String submitLogin(WebRequest req, HttpServletResponse res, Model model)
	{
		// Both parameters must be sent; a missing one is null and the length check below throws.
		String username = req.getParameter("username");
		String password = req.getParameter("password");
		
		// limit the length of the params
		if(username.length() > 64) // this should be replaced with a constant
		{
			// 64 matches the username column width, so longer input could never match a stored
			// name.
			username = username.substring(0, 64);
		}
		
		if(password.length() > 64) // ditto
		{
			password = password.substring(0, 64);
		}
		
		// count the users matching the given credentials
        String sql = "Select password from USERS WHERE username = ?;";

        int count = 0;
        // username is not unique in the table, so every row with that name is checked and any
        // matching hash logs in.
        for(String hash : jdbcTemplate.queryForList(sql, String.class, username))
        {
        	if(passwordEncoder.matches(password, hash))
        	{
        		count++;
        	}
        }
        if(count > 0)
        {
        	// good credentials
        	// create a cookie and send it back to the client if the user authenticates successfully
        	String sessionid = UUID.randomUUID().toString();
        	// Expiry is stored as an absolute time: now plus 30 * 60 * 1000 = 1,800,000 ms.
        	sessionids.put(sessionid, System.currentTimeMillis() + SESSION_SECONDS * 1000L);
        	Cookie sessionCookie = new Cookie("sessionid", sessionid);
        	sessionCookie.setHttpOnly(true);
        	// The cookie is marked Secure only over HTTPS, so a login over plain HTTP still gets
        	// its cookie back.
        	sessionCookie.setSecure(req.isSecure());
        	// Matches the server-side expiry so the cookie and the map entry lapse together.
        	sessionCookie.setMaxAge(SESSION_SECONDS);
        	res.addCookie(sessionCookie);
        	return "redirect:admin";
        }
		
		model.addAttribute("message",  "The username or password you entered was incorrect."); // changeable but this is common instructions to avoid username enumeration
		return "login";
	}
	
	@GetMapping("/admin")
	public String getAdmin(HttpServletRequest req, RedirectAttributes redirectAttributes) 
	{
		// if the session is legit, let the client navigate here
		// otherwise return them to the login page
		Cookie sessionCookie = WebUtils.getCookie(req, "sessionid");
		String cookie = sessionCookie != null ? sessionCookie.getValue() : null;
		
		// Expired entries stay in the map; the time check below is what rejects them.
		Long expiry = cookie != null ? sessionids.get(cookie) : null;
		
		if(expiry != null && expiry > System.currentTimeMillis())
		{
			// render the admin page
			return "admin";
		}

		// Flash attributes survive the redirect, so the login page can show this message.
		redirectAttributes.addFlashAttribute("message", "Invalid session.");
		return "redirect:login";
	}
	
	@GetMapping("/search")
	public String getSearch(WebRequest req, Model model, HttpServletResponse res) 
	{
		String term = "";
		
		if(req.getParameter("search") != null)
		{
			// Lowercasing first lets the filters below catch upper-case variants; UPPER on both
			// sides of the query keeps matching case-insensitive.
			term = req.getParameter("search").toLowerCase();
		}
		
		String message = "";
		
		// perform some input sanitization
		if(term.contains("<script>"))
		{
			term = term.replace("<script>", ""); // a single pass, so nested tags can still get through
			term = term.replace("</script>", ""); // ditto
		}
		
		if(term.contains("iframe"))
		{
			// removing just iframe should stop most of the attack but should probably be regexed up too
			term = term.replace("iframe", "");
		}
		
		try
		{
			// the search term is passed as a parameter, never concatenated into the SQL
			String pattern = "%" + term + "%";
			List<Item> items = jdbcTemplate.query("SELECT * FROM items WHERE UPPER(name) like UPPER(?) or UPPER(description) like UPPER(?) order by name asc", new ItemRowMapper(), pattern, pattern);
        
        // dump the items into the model context to render on the webpage
			model.addAttribute("items", items);
		
			if(items.size() == 0 )
			{
				// The term is escaped because this message carries its own markup.
				message = "<b>Sorry</b>, no results found for " + HtmlUtils.htmlEscape(term);
			}
			else
			{
				message = "Found " + items.size() + " results for " + HtmlUtils.htmlEscape(term);
			}	
		}
		catch(Exception e)
		{
			message = e.getLocalizedMessage();
		}
		
		model.addAttribute("message", message);
		
		return "products";
	}
}
