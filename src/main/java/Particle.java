/**
 * Holds the mutable state of one particle, with its fields accessed directly.
 */
public final class Particle {
    int x;
    int y;
    int vx;
    int vy;
    int age;
    int maxAge;
    int lifetime;
    int frame;
    boolean dead;
}
