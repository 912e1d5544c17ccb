// Stand-in for Minecraft's Util (not the game's code): the platform's file opener, which here
// only prints what it was asked to open.
package net.minecraft;

import java.io.File;

public final class Util {
    public static class OS {
        public void m_137644_(File file) {
            System.out.println("open: " + file);
        }
    }

    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS m_137581_() { return PLATFORM; }
}
