/*
 * Stand-in for a Jira Data Center server with the Tempo add-ons (Accounts, Teams, Timesheets, Core).
 * Written from the client's callers (the tempo-cli helpers and Remote* objects): it serves the paths
 * and JSON fields they use, keeps everything in memory and is seeded from /standin-seed.json.
 */
package org.swift.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.*;
import java.time.format.*;
import java.time.temporal.*;
import java.util.*;
import java.util.function.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings({"unchecked", "serial"})
public class JiraTempoStandIn
{
	private static final String JIRA = "/rest/api/2";
	private static final String ACCOUNTS = "/rest/tempo-accounts/1";
	private static final String TEAMS = "/rest/tempo-teams/";
	private static final String WORKLOGS = "/rest/tempo-timesheets/3/worklogs";
	private static final String PICKER_KEY = "jira.date.picker.java.format";
	private static final List<String> STATUSES = Arrays.asList("OPEN", "CLOSED", "ARCHIVED");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private static final DateTimeFormatter ZONED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	private static final DateTimeFormatter STARTED = new DateTimeFormatterBuilder().appendPattern("uuuu-MM-dd")
			.optionalStart().appendLiteral('T').appendPattern("HH:mm").optionalStart().appendPattern(":ss").optionalEnd()
			.optionalStart().appendPattern(".SSS").optionalEnd().optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
			.optionalStart().appendOffset("+HHMM", "Z").optionalEnd().optionalEnd().toFormatter();

	/** A request that ends with an HTTP error status and {"errorMessages":[message]}. */
	private static class Failure extends RuntimeException
	{
		final int status;

		Failure(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}

	private interface Filler
	{
		void fill(JSONObject item, JSONObject body, boolean create);
	}

	/** Objects with a generated id: customers, categories and accounts (with a unique key), worklogs. */
	private static class Store
	{
		final String label;
		final Filler filler;
		final Function<JSONObject, JSONObject> view;
		final TreeMap<Long, JSONObject> items = new TreeMap<>();
		long nextId;

		Store(String label, long firstId, Filler filler, Function<JSONObject, JSONObject> view)
		{
			this.label = label;
			this.nextId = firstId;
			this.filler = filler;
			this.view = view;
		}
	}

	private static class Grants
	{
		TreeSet<String> groups = new TreeSet<>(), users = new TreeSet<>();
	}

	private final HttpServer server;
	private final JSONObject seed;
	private final List<JSONObject> users, groups, projects, issues, roles, programs, attributes, categoryTypes, permissionNames;
	private final Store customers = new Store("Customer", 100, this::fillCustomer, this::viewCustomer);
	private final Store categories = new Store("Category", 200, this::fillCategory, this::viewCategory);
	private final Store accounts = new Store("Account", 300, this::fillAccount, this::viewAccount);
	private final Store worklogs = new Store("Worklog", 1000, this::fillWorklog, this::viewWorklog);
	private final TreeMap<Long, JSONObject> links = new TreeMap<>(), teams = new TreeMap<>(), members = new TreeMap<>();
	private final Map<Long, Map<String, Grants>> permissions = new HashMap<>();
	private long nextLink = 400, nextTeam = 10, nextMember = 500;
	private JSONObject login;

	private JiraTempoStandIn(int port) throws IOException
	{
		seed = readSeed();
		users = list(seed, "users");
		groups = list(seed, "groups");
		projects = list(seed, "projects");
		issues = list(seed, "issues");
		roles = list(seed, "roles");
		programs = list(seed, "programs");
		attributes = list(seed, "workAttributes");
		categoryTypes = list(seed, "categoryTypes");
		permissionNames = list(seed, "permissions");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException
	{
		JiraTempoStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in Jira + Tempo server on http://localhost:" + standIn.getPort());
	}

	/** Starts a stand-in with fresh state on the port (0: a free port). */
	public static JiraTempoStandIn start(int port) throws IOException
	{
		JiraTempoStandIn standIn = new JiraTempoStandIn(port);
		standIn.server.start();
		return standIn;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	// ---- HTTP

	private void handle(HttpExchange exchange) throws IOException
	{
		int status;
		Object result;

		try
		{
			// Every request, including serverInfo, must carry Basic credentials that match a
			// seeded user's password, or it gets 401. Jira also accepts session cookies and serves
			// serverInfo to anonymous callers, so this stub refuses requests that Jira would
			// answer.
			JSONObject user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			String path = exchange.getRequestURI().getPath();
			if (path.length() > 1 && path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			Object body = readBody(exchange.getRequestBody());

			synchronized (this)
			{
				login = user;
				// No permission check follows authentication in this stub: any authenticated
				// seeded user may create, change or delete customers, accounts, links, teams,
				// members, team permissions and worklogs, including worklogs for another author.
				// Jira and Tempo refuse such calls when the caller lacks the needed permission.
				result = route(exchange.getRequestMethod(), path, query(exchange.getRequestURI().getRawQuery()), body,
						exchange.getRequestHeaders().getFirst("Host"));
			}
			status = result == null ? 204 : 200;
		}
		catch (Failure e)
		{
			status = e.status;
			result = error(e.getMessage());
			if (status == 401)
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Jira stand-in\"");
		}
		catch (RuntimeException e)
		{
			status = 500;
			result = error("Internal error: " + e);
		}

		if (result == null)
		{
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		byte[] bytes = ((JSONAware)result).toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private JSONObject authenticate(String header)
	{
		if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6))
		{
			try
			{
				String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = pair.indexOf(':');
				JSONObject user = colon < 0 ? null : byName(users, pair.substring(0, colon));
				if (user != null && pair.substring(colon + 1).equals(user.get("password")))
					return user;
			}
			catch (IllegalArgumentException e)
			{
				// not Base64: refused below
			}
		}
		throw new Failure(401, "You are not authenticated. Authentication required to perform this operation.");
	}

	private static Object readBody(InputStream in) throws IOException
	{
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (text.isBlank())
			return null;
		try
		{
			return new JSONParser().parse(text);
		}
		catch (ParseException e)
		{
			throw bad("The request body is not valid JSON: " + e);
		}
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> result = new HashMap<>();
		if (raw != null)
			for (String part : raw.split("&"))
			{
				int equals = part.indexOf('=');
				String name = equals < 0 ? part : part.substring(0, equals);
				String value = equals < 0 ? "" : part.substring(equals + 1);
				result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		return result;
	}

	/** Matches the path against a pattern: "*" takes one segment, a final "?" takes one optional segment. */
	private static String[] match(String path, String pattern)
	{
		String[] have = path.split("/"), want = pattern.split("/");
		boolean optional = want[want.length - 1].equals("?");
		if (have.length != want.length && !(optional && have.length == want.length - 1))
			return null;
		List<String> found = new ArrayList<>();
		for (int i = 0; i < want.length; i++)
		{
			if (want[i].equals("*") || want[i].equals("?"))
				found.add(i < have.length ? have[i] : null);
			else if (!want[i].equals(have[i]))
				return null;
		}
		return found.toArray(new String[0]);
	}

	private Object route(String method, String path, Map<String, String> query, Object body, String host)
	{
		String[] m;

		if (path.startsWith(JIRA + "/"))
			return jira(method, path.substring(JIRA.length()), query, host);
		if ((m = match(path, ACCOUNTS + "/customer/?")) != null)
			return keyed(customers, method, m[0], body);
		if (match(path, ACCOUNTS + "/category/type") != null)
			return get(method, categoryTypes);
		if ((m = match(path, ACCOUNTS + "/category/?")) != null)
			return keyed(categories, method, m[0], body);
		if ((m = match(path, ACCOUNTS + "/account/*/link")) != null)
		{
			allow(method, "GET");
			Long id = (Long)find(accounts.items, m[0], "Account").get("id");
			return array(links.values(), link -> id.equals(link.get("accountId")), this::viewLink);
		}
		if ((m = match(path, ACCOUNTS + "/account/?")) != null)
		{
			Object result = keyed(accounts, method, m[0], body);
			Long id = num(m[0]);
			if (method.equals("DELETE"))
				links.values().removeIf(link -> id.equals(link.get("accountId")));
			return result;
		}
		if ((m = match(path, ACCOUNTS + "/link/?")) != null)
			return link(method, m[0], body);
		if ((m = match(path, TEAMS + "1/team/?")) != null)
			return team(method, m[0], body);
		if (match(path, TEAMS + "2/role") != null)
			return get(method, roles);
		if (match(path, TEAMS + "2/program") != null)
			return get(method, array(programs, null, this::viewProgram));
		if ((m = match(path, TEAMS + "2/team/*/member/?")) != null)
			return member(method, m[0], m[1], body);
		if ((m = match(path, TEAMS + "3/permission/team/*/?")) != null)
			return permission(method, m[0], m[1], body);
		if (match(path, "/rest/tempo-core/1/work-attribute") != null)
			return get(method, attributes);
		if ((m = match(path, WORKLOGS + "/?")) != null)
			return m[0] == null && method.equals("GET") ? worklogList(query) : keyed(worklogs, method, m[0], body);
		throw notFound("No resource at " + path);
	}

	// ---- Jira

	private Object jira(String method, String path, Map<String, String> query, String host)
	{
		// Only these six Jira resources exist here, and only for GET. Every other path under
		// /rest/api/2 gives 404, even where Jira serves it.
		if (!path.matches("/(serverInfo|myself|user|project/[^/]+|issue/[^/]+|application-properties)"))
			throw notFound("No resource at " + JIRA + path);
		allow(method, "GET");
		String[] m;

		if (path.equals("/serverInfo"))
		{
			JSONObject info = (JSONObject)seed.get("serverInfo");
			JSONArray numbers = new JSONArray();
			for (String part : info.get("version").toString().split("\\."))
				numbers.add(Long.valueOf(part));
			// baseUrl is built from the request's Host header, or from localhost and the listening
			// port when that header is missing. Jira reports its configured base URL whatever host
			// name the client used.
			return json("baseUrl", "http://" + (host != null ? host : "localhost:" + getPort()), "version", info.get("version"),
					"versionNumbers", numbers, "deploymentType", info.get("deploymentType"), "buildNumber",
					info.get("buildNumber"), "buildDate", info.get("buildDate"), "serverTime", OffsetDateTime.now().format(ZONED),
					"scmInfo", info.get("scmInfo"), "serverTitle", info.get("serverTitle"));
		}
		if (path.equals("/myself"))
			return viewUser(login);
		if (path.equals("/user"))
		{
			String name = query.get("username"), key = query.get("key");
			if (name == null && key == null)
				throw bad("The parameter username or key is required.");
			return viewUser(exists(name != null ? byName(users, name) : byField(users, "key", key, false),
					"The user named '" + (name != null ? name : key) + "' does not exist."));
		}
		if ((m = match(path, "/project/*")) != null)
			return viewProject(exists(project(m[0]), "No project could be found with key or id '" + m[0] + "'."));
		if ((m = match(path, "/issue/*")) != null)
		{
			JSONObject issue = exists(byField(issues, "key", m[0], true), "Issue '" + m[0] + "' does not exist.");
			JSONObject fields = json("summary", issue.get("summary"), "project", viewProject(project(issue.get("project"))),
					"timeestimate", issue.get("remainingEstimateSeconds"));
			// Only summary, project and timeestimate are returned under fields, and any fields or
			// expand query parameters are ignored. Jira returns a self link and all navigable
			// fields by default, and it honours those parameters.
			return json("id", issue.get("id").toString(), "key", issue.get("key"), "fields", fields);
		}
		if (path.equals("/application-properties"))
			return exists(byField(list(seed, "applicationProperties"), "key", query.get("key"), false),
					"Property '" + query.get("key") + "' does not exist.");
		throw notFound("No resource at " + JIRA + path);
	}

	private static JSONObject brief(JSONObject user)
	{
		return json("name", user.get("name"), "key", user.get("key"), "displayName", user.get("displayName"));
	}

	private static JSONObject viewUser(JSONObject user)
	{
		JSONObject view = brief(user);
		view.put("emailAddress", user.get("emailAddress"));
		// active is always true in this stub, while Jira reports the user's real active state.
		// This view also lacks fields that Jira's user resource returns, such as self, avatar URLs
		// and time zone.
		view.put("active", true);
		return view;
	}

	private JSONObject viewProject(JSONObject project)
	{
		return json("id", project.get("id").toString(), "key", project.get("key"), "name", project.get("name"));
	}

	// ---- Customers, categories, accounts

	private Object keyed(Store store, String method, String idText, Object body)
	{
		if (idText == null)
		{
			if (method.equals("GET"))
				return array(store.items.values(), null, store.view);
			allow(method, "POST");
			JSONObject item = new JSONObject();
			store.filler.fill(item, object(body), true);
			checkKey(store, item, null);
			item.put("id", store.nextId);
			store.items.put(store.nextId++, item);
			return store.view.apply(item);
		}

		JSONObject item = find(store.items, idText, store.label);
		Long id = (Long)item.get("id");
		switch (method)
		{
			case "GET":
				return store.view.apply(item);
			case "PUT":
				JSONObject changed = new JSONObject(item);
				store.filler.fill(changed, object(body), false);
				checkKey(store, changed, id);
				store.items.put(id, changed);
				return store.view.apply(changed);
			case "DELETE":
				store.items.remove(id);
				return null;
			default:
				throw notAllowed(method);
		}
	}

	private static void checkKey(Store store, JSONObject item, Long id)
	{
		for (JSONObject other : store.items.values())
			if (!other.get("id").equals(id) && item.get("key") != null && item.get("key").equals(other.get("key")))
				throw bad(store.label + " with key '" + item.get("key") + "' already exists.");
	}

	private void fillCustomer(JSONObject item, JSONObject body, boolean create)
	{
		text(item, body, "key", true);
		text(item, body, "name", true);
	}

	private JSONObject viewCustomer(JSONObject item)
	{
		return json("id", item.get("id"), "key", item.get("key"), "name", item.get("name"));
	}

	private void fillCategory(JSONObject item, JSONObject body, boolean create)
	{
		text(item, body, "key", true);
		text(item, body, "name", true);
		if (body.get("categorytype") != null)
		{
			JSONObject type = body.get("categorytype") instanceof JSONObject ? (JSONObject)body.get("categorytype")
					: json("name", body.get("categorytype"));
			JSONObject found = type.get("id") != null ? seeded(categoryTypes, type.get("id"), "Category type")
					: must(byField(categoryTypes, "name", type.get("name"), true), "Category type", type.get("name"));
			item.put("typeId", found.get("id"));
		}
	}

	private JSONObject viewCategory(JSONObject item)
	{
		JSONObject view = viewCustomer(item);
		JSONObject type = byField(categoryTypes, "id", item.get("typeId"), false);
		if (type != null)
			view.put("categorytype", json("id", type.get("id"), "name", type.get("name")));
		return view;
	}

	private void fillAccount(JSONObject item, JSONObject body, boolean create)
	{
		text(item, body, "key", true);
		text(item, body, "name", true);
		if (body.get("status") != null)
		{
			String status = body.get("status").toString().toUpperCase(Locale.ROOT);
			if (!STATUSES.contains(status))
				throw bad("Status '" + body.get("status") + "' is not valid. Valid values are " + STATUSES + ".");
			item.put("status", status);
		}
		item.putIfAbsent("status", "OPEN");
		if (body.get("global") instanceof Boolean)
			item.put("global", body.get("global"));
		item.putIfAbsent("global", false);
		if (body.get("lead") != null)
			item.put("leadKey", user(body.get("lead"), "Lead").get("key"));
		else if (item.get("leadKey") == null)
			throw bad("The account lead is required.");
		if (body.get("contact") != null)
			item.put("contactKey", user(body.get("contact"), "Contact").get("key"));
		if (body.get("customer") != null)
			item.put("customerId", reference(customers, body.get("customer")));
		if (body.get("category") != null)
			item.put("categoryId", reference(categories, body.get("category")));
	}

	private JSONObject viewAccount(JSONObject item)
	{
		JSONObject customer = at(customers.items, item.get("customerId"));
		JSONObject category = at(categories.items, item.get("categoryId"));
		return json("id", item.get("id"), "key", item.get("key"), "name", item.get("name"), "status", item.get("status"),
				"global", item.get("global"), "lead", person(byField(users, "key", item.get("leadKey"), false)),
				"contact", person(byField(users, "key", item.get("contactKey"), false)),
				"customer", customer == null ? null : viewCustomer(customer),
				"category", category == null ? null : viewCategory(category));
	}

	private static JSONObject person(JSONObject user)
	{
		return user == null ? null : json("key", user.get("key"), "username", user.get("name"), "displayName", user.get("displayName"));
	}

	private static Long reference(Store store, Object value)
	{
		Long id = num(value instanceof JSONObject ? ((JSONObject)value).get("id") : value);
		if (id == null || !store.items.containsKey(id))
			throw bad(store.label + " with id '" + (id != null ? id : value) + "' does not exist.");
		return id;
	}

	// ---- Account links

	private Object link(String method, String idText, Object body)
	{
		if (idText != null)
		{
			allow(method, "DELETE");
			links.remove(find(links, idText, "Account link").get("id"));
			return null;
		}
		allow(method, "POST");

		JSONObject input = object(body);
		Long accountId = reference(accounts, input.get("accountId"));
		String scopeType = input.get("scopeType") == null ? "PROJECT" : input.get("scopeType").toString();
		if (!scopeType.equals("PROJECT"))
			throw bad("Scope type '" + scopeType + "' is not supported; use PROJECT.");
		Long scope = num(seeded(projects, input.get("scope"), "Project").get("id"));
		boolean isDefault = Boolean.TRUE.equals(input.get("defaultAccount"));

		JSONObject link = null;
		for (JSONObject other : links.values())
		{
			if (other.get("accountId").equals(accountId) && other.get("scope").equals(scope))
				link = other;
			else if (isDefault && other.get("scope").equals(scope))
				other.put("defaultAccount", false);
		}
		if (link == null)
		{
			link = json("id", nextLink, "accountId", accountId, "scope", scope, "scopeType", scopeType);
			links.put(nextLink++, link);
		}
		link.put("linkType", input.get("linkType") == null ? "MANUAL" : input.get("linkType").toString());
		link.put("defaultAccount", isDefault);
		return viewLink(link);
	}

	private JSONObject viewLink(JSONObject link)
	{
		JSONObject view = new JSONObject(link);
		JSONObject project = project(link.get("scope"));
		view.put("key", project.get("key"));
		view.put("name", project.get("name"));
		return view;
	}

	// ---- Teams, programs, members, permissions

	private Object team(String method, String idText, Object body)
	{
		if (idText != null)
		{
			JSONObject team = find(teams, idText, "Team");
			if (method.equals("GET"))
				return viewTeam(team);
			allow(method, "DELETE");
			Long id = (Long)team.get("id");
			teams.remove(id);
			members.values().removeIf(member -> id.equals(member.get("teamId")));
			permissions.remove(id);
			return null;
		}
		if (method.equals("GET"))
			return array(teams.values(), null, this::viewTeam);
		allow(method, "POST");

		JSONObject input = object(body);
		JSONObject team = new JSONObject();
		text(team, input, "name", true);
		if (byName(teams.values(), team.get("name").toString()) != null)
			throw bad("Team with name '" + team.get("name") + "' already exists.");
		team.put("summary", input.get("summary"));
		team.put("mission", input.get("mission"));
		if (input.get("lead") != null && !input.get("lead").toString().isBlank())
			team.put("lead", user(input.get("lead"), "Lead").get("name"));
		if (input.get("program") != null)
			team.put("programId", seeded(programs, input.get("program"), "Program").get("id"));
		Long id = nextTeam++;
		team.put("id", id);
		teams.put(id, team);
		Map<String, Grants> grants = new LinkedHashMap<>();
		for (JSONObject permission : permissionNames)
			grants.put(permission.get("id").toString(), new Grants());
		permissions.put(id, grants);
		return viewTeam(team);
	}

	private JSONObject viewTeam(JSONObject team)
	{
		JSONObject program = byField(programs, "id", team.get("programId"), false);
		return json("id", team.get("id"), "name", team.get("name"), "summary", team.get("summary"), "lead", team.get("lead"),
				"mission", team.get("mission"), "program", program == null ? null : program.get("name"));
	}

	private JSONObject viewProgram(JSONObject program)
	{
		return json("id", program.get("id"), "name", program.get("name"), "teams",
				array(teams.values(), team -> program.get("id").equals(team.get("programId")), this::viewTeam));
	}

	private Object member(String method, String teamText, String memberText, Object body)
	{
		JSONObject team = find(teams, teamText, "Team");
		Long teamId = (Long)team.get("id");

		if (memberText != null)
		{
			allow(method, "DELETE");
			JSONObject member = at(members, num(memberText));
			if (member == null || !teamId.equals(member.get("teamId")))
				throw notFound("Member with id " + memberText + " is not a member of team '" + team.get("name") + "'.");
			members.remove(member.get("id"));
			return null;
		}
		if (method.equals("GET"))
			return array(members.values(), member -> teamId.equals(member.get("teamId")), this::viewMember);
		allow(method, "POST");

		JSONObject input = object(body);
		JSONObject who = sub(input, "member"), membership = sub(input, "membership");
		String name = who.get("name") == null ? "" : who.get("name").toString();
		String type = who.get("type") == null ? "USER" : who.get("type").toString().toUpperCase(Locale.ROOT);
		if (name.isBlank())
			throw bad("The member name is required.");
		if (membership.get("teamId") != null && !teamId.equals(num(membership.get("teamId"))))
			throw bad("The membership team id " + membership.get("teamId") + " does not match team " + teamId + ".");

		JSONObject roleRef = sub(membership, "role");
		JSONObject role = roleRef.get("id") == null ? byField(roles, "default", true, false) : seeded(roles, roleRef.get("id"), "Role");
		Long availability = membership.get("availability") == null ? Long.valueOf(100) : num(membership.get("availability"));
		if (availability == null || availability < 0 || availability > 100)
			throw bad("Availability must be a number from 0 to 100.");
		LocalDate from = pickerDate(membership.get("dateFrom")), to = pickerDate(membership.get("dateTo"));
		if (from != null && to != null && to.isBefore(from))
			throw bad("The end date is before the start date.");

		List<String> names = new ArrayList<>();
		String group = null;
		if (type.equals("USER"))
		{
			String userName = user(name, "User").get("name").toString();
			if (memberOf(teamId).contains(userName))
				throw bad("User '" + userName + "' is already a member of team '" + team.get("name") + "'.");
			names.add(userName);
		}
		else if (type.equals("GROUP"))
		{
			JSONObject found = group(name);
			group = found.get("name").toString();
			for (Object userName : (JSONArray)found.get("users"))
				if (!memberOf(teamId).contains(userName))
					names.add(userName.toString());
			if (names.isEmpty())
				throw bad("All users of group '" + group + "' are already members of team '" + team.get("name") + "'.");
		}
		else
			throw bad("Member type '" + type + "' is not valid. Valid types are USER, GROUP.");

		JSONArray added = new JSONArray();
		for (String userName : names)
		{
			JSONObject member = json("id", nextMember, "teamId", teamId, "user", userName, "type",
					group == null ? "USER" : "GROUP_USER", "group", group, "roleId", role.get("id"), "availability", availability,
					"from", from == null ? null : from.toString(), "to", to == null ? null : to.toString());
			members.put(nextMember++, member);
			added.add(viewMember(member));
		}
		return group == null ? added.get(0) : added;
	}

	private Set<String> memberOf(Long teamId)
	{
		Set<String> names = new HashSet<>();
		for (JSONObject member : members.values())
			if (teamId.equals(member.get("teamId")))
				names.add(member.get("user").toString());
		return names;
	}

	private JSONObject viewMember(JSONObject member)
	{
		JSONObject user = byName(users, member.get("user").toString());
		JSONObject role = byField(roles, "id", member.get("roleId"), false);
		LocalDate from = member.get("from") == null ? null : LocalDate.parse(member.get("from").toString());
		LocalDate to = member.get("to") == null ? null : LocalDate.parse(member.get("to").toString());
		LocalDate today = LocalDate.now();
		String status = from != null && today.isBefore(from) ? "future" : to != null && today.isAfter(to) ? "ended" : "active";
		JSONObject membership = json("id", member.get("id"), "role", role, "availability", member.get("availability"),
				"status", status, "dateFrom", pickerText(from), "dateTo", pickerText(to), "dateFromANSI", member.get("from"),
				"dateToANSI", member.get("to"));
		JSONObject view = json("id", member.get("id"), "member", json("name", user.get("name"), "key", user.get("key"),
				"displayname", user.get("displayName"), "type", member.get("type"), "activeInJira", true), "membership", membership);
		if (member.get("group") != null)
			view.put("groupForUser", array(Arrays.asList(member.get("group")), null, g -> g));
		return view;
	}

	private Object permission(String method, String teamText, String permissionText, Object body)
	{
		Long teamId = (Long)find(teams, teamText, "Team").get("id");
		Map<String, Grants> grants = permissions.get(teamId);
		if (permissionText == null)
		{
			allow(method, "GET");
			return array(permissionNames, null, p -> viewPermission(p, grants.get(p.get("id").toString())));
		}
		JSONObject named = exists(byField(permissionNames, "id", permissionText, false),
				"Permission with id " + permissionText + " was not found.");
		Grants grant = grants.get(permissionText);
		if (method.equals("GET"))
			return viewPermission(named, grant);
		allow(method, "PUT");

		JSONObject input = object(body);
		TreeSet<String> groupNames = new TreeSet<>(), userNames = new TreeSet<>();
		if (input.get("groups") instanceof JSONArray)
			for (Object name : (JSONArray)input.get("groups"))
				groupNames.add(group(name).get("name").toString());
		if (input.get("users") instanceof JSONArray)
			for (Object name : (JSONArray)input.get("users"))
				userNames.add(user(name, "User").get("name").toString());
		if (input.get("groups") instanceof JSONArray)
			grant.groups = groupNames;
		if (input.get("users") instanceof JSONArray)
			grant.users = userNames;
		return viewPermission(named, grant);
	}

	private JSONObject viewPermission(JSONObject named, Grants grant)
	{
		JSONObject view = new JSONObject(named);
		view.put("groups", array(grant.groups, null, g -> g));
		view.put("users", array(grant.users, null, name -> brief(byName(users, name))));
		return view;
	}

	// ---- Worklogs

	private void fillWorklog(JSONObject item, JSONObject body, boolean create)
	{
		JSONObject issueRef = sub(body, "issue");
		JSONObject issue = null;
		if (issueRef.get("key") != null)
		{
			issue = must(byField(issues, "key", issueRef.get("key"), true), "Issue", issueRef.get("key"));
			item.put("issueKey", issue.get("key"));
		}
		else if (create)
			throw bad("The issue key is required.");

		if (body.get("author") != null)
		{
			Object author = body.get("author") instanceof JSONObject ? ((JSONObject)body.get("author")).get("name") : body.get("author");
			item.put("authorKey", user(author, "Author").get("key"));
		}
		else if (create)
			item.put("authorKey", login.get("key"));

		if (body.containsKey("comment"))
			item.put("comment", body.get("comment") == null ? "" : body.get("comment").toString());
		if (body.get("timeSpentSeconds") != null || create)
		{
			Long spent = num(body.get("timeSpentSeconds"));
			if (spent == null || spent <= 0)
				throw bad("timeSpentSeconds is required and must be greater than 0.");
			item.put("timeSpentSeconds", spent);
		}
		if (body.get("billedSeconds") != null)
		{
			Long billed = num(body.get("billedSeconds"));
			if (billed == null || billed < 0)
				throw bad("billedSeconds must be 0 or more.");
			item.put("billedSeconds", billed);
		}
		item.putIfAbsent("billedSeconds", item.get("timeSpentSeconds"));
		if (body.get("dateStarted") != null || create)
			item.put("started", startedDate(body.get("dateStarted")));

		if (body.get("workAttributeValues") instanceof JSONArray)
		{
			JSONArray values = new JSONArray();
			for (Object entry : (JSONArray)body.get("workAttributeValues"))
			{
				JSONObject value = entry instanceof JSONObject ? (JSONObject)entry : new JSONObject();
				JSONObject attribute = seeded(attributes, sub(value, "workAttribute").get("id"), "Work attribute");
				JSONObject stored = json("attributeId", attribute.get("id"), "value", value.get("value"));
				if (isAccountAttribute(attribute))
				{
					stored.put("accountId", account(value.get("value")).get("id"));
				}
				values.add(stored);
			}
			item.put("values", values);
		}
		item.putIfAbsent("values", new JSONArray());

		if (issue != null && issueRef.get("remainingEstimateSeconds") != null)
			issue.put("remainingEstimateSeconds", num(issueRef.get("remainingEstimateSeconds")));
		item.put("updated", LocalDateTime.now().format(STAMP));
		item.putIfAbsent("created", item.get("updated"));
	}

	private JSONObject account(Object key)
	{
		return must(byField(accounts.items.values(), "key", key, false), "Account", key);
	}

	private static boolean isAccountAttribute(JSONObject attribute)
	{
		return "ACCOUNT".equals(((JSONObject)attribute.get("type")).get("value"));
	}

	private JSONArray worklogList(Map<String, String> query)
	{
		LocalDate from = isoDate(query.get("dateFrom"), "dateFrom"), to = isoDate(query.get("dateTo"), "dateTo");
		String projectKey = query.get("projectKey"), accountKey = query.get("accountKey"), teamId = query.get("teamId");
		JSONObject project = projectKey == null ? null : must(project(projectKey), "Project", projectKey);
		JSONObject author = query.get("username") == null ? null : user(query.get("username"), "User");
		if (accountKey != null)
			account(accountKey);
		JSONObject team = teamId == null ? null : must(at(teams, num(teamId)), "Team", teamId);
		Set<String> teamUsers = team == null ? null : memberOf((Long)team.get("id"));

		List<JSONObject> found = new ArrayList<>();
		for (JSONObject worklog : worklogs.items.values())
		{
			LocalDate day = LocalDate.parse(worklog.get("started").toString().substring(0, 10));
			JSONObject issue = byField(issues, "key", worklog.get("issueKey"), false);
			JSONObject user = byField(users, "key", worklog.get("authorKey"), false);
			if ((from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))
					&& (project == null || project.get("key").equals(issue.get("project")))
					&& (author == null || author.get("key").equals(user.get("key")))
					&& (teamUsers == null || teamUsers.contains(user.get("name")))
					&& (accountKey == null || accountKey.equals(accountOf(worklog))))
				found.add(worklog);
		}
		found.sort(Comparator.comparing((JSONObject w) -> w.get("started").toString()).thenComparing(w -> (Long)w.get("id")));
		return array(found, null, this::viewWorklog);
	}

	private String accountOf(JSONObject worklog)
	{
		for (Object entry : (JSONArray)worklog.get("values"))
		{
			JSONObject account = at(accounts.items, ((JSONObject)entry).get("accountId"));
			if (account != null)
				return account.get("key").toString();
		}
		return null;
	}

	private JSONObject viewWorklog(JSONObject worklog)
	{
		JSONObject issue = byField(issues, "key", worklog.get("issueKey"), false);
		JSONObject project = project(issue.get("project"));
		JSONObject user = byField(users, "key", worklog.get("authorKey"), false);
		JSONArray values = new JSONArray();
		for (Object entry : (JSONArray)worklog.get("values"))
		{
			JSONObject stored = (JSONObject)entry;
			JSONObject attribute = byField(attributes, "id", stored.get("attributeId"), false);
			JSONObject account = at(accounts.items, stored.get("accountId"));
			values.add(json("value", account != null ? account.get("key") : stored.get("value"), "workAttribute",
					json("id", attribute.get("id"), "key", attribute.get("key"), "name", attribute.get("name"), "type",
							attribute.get("type"))));
		}
		return json("id", worklog.get("id"), "issue", json("id", issue.get("id"), "key", issue.get("key"), "summary",
				issue.get("summary"), "projectId", project.get("id"), "projectKey", project.get("key"), "remainingEstimateSeconds",
				issue.get("remainingEstimateSeconds")), "timeSpentSeconds", worklog.get("timeSpentSeconds"), "billedSeconds",
				worklog.get("billedSeconds"), "dateStarted", worklog.get("started"), "dateCreated", worklog.get("created"),
				"dateUpdated", worklog.get("updated"), "author", brief(user), "comment", worklog.get("comment"),
				"workAttributeValues", values);
	}

	// ---- Dates

	/** Started date as the client sends it (yyyy-MM-dd'T'HH:mm:ss.SSSZ): its wall-clock time is kept, as Tempo does. */
	private static String startedDate(Object value)
	{
		if (value == null || value.toString().isBlank())
			throw bad("dateStarted is required.");
		try
		{
			TemporalAccessor parsed = STARTED.parse(value.toString().trim());
			LocalTime time = parsed.isSupported(ChronoField.HOUR_OF_DAY) ? LocalTime.from(parsed) : LocalTime.MIDNIGHT;
			return LocalDateTime.of(LocalDate.from(parsed), time).format(STAMP);
		}
		catch (DateTimeParseException e)
		{
			throw bad("dateStarted '" + value + "' is not a valid date; use yyyy-MM-dd'T'HH:mm:ss.SSSZ.");
		}
	}

	private static LocalDate isoDate(String value, String name)
	{
		try
		{
			return value == null || value.isBlank() ? null : LocalDate.parse(value.trim());
		}
		catch (DateTimeParseException e)
		{
			throw bad(name + " '" + value + "' is not a valid date; use yyyy-MM-dd.");
		}
	}

	private SimpleDateFormat pickerFormat()
	{
		String pattern = byField(list(seed, "applicationProperties"), "key", PICKER_KEY, false).get("value").toString();
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		format.setLenient(false);
		return format;
	}

	private LocalDate pickerDate(Object value)
	{
		if (value == null || value.toString().isBlank())
			return null;
		ParsePosition position = new ParsePosition(0);
		String text = value.toString().trim();
		Date date = pickerFormat().parse(text, position);
		if (date == null || position.getIndex() != text.length())
			throw bad("Date '" + value + "' is not valid; use the date picker format " + pickerFormat().toPattern() + ".");
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private String pickerText(LocalDate date)
	{
		return date == null ? null : pickerFormat().format(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
	}

	// ---- Utilities

	private static JSONObject readSeed() throws IOException
	{
		try (InputStream in = JiraTempoStandIn.class.getResourceAsStream("/standin-seed.json"))
		{
			if (in == null)
				throw new IOException("standin-seed.json is not on the class path");
			return (JSONObject)new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		catch (ParseException e)
		{
			throw new IOException("standin-seed.json is not valid JSON: " + e, e);
		}
	}

	private static List<JSONObject> list(JSONObject parent, String name)
	{
		return (List<JSONObject>)parent.get(name);
	}

	/** A JSON object of name/value pairs; null values are left out. */
	private static JSONObject json(Object... pairs)
	{
		JSONObject result = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2)
			if (pairs[i + 1] != null)
				result.put(pairs[i], pairs[i + 1]);
		return result;
	}

	private static <T> JSONArray array(Collection<T> items, Predicate<T> filter, Function<T, ?> view)
	{
		JSONArray result = new JSONArray();
		for (T item : items)
			if (filter == null || filter.test(item))
				result.add(view.apply(item));
		return result;
	}

	private static Object get(String method, Object result)
	{
		allow(method, "GET");
		return result instanceof List ? array((List<?>)result, null, o -> o) : result;
	}

	/** The named JSON object inside the parent, or an empty one. */
	private static JSONObject sub(JSONObject parent, String name)
	{
		return parent.get(name) instanceof JSONObject ? (JSONObject)parent.get(name) : new JSONObject();
	}

	private static Long num(Object value)
	{
		if (value instanceof Number)
			return ((Number)value).longValue();
		try
		{
			return value == null ? null : Long.valueOf(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static JSONObject object(Object body)
	{
		if (!(body instanceof JSONObject))
			throw bad("A JSON object is required as the request body.");
		return (JSONObject)body;
	}

	/** Copies a text field from the body (not blank when sent); required fields must be set afterwards. */
	private static void text(JSONObject item, JSONObject body, String field, boolean required)
	{
		Object value = body.get(field);
		if (value != null)
		{
			if (value.toString().isBlank())
				throw bad("The field '" + field + "' must not be empty.");
			item.put(field, value.toString());
		}
		else if (required && item.get(field) == null)
			throw bad("The field '" + field + "' is required.");
	}

	/** Finds the item whose field equals the value; numbers compare by value, text optionally ignoring case. */
	private static JSONObject byField(Collection<JSONObject> items, String field, Object value, boolean ignoreCase)
	{
		if (value == null)
			return null;
		for (JSONObject item : items)
		{
			Object have = item.get(field);
			if (have instanceof Number && num(value) != null ? num(value).equals(num(have))
					: have != null && (ignoreCase ? have.toString().equalsIgnoreCase(value.toString()) : have.equals(value)))
				return item;
		}
		return null;
	}

	private static JSONObject byName(Collection<JSONObject> items, String name)
	{
		return byField(items, "name", name, true);
	}

	/** A user by name (ignoring case) or key; the reference is text or {name} / {key}. */
	private JSONObject user(Object reference, String role)
	{
		Object text = reference;
		if (reference instanceof JSONObject)
		{
			JSONObject ref = (JSONObject)reference;
			text = ref.get("name") != null ? ref.get("name") : ref.get("key") != null ? ref.get("key") : ref.get("username");
		}
		JSONObject user = text == null ? null : byName(users, text.toString());
		return must(user != null ? user : byField(users, "key", text, false), role, text);
	}

	private JSONObject group(Object name)
	{
		return must(byName(groups, String.valueOf(name)), "Group", name);
	}

	/** A project by numeric id or key (ignoring case). */
	private JSONObject project(Object reference)
	{
		JSONObject project = byField(projects, "id", num(reference), false);
		return project != null ? project : byField(projects, "key", reference, true);
	}

	private static JSONObject find(Map<Long, JSONObject> items, String idText, String label)
	{
		return exists(at(items, num(idText)), label + " with id " + idText + " was not found.");
	}

	private static JSONObject exists(JSONObject item, String message)
	{
		if (item == null)
			throw notFound(message);
		return item;
	}

	/** The item found for the reference; a 400 when there is none. */
	private static JSONObject must(JSONObject item, String label, Object reference)
	{
		if (item == null)
			throw bad(label + " '" + reference + "' does not exist.");
		return item;
	}

	private static JSONObject seeded(List<JSONObject> items, Object id, String label)
	{
		return must(byField(items, "id", num(id) != null ? num(id) : id, false), label, id);
	}

	private static JSONObject at(Map<Long, JSONObject> items, Object id)
	{
		return id instanceof Long ? items.get(id) : null;
	}

	private static void allow(String method, String allowed)
	{
		if (!method.equals(allowed))
			throw notAllowed(method);
	}

	private static Failure notAllowed(String method)
	{
		return new Failure(405, "Method " + method + " is not allowed here.");
	}

	private static Failure bad(String message)
	{
		return new Failure(400, message);
	}

	private static Failure notFound(String message)
	{
		return new Failure(404, message);
	}

	private static JSONObject error(String message)
	{
		JSONArray messages = new JSONArray();
		messages.add(message);
		return json("errorMessages", messages, "errors", new JSONObject());
	}
}
