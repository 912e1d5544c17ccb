// Stand-in for Mojang's DefaultVertexFormat (not the game's code).
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Position and colour. */
    public static final VertexFormat f_85815_ = new VertexFormat();

    private DefaultVertexFormat() {}
}
