/*
 * Turns the server's line-based reply text into PropertyTable values, driven by two static
 * MessageSpec tables. responseFormats is keyed by request code; callbackFormats is keyed by the
 * code that starts each callback line. parseResponse reads the status line first. A non-200 status
 * gives an error table, codes 3, 130 and 311 give a list of callbacks, and other codes go to
 * parseBody. parseBody picks the matching spec and passes its field list to parseRecord, which
 * reads fields in order from a shared Tokenizer and recurses for nested lists.
 */
package unnamed;

import java.util.Vector;

public final class ProtocolMessages
{
	/**
	 * Nested list layouts, placed by object reference in field lists; parseRecord stores the
	 * parsed rows as a Vector under the spec's name.
	 */
	private static final MessageSpec assetListType;
	private static final MessageSpec buddyListType;
	private static final MessageSpec gameInfoListType;
	private static final MessageSpec gameRoomListType;
	private static final MessageSpec lobbyListType;
	private static final MessageSpec messageListType;
	private static final MessageSpec rankingListType;
	private static final MessageSpec rivalListType;
	private static final MessageSpec statsListType;
	private static final MessageSpec userListType;
	/**
	 * Named "userList" like userListType, so codes 127, 128 and 129 all store rows under
	 * "userList"; only the lobbyID and gameRoomID columns differ.
	 */
	private static final MessageSpec roomUserListType;

	/**
	 * Searched in order by parseBody, first matching code wins. Field prefixes: ! boolean, #
	 * Base64 text, % long, ? encrypted then Base64 bytes, * Integer, + Base64 bytes; an unprefixed
	 * name stays a String.
	 */
	private static MessageSpec[] responseFormats;
	private static final MessageSpec[] callbackFormats;

	static
	{
		assetListType = new MessageSpec("assetList", new String[]
			{
				"assetID",
				"*assetLength",
				"!isFree",
				"*locale",
				"#description",
				"#metaData"
			}
		);

		buddyListType = new MessageSpec("buddyList", new String[]
			{
				"id",
				"name",
				"status"
			}
		);

		gameInfoListType = new MessageSpec("gameInfoList", new String[]
			{
				"*id",
				"gpid",
				"publisher",
				"name"
			}
		);

		gameRoomListType = new MessageSpec("gameRoomList", new String[]
			{
				"id",
				"name",
				"*numClients",
				"*numPlayers",
				"*maxUsers",
				"*status"
			}
		);

		lobbyListType = new MessageSpec("lobbyList", new String[]
			{
				"id",
				"name",
				"*numUsers",
				"*numRooms"
			}
		);

		messageListType = new MessageSpec("messageList", new String[]
			{
				"*id",
				"#message"
			}
		);

		rankingListType = new MessageSpec("rankingList", new String[]
			{
				"userName",
				"*rank",
				"*value",
				"posted"
			}
		);

		rivalListType = new MessageSpec("rivalList", new String[]
			{
				"userID",
				"userName",
				"#userProperty"
			}
		);

		statsListType = new MessageSpec("statsList", new String[]
			{
				"stat",
				"*rank",
				"*value",
				"posted"
			}
		);

		userListType = new MessageSpec("userList", new String[]
			{
				"userID",
				"userName",
				"#userProperty"
			}
		);

		roomUserListType = new MessageSpec("userList", new String[]
			{
				"userID",
				"userName",
				"lobbyID",
				"gameRoomID",
				"#userProperty"
			}
		);

		// Code 1 reads four session fields, then the buddyList and messageList lists in that
		// order. The "@callbacks" entries for 3, 130 and 311 are never used by parseBody, because
		// parseResponse sends those codes to its callback branch. 0xfa to 0xfd are 250 to 253, and
		// 0x104 and 0x109 are 260 and 265; 0xfb and 0xfc share one field list.
		responseFormats = new MessageSpec[]
			{
				new MessageSpec
				(
					1,
					new Object[]
					{
						"webSessionID",
						"impsSessionID",
						"snapSessionID",
						"snapUserID",
						buddyListType,
						messageListType
					}
				),

				new MessageSpec(3, new String[] {"@callbacks"}),

				new MessageSpec
				(
					5,
					new Object[]
					{
						"lobbyID",
						"gameRoomID",
						rivalListType
					}
				),

				new MessageSpec
				(
					6,
					new Object[]
					{
						"lobbyID",
						"gameRoomID",
						"*createdRoom",
						rivalListType
					}
				),

				new MessageSpec
				(
					10,
					new String[]
					{
						"lobbyID",
						"gameRoomID"
					}
				),

				new MessageSpec(98, new String[] {"%time"}),

				new MessageSpec(99, new String[] {"data"}),

				new MessageSpec(103, new String[] {"snapSessionID", "snapUserID"}),

				new MessageSpec(106, new String[] {"lobbyID"}),

				new MessageSpec(112, new Object[] {"#attributeValue"}),

				new MessageSpec(113, new Object[] {gameRoomListType}),

				new MessageSpec(114, new Object[] {lobbyListType}),

				new MessageSpec(116, new Object[] {"gameRoomID"}),

				new MessageSpec(119, new String[] {"#attributeValue"}),

				new MessageSpec(124, new String[] {"*ageInfo"}),

				new MessageSpec(125, new Object[] {gameRoomListType}),

				new MessageSpec(126, new Object[] {lobbyListType}),

				new MessageSpec(127, new Object[] {userListType}),

				new MessageSpec(128, new Object[] {userListType}),

				new MessageSpec(129, new Object[] {roomUserListType}),

				new MessageSpec(130, new String[] {"@callbacks"}),

				new MessageSpec(131, new String[] {"#data"}),

				new MessageSpec(201, new String[] {"websessionID"}),

				new MessageSpec(204, new String[] {"?password"}),

				new MessageSpec(205, new String[] {"#question"}),

				new MessageSpec
				(
					0xfa,
					new Object[]
					{
						assetListType
					}
				),

				new MessageSpec
				(
					0xfb,
					new String[]
					{
						"gameClassID",
						"assetClass",
						"assetID",
						"#description",
						"#metaData",
						"*assetLength",
						"checksum",
						"+assetData",
						"*locale",
						"!isFree",
						"transactionID"
					}
				),

				new MessageSpec
				(
					0xfc,
					new String[]
					{
						"gameClassID",
						"assetClass",
						"assetID",
						"#description",
						"#metaData",
						"*assetLength",
						"checksum",
						"+assetData",
						"*locale",
						"!isFree",
						"transactionID"
					}
				),

				new MessageSpec(0xfd, new String[] {"assetID"}),

				new MessageSpec(0x104, new Object[] {gameInfoListType}),

				new MessageSpec(0x109, new Object[] {messageListType}),

				new MessageSpec
				(
					301,
					new String[] {"impsSessionID"}
				),

				new MessageSpec
				(
					302,
					new Object[] {buddyListType}
				),

				new MessageSpec
				(
					311,
					new String[]
					{
						"@callbacks"
					}
				),

				new MessageSpec
				(
					312,
					new Object[]
					{
						rankingListType,
					}
				),

				new MessageSpec
				(
					313,
					new Object[]
					{
						rankingListType,
					}
				),

				new MessageSpec
				(
					314,
					new Object[]
					{
						statsListType
					}
				)
			};

		// Used for each callback line. Codes 103, 106, 301, 302, 311 and 312 also appear in
		// responseFormats with other layouts, which is why parseBody takes the table to search.
		// 0x70 to 0x75 are codes 112 to 117.
		callbackFormats = new MessageSpec[]
			{
				new MessageSpec
				(
					101,
					new String[]
					{
						"from",
						"lobbyID",
						"lobbyName"
					}
				),

				new MessageSpec
				(
					102,
					new String[]
					{
						"from",
						"lobbyID"
					}
				),

				new MessageSpec
				(
					103,
					new String[]
					{
						"from",
						"userID",
						"userName",
						"#property"
					}
				),

				new MessageSpec
				(
					104,
					new String[]
					{
						"from",
						"userID",
						"userName",
						"#property"
					}
				),

				new MessageSpec
				(
					105,
					new String[]
					{
						"from",
						"gameRoomID",
						"gameRoomName",
						"*numClients",
						"*numPlayers",
						"*maxUsers",
						"*status"
					}
				),

				new MessageSpec
				(
					106,
					new String[]
					{
						"from",
						"gameRoomID"
					}
				),

				new MessageSpec
				(
					107,
					new String[]
					{
						"from",
						"userID"
					}
				),

				new MessageSpec
				(
					108,
					new String[]
					{
						"from",
						"userID"
					}
				),

				new MessageSpec
				(
					109,
					new String[]
					{
						"from",
						"gameRoomID",
						"attributeName",
						"#attributeValue"
					}
				),

				new MessageSpec
				(
					110,
					new String[]
					{
						"from",
						"lobbyID",
						"attributeName",
						"#attributeValue"
					}
				),

				new MessageSpec
				(
					111,
					new String[]
					{
						"from",
						"userID",
						"#property"
					}
				),

				new MessageSpec
				(
					0x70,
					new String[]
					{
						"from",
						"#message"
					}
				),

				new MessageSpec
				(
					0x71,
					new String[]
					{
						"from",
						"#message"
					}
				),

				new MessageSpec
				(
					0x72,
					new String[]
					{
						"from",
						"#message"
					}
				),

				new MessageSpec
				(
					0x73,
					new String[]
					{
						"from",
						"#message"
					}
				),

				new MessageSpec
				(
					0x74,
					new String[]
					{
						"from",
						"+gameData"
					}
				),

				new MessageSpec
				(
					0x75,
					new String[]
					{
						"from",
						"+gameData"
					}
				),

				new MessageSpec(301, new String[] {"*status"}),

				new MessageSpec
				(
					302,
					new String[]
					{
						"*resultType",
						"resultString"
					}
				),

				new MessageSpec
				(
					303,
					new String[]
					{
						"*errorCode",
						"#errorMessage"
					}
				),

				new MessageSpec
				(
					304,
					new String[]
					{
						"eventType",
						"*gameClassID",
						"response"
					}
				),

				new MessageSpec
				(
					305,
					new String[]
					{
						"userID",
						"userName",
						"subscription"
					}
				),

				new MessageSpec
				(
					306,
					new String[]
					{
						"fromID",
						"fromName",
						"location",
						"#message"
					}
				),

				new MessageSpec
				(
					307,
					new String[]
					{
						"fromID",
						"fromName",
						"availability",
						"*gameClassID",
						"snapUserID",
						"lobbyID",
						"gameRoomID",
						"*matchMode",
						"!inPublicChat",
						"!inPrivateChat",
						"!inGame",
						"#presence"
					}
				),

				new MessageSpec
				(
					308,
					new String[]
					{
						"fromUserID",
						"fromUserName",
						"#message"
					}
				),

				new MessageSpec
				(
					309,
					new String[]
					{
						"fromUserID",
						"fromUserName",
						"*accepted",
						"#message"
					}
				),

				new MessageSpec
				(
					310,
					new String[]
					{
						"fromUserID",
						"fromUserName"
					}
				),

				new MessageSpec
				(
					311,
					new String[]
					{
						"fromUserID",
						"fromUserName"
					}
				),

				new MessageSpec
				(
					312,
					new String[]
					{
						"fromUserID",
						"fromUserName",
						"messageID"
					}
				)
			};
	}

	/**
	 * Each field consumes one token. A missing token (end of input, or an empty field between two
	 * delimiters) leaves the field out of the table, and so does any conversion that throws.
	 * keyIndex goes unchanged to QueryParams.decrypt and to nested records.
	 */
	private static PropertyTable parseRecord(int keyIndex, Tokenizer tokenizer, Object[] fieldList)
	{
		PropertyTable table = new PropertyTable();

		MessageSpec spec = null;
		Vector vectorData = null;

		for (int index = 0; index < fieldList.length; index++)
		{
			if (fieldList[index] instanceof MessageSpec)
			{
				// Each following line is one row, parsed recursively with a fresh "|,\n" tokenizer
				// against the list spec's fields, until the input ends or a blank line begins.
				spec = (MessageSpec)fieldList[index];
				vectorData = new Vector(1);
				// The shared tokenizer keeps newline as its only delimiter afterwards, so any
				// field listed after a nested list is read as a whole line.
				tokenizer.delimiters = "\n";

				// Example: remainder "a|1\nb|2\n\nrest" gives rows "a|1" and "b|2"; each nextToken
				// consumes one newline, so the remainder then starts with "\n" and the loop stops.
				while (tokenizer.hasMoreTokens() && (!tokenizer.remainder().startsWith("\n")))
				{
					vectorData.addElement
					(
						parseRecord
						(
							keyIndex,
							new Tokenizer(tokenizer.nextToken(), "|,\n"),
							spec.fields
						)
					);
				}

				// Steps over the blank line: nextToken returns null for the empty token but still
				// advances one position.
				tokenizer.nextToken();

				table.put(spec.name, vectorData);

				continue;
			}

			String dataType = (String)fieldList[index];
			char typeCode = dataType.charAt(0);

			String value = tokenizer.nextToken();

			switch (typeCode)
			{
				case '!':
				case '#':
				case '%':
				case '?':
				case '*':
				case '+':
					// Table keys are the bare name, so "*assetLength" is stored as "assetLength";
					// other first characters, including '@', stay in the key.
					dataType = dataType.substring(1);

					break;
			}

			if (value != null)
			{
				try
				{
					switch (typeCode)
					{
						case '!':
							// True only for "true" in any letter case or for "1"; anything else is
							// false.
							table.put
							(
								dataType,
								new Boolean(value.toLowerCase().equals("true") || value.equals("1"))
							);

							break;

						case '#':
							table.put(dataType, Base64.decodeString(value));

							break;

						case '%':
							table.put(dataType, new Long(Long.parseLong(value)));

							break;

						case '?':
							// Decrypts with the key chosen by keyIndex first, then Base64-decodes
							// the result to bytes.
							table.put
							(
								dataType,
								Base64.decode(QueryParams.decrypt(value, keyIndex))
							);

							break;

						case '*':
							// Non-numeric text makes Integer.valueOf throw, which the empty catch
							// turns into an absent field.
							table.put(dataType, Integer.valueOf(value));

							break;

						case '+':
							table.put(dataType, Base64.decode(value.getBytes()));

							break;

						default:
							table.put(dataType, value);

							break;
					}
				}

				catch (Exception e)
				{
				}
			}
		}

		return table;
	}

	/**
	 * A code found in neither table gives an empty table, not an error.
	 */
	private static PropertyTable parseBody(int code, int keyIndex, String body, MessageSpec[] formats)
	{
		PropertyTable table = new PropertyTable();

		Object[] structure = null;

		Tokenizer tokenizer = new Tokenizer(body, "|,\n");

		for (int index = 0; index < formats.length; index++)
		{
			MessageSpec format = formats[index];

			if (format.code == code)
			{
				structure = format.fields;

				break;
			}
		}

		if (structure != null)
		{
			table = parseRecord(keyIndex, tokenizer, structure);
		}

		return table;
	}

	/**
	 * Expects a first line of numeric status, a space and a message; a non-numeric status makes
	 * Integer.parseInt throw out of this method. Only status 200 reaches the body parsers.
	 */
	public static final PropertyTable parseResponse(int code, int keyIndex, String responseText)
	{
		PropertyTable table = new PropertyTable();

		Tokenizer rlnTokenizer = new Tokenizer(responseText, "\n");

		Tokenizer response = new Tokenizer(rlnTokenizer.nextToken(), " ");

		int errorCode = Integer.parseInt(response.nextToken());
		String errorMessage = response.remainder();

		if (errorCode != 200)
		{
			table.put("errorCode", new Integer(errorCode));
			table.put("errorMessage", errorMessage);
			// Holds all text after the status line, unparsed.
			table.put("additional", rlnTokenizer.remainder());
		}

		else if ((code == 0x03) || (code == 0x137) || (code == 0x82))
		{
			// 0x03, 0x137 and 0x82 are 3, 311 and 130. Each further line is one callback whose
			// first field is its code; the rest is parsed against callbackFormats.
			Vector entries = new Vector(1);

			while (rlnTokenizer.hasMoreTokens())
			{
				String cb = rlnTokenizer.nextToken();
				int callbackKeyIndex = keyIndex;
				PropertyTable callbackEntry = new PropertyTable();

				Tokenizer callbackTokenizer = new Tokenizer(cb, "|,\n");

				int callbackCode = Integer.parseInt(callbackTokenizer.nextToken());

				callbackEntry = parseBody
				(
					callbackCode,
					callbackKeyIndex,
					callbackTokenizer.remainder(),
					callbackFormats
				);

				// Include the callback code
				callbackEntry.put("id", new Integer(callbackCode));

				entries.addElement(callbackEntry);
			}

			table.put("callbacks", entries);
		}

		else
		{
			// The body is everything after the status line; the status itself is not put in the
			// returned table.
			table = parseBody(code, keyIndex, rlnTokenizer.remainder(), responseFormats);
		}

		return table;
	}
}
