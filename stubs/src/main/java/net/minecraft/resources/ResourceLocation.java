// Stand-in for Minecraft's ResourceLocation (not the game's code): "namespace:path".
package net.minecraft.resources;

public class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            // Invalid ids throw IllegalArgumentException here, where Minecraft throws its
            // ResourceLocationException; the parse below catches only this type.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses "ns:path" (namespace minecraft when absent); null when invalid. */
    public static ResourceLocation m_135820_(String id) {
        int colon = id.indexOf(':');
        try {
            return colon < 0 ? new ResourceLocation("minecraft", id)
                    : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String m_135827_() { return namespace; }
    public String m_135815_() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
