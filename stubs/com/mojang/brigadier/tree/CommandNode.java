// Stand-in for Brigadier's CommandNode: a node of the command tree; same-named children merge when added.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement == null ? s -> true : requirement;
    }

    public abstract String getName();
    public abstract String getUsageText();
    public abstract void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException;
    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }
    public Predicate<S> getRequirement() { return requirement; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String name) { return children.get(name); }

    /**
     * Adds a child. When a child of the same name exists the two are merged: the new node's command
     * (if any) replaces the old one and its children are added to the existing node, recursively.
     * The existing node keeps its own requirement.
     */
    public void addChild(CommandNode<S> node) {
        if (node instanceof RootCommandNode) throw new UnsupportedOperationException("Cannot add a root node as a child");
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) existing.command = node.getCommand();
        for (CommandNode<S> grandchild : node.getChildren()) existing.addChild(grandchild);
    }

    /**
     * The children worth trying at the reader's position: a literal child whose name equals the next
     * word wins alone; otherwise every argument child is tried.
     */
    public List<CommandNode<S>> getRelevantNodes(StringReader input) {
        int start = input.getCursor();
        int end = start;
        String text = input.getString();
        while (end < text.length() && text.charAt(end) != ' ') end++;
        String word = text.substring(start, end);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : children.values()) {
            if (child instanceof LiteralCommandNode && child.getName().equals(word)) return List.of(child);
            if (child instanceof ArgumentCommandNode) arguments.add(child);
        }
        return arguments;
    }

    @Override public String toString() { return getClass().getSimpleName() + "<" + getName() + ">"; }
}
