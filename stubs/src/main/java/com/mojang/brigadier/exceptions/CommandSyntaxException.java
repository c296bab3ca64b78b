// Stand-in for brigadier (a library served by no registry here): a command line that can't be
// parsed or run, with the place in it.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
	private final String rawMessage;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(String rawMessage, String input, int cursor) {
		super(rawMessage, null, false, false);
		this.rawMessage = rawMessage;
		this.input = input;
		this.cursor = cursor;
	}

	public static CommandSyntaxException at(StringReader reader, String message) {
		return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
	}

	public String getRawMessage() {
		return rawMessage;
	}

	public String getInput() {
		return input;
	}

	public int getCursor() {
		return cursor;
	}

	/** The text before the error and a marker, as the game shows it under the message. */
	public String getContext() {
		if (input == null || cursor < 0)
			return null;
		int at = Math.min(input.length(), cursor);
		return (at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at) + "<--[HERE]";
	}

	@Override
	public String getMessage() {
		String context = getContext();
		return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
	}
}
