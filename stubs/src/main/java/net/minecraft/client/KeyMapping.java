// Stand-in for the host (Minecraft), written from the mod's calls: a bindable key with a held state and a count of presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
    }

    public boolean isDown() { return down; }

    /** Press or release the key; a press also counts one click. */
    public void setDown(boolean value) {
        if (value && !down) clickCount++;
        down = value;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Name of the bound key as shown to the player. */
    public Component getTranslatedKeyMessage() {
        String s;
        if (type == InputConstants.Type.MOUSE) s = "Button " + (keyCode + 1);
        else if (keyCode == InputConstants.KEY_SPACE) s = "Space";
        else if (keyCode > 32 && keyCode < 127) s = String.valueOf((char) keyCode);
        else s = "Key " + keyCode;
        return Component.literal(s);
    }
}
