// Stand-in for Forge's InputEvent (not Forge's code): a key or mouse button, pressed (1),
// released (0) or repeated (2).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    /**
     * Forge's Key and MouseButton also carry modifier bits; these don't.
     */
    public static class Key extends InputEvent {
        private final int key, scanCode, action;

        public Key(int key, int scanCode, int action) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
        }

        public int getKey() { return key; }
        public int getScanCode() { return scanCode; }
        public int getAction() { return action; }
    }

    public static class MouseButton extends InputEvent {
        private final int button, action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() { return button; }
        public int getAction() { return action; }

        /** Before the game handles the click; canceling it stops the game's handling. */
        public static class Pre extends MouseButton {
            public Pre(int button, int action) { super(button, action); }
        }
    }
}
