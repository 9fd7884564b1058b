/*
 * Builds random passwords with SecureRandom. The policy overloads read an AaaPasswordRule row, by
 * name or by id, and pass its length limits and required character kinds to the core generator.
 * The core reserves one character for each required kind, fills up from the combined alphabet,
 * shuffles, and then puts one more character in front.
 */
package com.adventnet.passtrix.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PasswordGenerator {

	private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
	private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String DIGITS = "23456789";
	private static final String SPECIAL = "!@#$%^&*()-_=+[]{}:;,.?";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A password that the named password policy accepts; the default policy when no such policy exists. */
	public static String generatePassword(String policyName) throws DataAccessException {
		Row rule = PersistenceHandler.getObjects("AaaPasswordRule", new Criteria(new Column("AaaPasswordRule", "NAME"), policyName, QueryConstants.EQUAL)).getFirstRow("AaaPasswordRule");
		// A name that matches no rule falls back to the rule id that getDefaultPasswordRuleId
		// answers.
		return rule != null ? generatePassword(rule) : generatePassword(PersistenceHandler.getDefaultPasswordRuleId());
	}

	/** A password that the password policy of the given id accepts. */
	public static String generatePassword(Long ruleId) throws DataAccessException {
		return generatePassword(PersistenceHandler.getObjects("AaaPasswordRule", new Criteria(new Column("AaaPasswordRule", "PASSWDRULE_ID"), ruleId, QueryConstants.EQUAL)).getFirstRow("AaaPasswordRule"));
	}

	private static String generatePassword(Row rule) {
		boolean special = Boolean.TRUE.equals(rule.get("REQ_SPECIAL"));
		// Policies ask for at least one special character when specials are required, and always
		// ask for a leading letter.
		return generatePassword(((Number) rule.get("MIN_LENGTH")).intValue(), ((Number) rule.get("MAX_LENGTH")).intValue(), Boolean.TRUE.equals(rule.get("REQ_MIXEDCASE")), special,
				special ? 1 : 0, true, Boolean.TRUE.equals(rule.get("REQ_NUMBERS")));
	}

	/**
	 * A random password of minLength to maxLength characters: lower-case letters, with upper-case letters, at least
	 * minSpecialChars special characters and digits when asked, starting with a letter when asked.
	 */
	public static String generatePassword(int minLength, int maxLength, boolean reqMixedCase, boolean reqSpecial, int minSpecialChars,
			boolean startWithLetter, boolean reqNumbers) {
		// Filler characters may come from any enabled kind; lower-case letters are always enabled.
		String all = LOWER + (reqMixedCase ? UPPER : "") + (reqNumbers ? DIGITS : "") + (reqSpecial ? SPECIAL : "");
		List<Character> chars = new ArrayList<Character>();
		if (reqMixedCase) {
			chars.add(pick(UPPER));
		}
		if (reqNumbers) {
			chars.add(pick(DIGITS));
		}
		// Math.max(1, ...) ensures reqSpecial with minSpecialChars 0 still adds one special
		// character.
		for (int i = 0; reqSpecial && i < Math.max(1, minSpecialChars); i++) {
			chars.add(pick(SPECIAL));
		}
		// The length counts the leading character, so chars is filled to length minus 1. For
		// example, with min 8, max 12, mixed case, numbers and one special, chars starts with 3
		// and the random length falls in 8 to 12. If it is 10, chars grows to 9. If maxLength is
		// below minLength, the bound is 1 and the length is minLength. The chars.size()+1 floor
		// can exceed maxLength: min 2 with 3 required characters gives length 4.
		int length = Math.max(chars.size() + 1, minLength + RANDOM.nextInt(Math.max(maxLength, minLength) - minLength + 1));
		while (chars.size() < length - 1) {
			chars.add(pick(all));
		}
		// Shuffling scatters the reserved characters, which were added first, across the positions
		// after the leading character.
		Collections.shuffle(chars, RANDOM);
		// The leading character is drawn apart from the shuffle. With startWithLetter it comes
		// from the lower-case letters, plus the upper-case ones when mixed case is on.
		StringBuilder password = new StringBuilder().append(startWithLetter ? pick(LOWER + (reqMixedCase ? UPPER : "")) : pick(all));
		for (Character c : chars) {
			password.append(c.charValue());
		}
		return password.toString();
	}

	private static char pick(String from) {
		return from.charAt(RANDOM.nextInt(from.length()));
	}

}
