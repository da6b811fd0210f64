// Stand-in for Bukkit's Player: the members SpamGuard calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
	void kickPlayer(String message);

	void setBanned(boolean banned);

	InetSocketAddress getAddress();
}
