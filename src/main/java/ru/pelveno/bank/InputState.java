/*
 * Four waiting states for a player's next bank input: transfer target, transfer amount, deposit
 * amount or withdrawal amount.
 */
package ru.pelveno.bank;

public enum InputState {
    WAITING_TRANSFER_PLAYER,
    WAITING_TRANSFER_AMOUNT,
    WAITING_DEPOSIT_AMOUNT,
    WAITING_WITHDRAW_AMOUNT
}
