/*
 * release is empty.
 */
package mm3d;

/**
 * Stand-in for the game engine's resource release. The stand-in engine holds no shared
 * resources, so there is nothing to free.
 */
public class ResourceReleaser {
    public static void release() {
    }
}
