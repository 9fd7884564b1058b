/*
 * Exercises the delete and duplicate actions for commands, command sets, password listeners and
 * reset plugins over HTTP through ServerTestSupport. Each test seeds rows with SQL, posts to an
 * action, and checks the JSON reply, the rows left and the Ptrx_ResourceAudit entry. Names carry
 * an h8 prefix, and the audit queries match on it.
 */
package com.adventnet.passtrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CommandsListenersAndResetPluginsTest extends ServerTestSupport {

	/**
	 * Seeds a command whose COMMAND text is its name plus " -a", and answers the id from execute,
	 * which is later used as CMD_ID.
	 */
	private static Long command(String name) throws Exception {
		return execute("INSERT INTO Ptrx_Commands (CMD_NAME, COMMAND) VALUES (?, ?)", name, name + " -a");
	}

	/**
	 * Adds the commands to the set in argument order, numbering ORDERNO from 1.
	 */
	private static Long set(String name, Long... commands) throws Exception {
		Long setId = execute("INSERT INTO Ptrx_CommandSet (SET_NAME, DESCRIPTION) VALUES (?, 'd')", name);
		for (int i = 0; i < commands.length; i++) {
			execute("INSERT INTO Ptrx_Command_Sequence (SET_ID, CMD_ID, ORDERNO) VALUES (?, ?, ?)", setId, commands[i], i + 1);
		}
		return setId;
	}

	/**
	 * Fields are name and value pairs, and a name may repeat. The reply body is parsed as JSON.
	 */
	private static JSONObject json(String path, String... fields) throws Exception {
		return new JSONObject(post(path, fields).body);
	}

	@Test
	void deletesCommandsAndAuditsThemByName() throws Exception {
		Long ls = command("h8ls"), pwd = command("h8pwd");
		// Repeating cmd_id deletes both commands in one request.
		JSONObject answer = json("/DeleteCmdAction.do", "cmd_id", ls.toString(), "cmd_id", pwd.toString());
		assertEquals("SUCCESS", answer.get("STATUS"));
		assertEquals("Command deleted successfully", answer.get("MESSAGE"));
		assertTrue(query("SELECT * FROM Ptrx_Commands WHERE CMD_ID IN (?, ?)", ls, pwd).isEmpty());
		// One audit row covers the whole batch. Its RESOURCENAME is each name followed by a space,
		// and REASON appends " Command(s) deleted successfully" to it, hence the double space.
		Map<String, Object> audit = query("SELECT * FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'h8ls h8pwd '").get(0);
		assertEquals("Command Deleted", audit.get("OPERATIONTYPE"));
		assertEquals("admin", audit.get("OPERATEDBY"));
		assertEquals("h8ls h8pwd  Command(s) deleted successfully", audit.get("REASON"));

		// A request with no ids fails with an empty message.
		JSONObject none = json("/DeleteCmdAction.do");
		assertEquals("FAILURE", none.get("STATUS"));
		assertEquals("", none.get("MESSAGE"));
	}

	@Test
	void keepsEveryCommandWhenOneBelongsToASequence() throws Exception {
		Long used = command("h8used"), free = command("h8free");
		set("h8UsedSet", used);
		// One command that belongs to a sequence fails the whole request, so neither command is
		// deleted and both rows remain.
		assertEquals("FAILURE", json("/DeleteCmdAction.do", "cmd_id", used.toString(), "cmd_id", free.toString()).get("STATUS"));
		assertEquals(2, query("SELECT * FROM Ptrx_Commands WHERE CMD_ID IN (?, ?)", used, free).size());
	}

	@Test
	void deletesCommandSetsWithTheirSequences() throws Exception {
		Long setId = set("h8DelSet", command("h8whoami"));
		JSONObject answer = json("/DeleteCmdSetAction.do", "setId", setId.toString());
		assertEquals("SUCCESS", answer.get("STATUS"));
		assertEquals("Command Set(s) deleted successfully", answer.get("MESSAGE"));
		// Deleting the set removes its sequence rows, and its audit name also ends in a space.
		assertTrue(query("SELECT * FROM Ptrx_Command_Sequence WHERE SET_ID = ?", setId).isEmpty());
		assertEquals("Command Set Deleted", query("SELECT OPERATIONTYPE FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'h8DelSet '").get(0).get("OPERATIONTYPE"));
	}

	@Test
	void duplicatesACommandSetWithItsCommands() throws Exception {
		Long a = command("h8uptime"), b = command("h8df");
		Long setId = set("h8DupSet", a, b);
		JSONObject answer = json("/DuplicateCmdSetAction.do", "setId", setId.toString());
		assertEquals("SUCCESS", answer.get("STATUS"));
		assertEquals("Command set replicated successfully", answer.get("MESSAGE"));
		// The copy is named "Copy of " plus the original name and holds the same commands in the
		// same order.
		List<Map<String, Object>> steps = query("SELECT q.CMD_ID FROM Ptrx_Command_Sequence q JOIN Ptrx_CommandSet s ON s.SET_ID = q.SET_ID WHERE s.SET_NAME = 'Copy of h8DupSet' ORDER BY q.ORDERNO");
		assertEquals(a, steps.get(0).get("CMD_ID"));
		assertEquals(b, steps.get(1).get("CMD_ID"));

		// A second copy would reuse the same name, so it is refused with that message.
		JSONObject again = json("/DuplicateCmdSetAction.do", "setId", setId.toString());
		assertEquals("A command set named Copy of h8DupSet already exists", again.get("MESSAGE"));
		// A non-numeric set id fails.
		assertEquals("FAILURE", json("/DuplicateCmdSetAction.do", "setId", "x1").get("STATUS"));
	}

	@Test
	void deletesPasswordListeners() throws Exception {
		Long id = execute("INSERT INTO Ptrx_PasswordListener (LISTENERNAME) VALUES ('h8Listener')");
		assertEquals("Password listeners deleted successfully", json("/DeleteListenerAction.do", "LISTENERID", id.toString()).get("MESSAGE"));
		assertTrue(query("SELECT * FROM Ptrx_PasswordListener WHERE LISTENERID = ?", id).isEmpty());
		// Unlike the command audits, the listener's audit name has no trailing space.
		assertEquals("Password Listener Deleted", query("SELECT OPERATIONTYPE FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'h8Listener'").get(0).get("OPERATIONTYPE"));
	}

	@Test
	void deletesResetPluginsWithTheirMappings() throws Exception {
		Long os = execute("INSERT INTO Ptrx_OSType (OSNAME) VALUES ('h8Type')");
		Long id = execute("INSERT INTO Ptrx_ResetPlugin (PLUGINNAME, CLASSNAME) VALUES ('h8Plugin', 'x.Reset')");
		execute("INSERT INTO Ptrx_ResourcePluginMapping (OSID, PLUGINID) VALUES (?, ?)", os, id);
		assertEquals("Reset handlers deleted successfully", json("/DeleteResetHandlerAction.do", "PLUGINID", id.toString()).get("MESSAGE"));
		// Deleting a plugin also removes its OS-type mappings.
		assertTrue(query("SELECT * FROM Ptrx_ResourcePluginMapping WHERE OSID = ?", os).isEmpty());
		assertTrue(query("SELECT * FROM Ptrx_ResetPlugin WHERE PLUGINID = ?", id).isEmpty());
		assertEquals("Reset Plugin Deleted", query("SELECT OPERATIONTYPE FROM Ptrx_ResourceAudit WHERE RESOURCENAME = 'h8Plugin'").get(0).get("OPERATIONTYPE"));
	}
}
