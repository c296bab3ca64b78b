// Stand-in for brigadier (a library served by no registry here): holds the command tree, parses
// a line through the nodes its source may use, and runs the command it reaches.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
	private final CommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public int execute(String input, S source) throws CommandSyntaxException {
		StringReader reader = new StringReader(input);
		Map<String, Object> arguments = new LinkedHashMap<>();
		CommandNode<S> node = walk(root, reader, source, arguments);
		if (node.getCommand() == null)
			throw CommandSyntaxException.at(reader, "Unknown command");
		return node.getCommand().run(new CommandContext<>(source, input, arguments));
	}

	/** Returns the node the whole line leads to, or throws the error of the furthest attempt. */
	private CommandNode<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
		if (!reader.canRead())
			return node;
		CommandSyntaxException furthest = null;
		int start = reader.getCursor();
		for (CommandNode<S> child : node.getChildren()) {
			if (!child.canUse(source))
				continue;
			Map<String, Object> args = new LinkedHashMap<>(arguments);
			try {
				child.parse(reader, args);
				if (reader.canRead()) {
					if (reader.peek() != ' ')
						throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
					reader.skip();
				}
				CommandNode<S> reached = walk(child, reader, source, args);
				arguments.putAll(args);
				return reached;
			} catch (CommandSyntaxException e) {
				boolean literalMismatch = child instanceof LiteralCommandNode && e.getCursor() == start;
				if (!literalMismatch && (furthest == null || e.getCursor() > furthest.getCursor()))
					furthest = e;
				reader.setCursor(start);
			}
		}
		if (furthest != null)
			throw furthest;
		throw CommandSyntaxException.at(reader, node == root ? "Unknown command" : "Incorrect argument for command");
	}
}
