// Stand-in for Bukkit's Command: SpamGuard receives one and calls nothing on it.
package org.bukkit.command;

public abstract class Command {
}
