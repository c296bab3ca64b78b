// Stand-in for brigadier (a library served by no registry here): a word or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
	/**
	 * Only two kinds exist here; brigadier also has a quotable phrase kind, made by string().
	 */
	private enum Kind {
		SINGLE_WORD, GREEDY_PHRASE
	}

	private final Kind kind;

	private StringArgumentType(Kind kind) {
		this.kind = kind;
	}

	public static StringArgumentType word() {
		return new StringArgumentType(Kind.SINGLE_WORD);
	}

	public static StringArgumentType greedyString() {
		return new StringArgumentType(Kind.GREEDY_PHRASE);
	}

	public static String getString(CommandContext<?> context, String name) {
		return context.getArgument(name, String.class);
	}

	@Override
	public String parse(StringReader reader) throws CommandSyntaxException {
		if (kind == Kind.SINGLE_WORD)
			return reader.readUnquotedString();
		String text = reader.getRemaining();
		reader.setCursor(reader.getString().length());
		return text;
	}
}
