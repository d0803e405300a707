/*
 * Each constant pairs a KeyAction, which tells what a press does, with the text that a digit press
 * adds. The ten digit constants come first, so their ordinals 0 to 9 equal their digits.
 */
package com.ralmerex.chotel.util;

/**
 * The keys of the pay-password keypad, each with what it does and, for a digit, its value.
 */
public enum KeypadKey {
    zero(KeyAction.add, "0"), one(KeyAction.add, "1"), two(KeyAction.add, "2"), three(KeyAction.add, "3"),
    four(KeyAction.add, "4"), five(KeyAction.add, "5"), sex(KeyAction.add, "6"), seven(KeyAction.add, "7"),
    eight(KeyAction.add, "8"), nine(KeyAction.add, "9"),
    /**
     * The non-digit keys carry an empty value, so only the add keys give any text.
     */
    cancel(KeyAction.cancel, ""), sure(KeyAction.sure, ""), del(KeyAction.delete, ""), forget(KeyAction.forget, "");

    public enum KeyAction {
        add, delete, cancel, sure, longClick, forget
    }

    private final KeyAction action;
    private final String value;

    KeypadKey(KeyAction action, String value) {
        this.action = action;
        this.value = value;
    }

    public KeyAction getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }
}
