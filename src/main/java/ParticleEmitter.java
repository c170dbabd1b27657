/*
 * Moves a fixed-size array of particles by velocity and constant acceleration on each update,
 * marks each dead once its age passes its maxAge, and draws the live ones with one shared image or
 * a per-particle frame. Every slot must be filled through spawn before update or draw runs. Once
 * dead particles have been counted more times in total than there are slots, the emitter stops,
 * and the particles that tip the count may each add an effect through Effects.instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleEmitter {
    private Particle[] particles;
    public boolean finished;
    private int deadCount;
    private Image[] frames;
    private byte frameMode = 0;
    private int lifetime;
    private int accelX;
    private int accelY;

    public ParticleEmitter(Image image, int count, int lifetime) {
        frames = new Image[1];
        frames[0] = image;
        particles = new Particle[count];
        this.lifetime = lifetime;
    }

    public ParticleEmitter(Image[] images, int count, int lifetime) {
        frames = new Image[images.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = images[i];
        }
        // frameMode 1 makes draw use each particle's own frame instead of the single image.
        frameMode = 1;
        particles = new Particle[count];
        this.lifetime = lifetime;
    }

    public final void spawn(int index, int x, int y, int vx, int vy, int maxAge) {
        particles[index] = new Particle();
        // Stored in map coordinates by adding the camera offset's magnitude; draw adds cameraX
        // back, so with cameraX -100 a spawn at x 20 is stored as 120 and drawn at 20.
        particles[index].x = x + Math.abs(GameScreen.cameraX);
        particles[index].y = y + Math.abs(GameScreen.cameraY);
        particles[index].vx = vx;
        particles[index].vy = vy;
        particles[index].maxAge = maxAge;
        particles[index].lifetime = lifetime;
        // Cycles through the images by slot: with 3 images, slot 4 uses frame 1.
        particles[index].frame = index % frames.length;
    }

    public final void setAcceleration(int ax, int ay) {
        accelX = ax;
        accelY = ay;
    }

    public final void update() {
        if (finished) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].dead) {
                particles[i].x = particles[i].x + particles[i].vx;
                particles[i].y = particles[i].y + particles[i].vy;
                // Velocity changes after the position step, so acceleration first shows on the
                // next update.
                particles[i].vx += accelX;
                particles[i].vy += accelY;
                particles[i].age++;
                // With maxAge 2, a particle survives two updates and is marked dead on the third.
                if (particles[i].age > particles[i].maxAge) {
                    particles[i].dead = true;
                }
                continue;
            }
            // deadCount is never reset, so it adds up dead slots over every pass. With 4 slots all
            // dead, one pass brings it to 4 and the next pass's first dead slot makes it 5 and
            // sets finished. Later dead slots in that pass also enter here, since finished is only
            // checked before the loop; each loses one lifetime and adds an effect if any remains.
            deadCount++;
            if (deadCount > particles.length) {
                finished = true;
                particles[i].lifetime--;
                if (particles[i].lifetime >= 1) {
                    Effects.instance.addEffect(particles[i].x, particles[i].y, 40, 20, 0, 1, false);
                }
            }
        }
    }

    public final void draw(Graphics g) {
        if (finished) {
            return;
        }
        for (int i = 0; i < particles.length; i++) {
            if (!particles[i].dead) {
                if (frameMode == 0) {
                    g.drawImage(frames[0], particles[i].x + GameScreen.cameraX, particles[i].y + GameScreen.cameraY, 20);
                } else {
                    g.drawImage(frames[particles[i].frame], particles[i].x + GameScreen.cameraX,
                            particles[i].y + GameScreen.cameraY, 20);
                }
            }
        }
    }
}
