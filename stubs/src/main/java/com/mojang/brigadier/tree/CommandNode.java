// Stand-in for brigadier (a library served by no registry here): a node of the command tree.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public abstract class CommandNode<S> {
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private final Command<S> command;
	private final Predicate<S> requirement;

	protected CommandNode(Command<S> command, Predicate<S> requirement) {
		this.command = command;
		this.requirement = requirement;
	}

	public abstract String getName();

	/** Reads this node's part of the line into the arguments, or throws. */
	public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

	public Command<S> getCommand() {
		return command;
	}

	public boolean canUse(S source) {
		return requirement.test(source);
	}

	/** Literal children first, as brigadier tries them before arguments. */
	public Collection<CommandNode<S>> getChildren() {
		Collection<CommandNode<S>> ordered = new ArrayList<>();
		children.values().stream().filter(c -> c instanceof LiteralCommandNode).forEach(ordered::add);
		children.values().stream().filter(c -> !(c instanceof LiteralCommandNode)).forEach(ordered::add);
		return ordered;
	}

	public void addChild(CommandNode<S> node) {
		CommandNode<S> existing = children.get(node.getName());
		if (existing == null) {
			children.put(node.getName(), node);
			return;
		}
		// Registering the same path twice merges the children; the newer command wins.
		CommandNode<S> merged = node.command != null ? node : existing;
		CommandNode<S> other = merged == node ? existing : node;
		other.children.values().forEach(merged::addChild);
		children.put(node.getName(), merged);
	}
}
