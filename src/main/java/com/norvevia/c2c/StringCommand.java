/*
 * Command wrapping a text with an optional tag and a command type, and getCommandStructure always
 * returns 1 for this kind of command.
 */
package com.norvevia.c2c;

public final class StringCommand implements C2CCommand {
    private static final long serialVersionUID = -8393914078962751968L;

    public static final int CMD_MESSAGE = 0;
    public static final int CMD_ACK = 1;

    private String tag;
    private String command;
    /**
     * Package-private with no initializer, so it stays 0 (CMD_MESSAGE) until setComandType is
     * called.
     */
    int commandType;

    /**
     * Leaves the tag null.
     */
    public StringCommand(String command) {
        this(null, command);
    }

    public StringCommand(String tag, String command) {
        this.tag = tag;
        this.command = command;
    }

    public void setComandType(int commandType) {
        this.commandType = commandType;
    }

    public int getCommandType() {
        return commandType;
    }

    public String getCommand() {
        return command;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public int getCommandStructure() {
        return 1;
    }

}
