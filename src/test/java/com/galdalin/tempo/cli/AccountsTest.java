/*
 * Checks the customer, category, account and account-link helpers and the work-attribute list
 * against the server that StandInTestBase starts once per class, comparing the exact text each
 * helper returns. Most tests call helpers directly on a parsed client, which reaches code that
 * handleRequest runs only after its licence check. One test goes through TempoClientTest.doWork to
 * show that check refusing. After each add, the client's replace map holds the new id under
 * customerId, categoryId, accountId or accountLinkId, and later assertions read it back. All tests
 * share one server, so each uses its own key prefix to keep its rows apart.
 */
package com.galdalin.tempo.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.junit.Test;
import org.swift.common.cli.Base;

/**
 * Customers, categories, accounts, account links and work attributes, behind the licence check, against the stand-in.
 */
public class AccountsTest
	extends StandInTestBase
{
	/**
	 * The class and message of what the call throws.
	 */
	private static String error(Callable<String> call)
	{
		// Only Exception subclasses become text, so an Error thrown inside the call still
		// propagates.
		try
		{
			// The "no error: " prefix makes a call that unexpectedly succeeds fail the caller's
			// assertEquals, with its result shown.
			return "no error: " + call.call();
		}
		catch(Exception e)
		{
			// The simple class name lets callers tell a RemoteRestException from a ClientException
			// for the same kind of clash, as aKeyThatAlreadyExistsFailsOrIsReplacedOrIgnored does
			// for add and update.
			return e.getClass().getSimpleName() + ": " + e.getMessage();
		}
	}

	@Test
	public void getServerInfo() throws Exception
	{
		// The expected base URL is built from the port this class's server listens on, so the
		// prefix matches only that server.
		String result = client().handleRequest("getServerInfo");
		assertTrue(result, result.startsWith("Jira server information\nbaseUrl: " + getServerUrl() + "\nversion: 9.12.0\n"));
	}

	@Test
	public void licenceRefusesValidateLicenseAndTempoActionsThroughDoWork() throws Exception
	{
		// Both the licence check itself and an ordinary customer action are expected to fail the
		// same way.
		for(String action : new String[]{"validateLicense", "getCustomerList"})
		{
			// A fresh TempoClient receives the whole argument list, so parsing, login and the
			// licence check all run as they would from the command line; client() only parses.
			String result = TempoClientTest.doWork(new TempoClient(new Base()), "--server", getServerUrl(), "--user", "admin", "--password", "admin", "--action", action);
			assertTrue(result, result.startsWith("CLIENT_EXCEPTION\n"));
			assertTrue(result, result.contains("No valid license for add-on org.swift.jira.cli on " + getServerUrl()));
		}
	}

	@Test
	public void getWorkAttributeList() throws Exception
	{
		// Integer.MAX_VALUE as the limit and a null pattern leave the list unfiltered, so the
		// count line reports every attribute the server has: two.
		String result = client().getCoreHelper().getWorkAttributeList(Integer.MAX_VALUE, null);
		assertTrue(result, result.startsWith("2 work attributes in list\n\"Id\",\"Key\",\"Name\",\"Type\","));
		assertTrue(result, result.contains("\n\"1\",\"_Account_\",\"Account\",\"ACCOUNT\",\"Account\",\"true\","));
		assertTrue(result, result.contains("\n\"2\",\"_Notes_\",\"Notes\",\"INPUT_FIELD\","));
	}

	@Test
	public void customerJobs() throws Exception
	{
		TempoClient c = client();
		// The two booleans are the replace and continue flags, both off, so a key clash would
		// throw. The id in the message is matched as any number because the server assigns it.
		assertTrue(c.getCustomerHelper().addCustomer("CU1", "Cust one", false, false).matches("Customer 'CU1' added with id \\d+ and name 'Cust one'\\."));
		// Read straight after the add, before another add can overwrite customerId.
		String id = c.getReplaceMap().get("customerId");
		// A null id makes updateCustomer find the customer by key, so CU1 stays its key and only
		// the name changes.
		assertEquals("Customer with id " + id + " updated with key 'CU1' and name 'Cust renamed'.", c.getCustomerHelper().updateCustomer(null, "CU1", "Cust renamed"));
		// With an id given, the key argument becomes the new key, and an empty name keeps the
		// current one, which is why the message still says 'Cust renamed'.
		assertEquals("Customer with id " + id + " updated with key 'CU1NEW' and name 'Cust renamed'.", c.getCustomerHelper().updateCustomer(Long.valueOf(id), "CU1NEW", ""));
		String list = c.getCustomerHelper().getCustomerList(Integer.MAX_VALUE, null);
		assertTrue(list, list.contains("\n\"Id\",\"Key\",\"Name\"\n") && list.contains("\n\"" + id + "\",\"CU1NEW\",\"Cust renamed\""));
		// CU1 must be gone, which shows the key was changed in place rather than a second customer
		// being added.
		assertFalse(list, list.contains("\"CU1\""));

		// A null id means lookup by key, so the new key CU1NEW has to be used here.
		assertEquals("Customer 'CU1NEW' removed.", c.getCustomerHelper().removeCustomer(null, "CU1NEW", false));
		assertFalse(c.getCustomerHelper().getCustomerList(Integer.MAX_VALUE, null).contains("CU1NEW"));
	}

	@Test
	public void categoryJobs() throws Exception
	{
		// The type comes from the parsed --type option, read back below with getString("type").
		TempoClient c = client("--type", "Billable");
		assertTrue(c.getCategoryHelper().addCategory("CA1", "Cat one", c.getString("type"), false, false).matches("Category 'CA1' added with id \\d+ and name 'Cat one'\\."));
		String id = c.getReplaceMap().get("categoryId");
		assertEquals("Category with id " + id + " updated with key 'CA1' and name 'Cat renamed'.", c.getCategoryHelper().updateCategory(null, "CA1", "Cat renamed"));
		String list = c.getCategoryHelper().getCategoryList(Integer.MAX_VALUE, null);
		// Each row shows the category type twice, as its id and as its name (Billable is listed as
		// 1).
		assertTrue(list, list.contains("\n\"Id\",\"Key\",\"Name\",\"Type\",\"Type Name\"\n") && list.contains("\n\"" + id + "\",\"CA1\",\"Cat renamed\",\"1\",\"Billable\""));

		// removeCategory takes only a key and the continue flag, never an id.
		assertEquals("Category 'CA1' removed.", c.getCategoryHelper().removeCategory("CA1", false));
		assertFalse(c.getCategoryHelper().getCategoryList(Integer.MAX_VALUE, null).contains("CA1"));
	}

	@Test
	public void accountJobs() throws Exception
	{
		// The --status value is upper-cased before it reaches addAccount, so the account is stored
		// as CLOSED.
		TempoClient c = client("--status", "closed");
		// The customer and category must exist first, because addAccount resolves them by key and
		// fails on an unknown one (see notFoundFailsOrIsIgnoredWithContinue).
		c.getCustomerHelper().addCustomer("AC_CU", "Acc customer", false, false);
		c.getCategoryHelper().addCategory("AC_CA", "Acc category", "Internal", false, false);
		// After key and name come lead, customer key, contact, category key and status, then the
		// replace and continue flags.
		assertTrue(c.getAccountHelper().addAccount("AC1", "Acc one", "developer", "AC_CU", "tester", "AC_CA", c.getString("status").toUpperCase(), false, false)
				.matches("Account 'AC1' added with id \\d+ and name 'Acc one'\\."));
		String id = c.getReplaceMap().get("accountId");
		String list = c.getAccountHelper().getAccountList(Integer.MAX_VALUE, null);
		// The row expands every reference. Lead and contact each show as user key, user name and
		// display name, and customer and category as id, key and name, with the ids read back from
		// the replace map. The category type shows as id and name. The row ends with the status, a
		// false flag and an empty links column.
		assertTrue(list, list.contains("\n\"" + id + "\",\"AC1\",\"Acc one\",\"JIRAUSER10100\",\"developer\",\"Dana Developer\",\"" + c.getReplaceMap().get("customerId")
				+ "\",\"AC_CU\",\"Acc customer\",\"JIRAUSER10101\",\"tester\",\"Zoë Tester\",\"" + c.getReplaceMap().get("categoryId")
				+ "\",\"AC_CA\",\"Acc category\",\"3\",\"Internal\",\"CLOSED\",\"false\",\"\""));

		// A null id finds the account by key. The null customer and category keep AC_CU and AC_CA,
		// while lead, contact and status change, and lower-case "open" is stored as OPEN.
		assertEquals("Account with id " + id + " updated with key 'AC1' and name 'Acc renamed'.",
				c.getAccountHelper().updateAccount(null, "AC1", "Acc renamed", "tester", null, "manager", null, "open"));
		// Lookup by id with an empty key; the lead id now belongs to tester.
		String account = c.getAccountHelper().getAccount(Long.valueOf(id), "");
		assertTrue(account, account.startsWith("Data for account AC1\nId: " + id + "\nKey: AC1\nName: Acc renamed\nLead id: JIRAUSER10101\nLead name: tester\n"));
		assertTrue(account, account.contains("\nCustomer key: AC_CU\n") && account.contains("\nCategory key: AC_CA\n") && account.contains("\nStatus: OPEN\n"));
		assertTrue(account, account.contains("\nContact name: manager\n"));
	}

	@Test
	public void accountLinkJobsAndRemoveAccountWithItsLinks() throws Exception
	{
		TempoClient c = client();
		// Empty customer, contact, category and status leave those unset, and the account list
		// later shows the status as OPEN.
		c.getAccountHelper().addAccount("AL1", "Linked", "developer", "", "", "", "", false, false);
		// A project key as the target; the message ends with that project's name.
		assertTrue(c.getAccountLinkHelper().addAccountLink("AL1", "DEMO", false, false, false).matches("Account link added with id \\d+ Demo Project\\."));
		// A numeric target is taken as a project id, and the list shows this link as SUP. Its id
		// must be read before the OPS link overwrites accountLinkId.
		c.getAccountLinkHelper().addAccountLink("AL1", "10001", false, false, false);
		String supLink = c.getReplaceMap().get("accountLinkId");
		c.getAccountLinkHelper().addAccountLink("AL1", "OPS", false, false, false);
		String list = c.getAccountLinkHelper().getAccountLinkList(null, "AL1", Integer.MAX_VALUE, null);
		assertTrue(list, list.startsWith("3 accounts in list\n\"Id\",\"Key\",\"Name\",\"Type\",\"LinkType\",\"Default\"\n"));
		assertTrue(list, list.contains(",\"DEMO\",\"Demo Project\",\"PROJECT\",\"MANUAL\",\"false\"") && list.contains("\n\"" + supLink + "\",\"SUP\",\"Support\","));
		// The pattern is matched against the link name, Support, not the key SUP, so only that one
		// row remains and the count drops to 1.
		assertEquals("1 accounts in list\n\"Id\",\"Key\",\"Name\",\"Type\",\"LinkType\",\"Default\"\n\"" + supLink + "\",\"SUP\",\"Support\",\"PROJECT\",\"MANUAL\",\"false\"",
				c.getAccountLinkHelper().getAccountLinkList(null, "AL1", Integer.MAX_VALUE, Pattern.compile("Sup.*")));
		// A limit of 2 cuts the three links to two, and the count line reports the cut number.
		assertTrue(c.getAccountLinkHelper().getAccountLinkList(null, "AL1", 2, null).startsWith("2 accounts in list\n"));
		String accounts = c.getAccountHelper().getAccountList(Integer.MAX_VALUE, null);
		// The account list's last column joins the linked keys in the order they were added:
		// DEMO,SUP,OPS.
		assertTrue(accounts, accounts.contains(",\"AL1\",\"Linked\",") && accounts.contains("\"OPEN\",\"false\",\"DEMO,SUP,OPS\""));

		// With a null id the link is found by its target key; with an id, as on the next line, the
		// key is left empty.
		assertTrue(c.getAccountLinkHelper().removeAccountLink("AL1", null, "DEMO", false).matches("Account link '\\d+' removed\\. MANUAL link type linking to DEMO\\."));
		assertEquals("Account link '" + supLink + "' removed. MANUAL link type linking to SUP.", c.getAccountLinkHelper().removeAccountLink("AL1", Long.valueOf(supLink), "", false));
		list = c.getAccountLinkHelper().getAccountLinkList(null, "AL1", Integer.MAX_VALUE, null);
		assertTrue(list, list.startsWith("1 accounts in list\n") && list.contains(",\"OPS\",") && !list.contains("DEMO") && !list.contains("SUP"));

		// The removeLinks option makes removeAccount also delete the account's remaining links and
		// print each one plus a count; client c, without it, is only used afterwards to confirm
		// the account is gone.
		TempoClient remover = client("--options", "removeLinks");
		String removed = TempoClientTest.capture(() -> remover.getAccountHelper().removeAccount("AL1", false));
		assertTrue(removed, removed.matches("Account 'AL1' removed\\.\nAccount link '\\d+' removed\\. MANUAL link type linking to OPS\\.\n1 project links removed\\.\n"));
		assertFalse(c.getAccountHelper().getAccountList(Integer.MAX_VALUE, null).contains("AL1"));
	}

	@Test
	public void aKeyThatAlreadyExistsFailsOrIsReplacedOrIgnored() throws Exception
	{
		TempoClient c = client();
		c.getCustomerHelper().addCustomer("EX_CU", "Ex customer", false, false);
		String customerId = c.getReplaceMap().get("customerId");
		c.getCustomerHelper().addCustomer("EX_CU2", "Ex customer 2", false, false);
		// Without replace or continue, a duplicate key on add comes back as a RemoteRestException.
		assertEquals("RemoteRestException: Customer with key 'EX_CU' already exists.", error(() -> c.getCustomerHelper().addCustomer("EX_CU", "Again", false, false)));
		// The replace flag turns the add into an update of the existing id, keeping the key.
		assertEquals("Customer with id " + customerId + " updated with key 'EX_CU' and name 'Replaced'.", c.getCustomerHelper().addCustomer("EX_CU", "Replaced", true, false));
		// The continue flag returns a message ending in "Ignore." and changes nothing: the list
		// below still shows Replaced, not Ignored.
		assertEquals("Customer with key 'EX_CU' already exists.. Ignore.", c.getCustomerHelper().addCustomer("EX_CU", "Ignored", false, true));
		// Updating to a key that another customer holds (EX_CU2) fails as a ClientException, and
		// the list below still shows EX_CU with the earlier name.
		assertEquals("ClientException: Customer with key 'EX_CU2' already exists.", error(() -> c.getCustomerHelper().updateCustomer(Long.valueOf(customerId), "EX_CU2", "")));
		assertTrue(c.getCustomerHelper().getCustomerList(Integer.MAX_VALUE, null).contains("\n\"" + customerId + "\",\"EX_CU\",\"Replaced\""));
		// Giving the customer's own key on update is not treated as a clash.
		assertEquals("Customer with id " + customerId + " updated with key 'EX_CU' and name 'Own key'.", c.getCustomerHelper().updateCustomer(Long.valueOf(customerId), "EX_CU", "Own key"));

		// An empty category type is accepted on add.
		c.getCategoryHelper().addCategory("EX_CA", "Ex category", "", false, false);
		String categoryId = c.getReplaceMap().get("categoryId");
		assertEquals("RemoteRestException: Category with key 'EX_CA' already exists.", error(() -> c.getCategoryHelper().addCategory("EX_CA", "Again", "", false, false)));
		assertEquals("Category with id " + categoryId + " updated with key 'EX_CA' and name 'Replaced'.", c.getCategoryHelper().addCategory("EX_CA", "Replaced", "", true, false));
		assertEquals("Category with key 'EX_CA' already exists.. Ignore.", c.getCategoryHelper().addCategory("EX_CA", "Ignored", "", false, true));
		assertTrue(c.getCategoryHelper().getCategoryList(Integer.MAX_VALUE, null).contains("\n\"" + categoryId + "\",\"EX_CA\",\"Replaced\","));
		assertEquals("Category with id " + categoryId + " updated with key 'EX_CA' and name 'Own key'.", c.getCategoryHelper().updateCategory(Long.valueOf(categoryId), "EX_CA", "Own key"));

		c.getAccountHelper().addAccount("EX_AC", "Ex account", "developer", "", "", "", "", false, false);
		String accountId = c.getReplaceMap().get("accountId");
		assertEquals("RemoteRestException: Account with key 'EX_AC' already exists.", error(() -> c.getAccountHelper().addAccount("EX_AC", "Again", "developer", "", "", "", "", false, false)));
		// Replacing also changes the lead to tester, which getAccount by key then shows through
		// the lead id.
		assertEquals("Account with id " + accountId + " updated with key 'EX_AC' and name 'Replaced'.", c.getAccountHelper().addAccount("EX_AC", "Replaced", "tester", "", "", "", "", true, false));
		assertEquals("Account with key 'EX_AC' already exists.. Ignore.", c.getAccountHelper().addAccount("EX_AC", "Ignored", "developer", "", "", "", "", false, true));
		assertTrue(c.getAccountHelper().getAccount(null, "EX_AC").contains("\nName: Replaced\nLead id: JIRAUSER10101\n"));
		// The cast fixes which overload receives the null lead; all the nulls keep the other
		// fields as they are.
		assertEquals("Account with id " + accountId + " updated with key 'EX_AC' and name 'Own key'.", c.getAccountHelper().updateAccount(Long.valueOf(accountId), "EX_AC", "Own key", (String)null, null, null, null, null));

		c.getAccountLinkHelper().addAccountLink("EX_AC", "DEMO", false, false, false);
		String linkId = c.getReplaceMap().get("accountLinkId");
		// Linking the same project twice fails, and the message gives the id of the link that
		// already exists.
		assertEquals("ClientException: Account link already exists with id " + linkId + ". MANUAL link type linking to DEMO.", error(() -> c.getAccountLinkHelper().addAccountLink("EX_AC", "DEMO", false, false, false)));
		// The fifth argument is the continue flag, which turns that clash into an "Ignore."
		// message.
		assertEquals("Account link already exists with id " + linkId + ". MANUAL link type linking to DEMO. Ignore.", c.getAccountLinkHelper().addAccountLink("EX_AC", "DEMO", false, false, true));
	}

	@Test
	public void notFoundFailsOrIsIgnoredWithContinue() throws Exception
	{
		TempoClient c = client();
		assertEquals("ClientException: Customer 'NF_CU' was not found.", error(() -> c.getCustomerHelper().removeCustomer(null, "NF_CU", false)));
		// A numeric id with an empty key, combined with continue, gives a message naming the id
		// instead of an exception.
		assertEquals("Customer '99999' was not found. Ignore.", c.getCustomerHelper().removeCustomer(99999L, "", true));
		assertEquals("ClientException: Customer 'NF_CU' was not found.", error(() -> c.getCustomerHelper().updateCustomer(null, "NF_CU", "x")));
		assertEquals("ClientException: Category 'NF_CA' not found.", error(() -> c.getCategoryHelper().removeCategory("NF_CA", false)));
		assertEquals("Category 'NF_CA' not found. Ignore.", c.getCategoryHelper().removeCategory("NF_CA", true));
		assertEquals("ClientException: Account 'NF_AC' not found.", error(() -> c.getAccountHelper().removeAccount("NF_AC", false)));
		assertEquals("Account 'NF_AC' not found. Ignore.", c.getAccountHelper().removeAccount("NF_AC", true));
		assertEquals("ClientException: Account 'NF_AC' not found.", error(() -> c.getAccountHelper().getAccount(null, "NF_AC")));
		// addAccountLink resolves the account before the link target, so the account's absence is
		// what gets reported.
		assertEquals("ClientException: Account 'NF_AC' not found.", error(() -> c.getAccountLinkHelper().addAccountLink("NF_AC", "DEMO", false, false, false)));
		// An unknown customer key fails addAccount with the customer's not-found message.
		assertEquals("ClientException: Customer 'NF_CU' was not found.", error(() -> c.getAccountHelper().addAccount("NF_AC", "x", "developer", "NF_CU", "", "", "", false, false)));

		c.getAccountHelper().addAccount("NF_AL", "Not linked", "developer", "", "", "", "", false, false);
		// The not-found message names whichever lookup was used: the link key here, the link id
		// two lines below.
		assertEquals("ClientException: Account link for account 'NF_AL' with link key 'DEMO' not found.", error(() -> c.getAccountLinkHelper().removeAccountLink("NF_AL", null, "DEMO", false)));
		assertEquals("Account link for account 'NF_AL' with link key 'DEMO' not found. Ignore.", c.getAccountLinkHelper().removeAccountLink("NF_AL", null, "DEMO", true));
		assertEquals("ClientException: Account link for account 'NF_AL' with link id 99999 not found.", error(() -> c.getAccountLinkHelper().removeAccountLink("NF_AL", 99999L, "", false)));
		assertEquals("Account link for account 'NF_AL' with link id 99999 not found. Ignore.", c.getAccountLinkHelper().removeAccountLink("NF_AL", 99999L, "", true));
	}

	@Test
	public void anUnknownCategoryTypeIsRefused() throws Exception
	{
		TempoClient c = client("--type", "Billing");
		// The error lists the four accepted type names, and the category must not be created, as
		// checked on the next line.
		assertEquals("ClientException: Category type 'Billing' not found. Valid types are Billable, Capitalized, Internal, Operational.",
				error(() -> c.getCategoryHelper().addCategory("UT_CA", "", c.getString("type"), false, false)));
		assertFalse(c.getCategoryHelper().getCategoryList(Integer.MAX_VALUE, null).contains("UT_CA"));
	}

	@Test
	public void regexAndLimitFilterAList() throws Exception
	{
		// The regex "Rl .*" matches the names Rl beta and Rl alpha but not No match; the limit is
		// parsed as an integer option.
		TempoClient c = client("--regex", "Rl .*", "--limit", "1");
		c.getCustomerHelper().addCustomer("RL_B", "Rl beta", false, false);
		String firstId = c.getReplaceMap().get("customerId");
		c.getCustomerHelper().addCustomer("RL_A", "Rl alpha", false, false);
		c.getCustomerHelper().addCustomer("RL_C", "No match", false, false);
		// A limit of 1 keeps RL_B, the first one added.
		assertEquals("1 customers in list\n\"Id\",\"Key\",\"Name\"\n\"" + firstId + "\",\"RL_B\",\"Rl beta\"",
				c.getCustomerHelper().getCustomerList(c.getInteger("limit"), c.getRegexPattern()));
		String all = c.getCustomerHelper().getCustomerList(Integer.MAX_VALUE, c.getRegexPattern());
		// The full list puts RL_A before RL_B, so rows are ordered alphabetically after the limit
		// has been applied.
		assertTrue(all, all.startsWith("2 customers in list\n") && all.indexOf("RL_A") < all.indexOf("RL_B") && !all.contains("RL_C"));
	}
}
