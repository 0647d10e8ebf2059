// Stand-in for the Vault economy API (stubs/), a small in-memory economy; not the real class.
package net.milkbowl.vault.economy;

public record EconomyResponse(double amount, double balance, boolean transactionSuccess) {
}
