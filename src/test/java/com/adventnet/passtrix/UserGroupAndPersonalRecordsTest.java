/*
 * Drives the user-group and personal-record endpoints over HTTP with the helpers inherited from
 * ServerTestSupport, then checks both the reply and the rows left in the database. A successful
 * group add answers plain text, with the new group id on the first line and its name on the
 * second. Refusals and the other endpoints answer JSON with STATUS and MESSAGE. Each test uses
 * names that no other test in this class uses, and the lookups by name and the count of one rely
 * on that.
 */
package com.adventnet.passtrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UserGroupAndPersonalRecordsTest extends ServerTestSupport {

	@Test
	void addsAUserGroupAndRefusesItsNameAgain() throws Exception {
		Answer added = post("/AddUserGroup.ve", "group", "Operators", "desc", "Night shift");
		// Element 0 is the generated USERGROUPID, which is parsed as a Long for the lookup;
		// element 1 echoes the group name.
		String[] lines = added.body.split("\n");
		assertEquals("Operators", lines[1]);
		assertEquals("Night shift", query("SELECT DESCRIPTION FROM Ptrx_UserGroup WHERE USERGROUPID = ?", Long.valueOf(lines[0])).get(0).get("DESCRIPTION"));

		// A second add with the same name but another description must be refused rather than
		// update the row; the count below confirms that only one Operators row exists.
		JSONObject again = new JSONObject(post("/AddUserGroup.ve", "group", "Operators", "desc", "x").body);
		assertEquals("FAILURE", again.get("STATUS"));
		assertEquals("Group Operators already exists", again.get("MESSAGE"));
		assertEquals(1, query("SELECT * FROM Ptrx_UserGroup WHERE GROUPNAME = 'Operators'").size());
	}

	@Test
	void renamesAUserGroupAndAnswersWhenNoneIsSent() throws Exception {
		String id = post("/AddUserGroup.ve", "group", "Auditors", "desc", "d").body.split("\n")[0];
		// operation=edit together with GROUPID turns the same endpoint into a rename of the
		// existing row, using the id taken from the plain-text add reply.
		JSONObject edited = new JSONObject(post("/AddUserGroup.ve", "operation", "edit", "GROUPID", id, "group", "Reviewers", "desc", "e").body);
		assertEquals("Group Reviewers has been modified successfully", edited.get("MESSAGE"));
		assertEquals("Reviewers", query("SELECT GROUPNAME FROM Ptrx_UserGroup WHERE USERGROUPID = ?", Long.valueOf(id)).get(0).get("GROUPNAME"));

		// With no group parameter at all, the endpoint refuses instead of creating a nameless
		// group.
		JSONObject none = new JSONObject(post("/AddUserGroup.ve", "desc", "nothing").body);
		assertEquals("FAILURE", none.get("STATUS"));
		assertEquals("No group added", none.get("MESSAGE"));
	}

	@Test
	void storesABankAccountWithItsCustomFields() throws Exception {
		// COLUMN_CHAR1 is not a column of the bank record; it is stored in
		// Ptrx_PersonalCustomField, keyed by the table name and the new BANKID.
		JSONObject answer = new JSONObject(post("/AddBankAccount.ve", "bank", "First Bank", "address", "1 Main St", "accountNo", "12-34",
				"branch", "North", "contact", "Ann", "phone", "555", "tags", "home", "COLUMN_CHAR1", "IBAN X").body);
		assertEquals("Account for First Bank has been added successfully", answer.get("MESSAGE"));
		Map<String, Object> row = query("SELECT * FROM Ptrx_PersonalBank WHERE BANK = 'First Bank'").get(0);
		assertEquals("12-34", row.get("ACCOUNTNO"));
		assertEquals("home", row.get("TAGS"));
		// The record is expected to be owned by user id 1.
		assertEquals(1L, row.get("USERID"));
		List<Map<String, Object>> fields = query("SELECT * FROM Ptrx_PersonalCustomField WHERE TABLENAME = 'Ptrx_PersonalBank' AND RECORDID = ?", row.get("BANKID"));
		assertEquals("IBAN X", fields.get(0).get("FIELDVALUE"));
	}

	@Test
	void storesAContact() throws Exception {
		JSONObject answer = new JSONObject(post("/AddContactAccount.ve", "name", "Bob Stone", "email", "bob@example.org", "organisation", "ACME",
				"phone", "1", "mobile", "2", "address", "a", "dateofbirth", "1980-01-02", "tags", "work").body);
		assertEquals("SUCCESS", answer.get("STATUS"));
		Map<String, Object> row = query("SELECT * FROM Ptrx_PersonalContact WHERE NAME = 'Bob Stone'").get(0);
		assertEquals("bob@example.org", row.get("EMAIL"));
		assertEquals("1980-01-02", row.get("DATEOFBIRTH"));
	}

	@Test
	void storesACard() throws Exception {
		JSONObject answer = new JSONObject(post("/AddCreditAccount.ve", "name", "Travel Card", "cardNo", "4111", "pinCode", "0000",
				"type", "VISA", "phoneNumber", "9", "tags", "t").body);
		assertEquals("Account has been added successfully", answer.get("MESSAGE"));
		Map<String, Object> row = query("SELECT * FROM Ptrx_PersonalCard WHERE CARDNAME = 'Travel Card'").get(0);
		assertEquals("4111", row.get("CARDNO"));
		assertEquals("VISA", row.get("CARDTYPE"));
	}

	@Test
	void refusesAWrongPassword() throws Exception {
		// A wrong password gets 401, and the empty lookup shows the action never wrote a bank row
		// named x.
		assertEquals(401, postAs("admin", "wrong", "/AddBankAccount.ve", "bank", "x").status);
		assertTrue(query("SELECT * FROM Ptrx_PersonalBank WHERE BANK = 'x'").isEmpty());
	}
}
