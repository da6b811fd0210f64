// Stand-in for Bukkit's ChatColor: the colours SpamGuard uses, each a section sign and its code.
package org.bukkit;

/**
 * Only some of Bukkit's colours.
 */
public enum ChatColor {
	AQUA('b'), DARK_AQUA('3'), DARK_PURPLE('5'), GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), RESET('r'), WHITE('f');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
