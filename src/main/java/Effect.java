/**
 * One spark of the hit burst. RhythmGame keeps a pool of 64 and spawns a whole burst on a lane
 * when a fever segment is completed or fever starts; each spark flies out, falls and fades.
 */
public class Effect {
    /** Burst directions shared by the pool: 16 unit vectors, 16.16 fixed point. */
    static int[] dirX, dirY;
    /** Direction of the next spawn, so one burst of 64 covers the circle evenly. */
    static int nextDir;

    public boolean active;
    // Position (16.16 px), speed (16.16 px per ms), time left and its start value (ms).
    int x, y, vx, vy, life, lifeStart;
    int color;

    public static void initPool() {
        dirX = new int[16];
        dirY = new int[16];
        for (int i = 0; i < 16; i++) {
            double a = Math.PI * i / 8;
            dirX[i] = (int) (Math.cos(a) * 65536);
            dirY[i] = (int) (Math.sin(a) * 65536);
        }
        nextDir = 0;
    }

    /**
     * Starts a spark at (x, y). fever is the fever gauge (0-100): an empty gauge gives amber
     * sparks, a full one blue.
     */
    public void spawn(int x, int y, int fever) {
        int d = nextDir;
        nextDir = (nextDir + 1) & 15;
        // 60-180 px per second
        int speed = ThreadUtil.nextInt(60, 180);
        this.x = x << 16;
        this.y = y << 16;
        vx = dirX[d] / 1000 * speed;
        vy = dirY[d] / 1000 * speed;
        lifeStart = life = ThreadUtil.nextInt(300, 600);
        color = ((255 - 191 * fever / 100) << 16) | ((160 + 32 * fever / 100) << 8) | (255 * fever / 100);
        active = true;
    }

    /** Moves the spark by dt ms under a light gravity; it dies when its time is up. */
    public void update(int dt) {
        life -= dt;
        if (life <= 0) {
            active = false;
            return;
        }
        x += vx * dt;
        y += vy * dt;
        // 300 px per second squared
        vy += 20 * dt;
    }

    /** A square of 3 px that shrinks to 1 px as the spark ages. */
    public void draw() {
        int size = 1 + 2 * life / lifeStart;
        Graphics.setColor(color);
        Graphics.fillRect((x >> 16) - (size >> 1), (y >> 16) - (size >> 1), size, size);
    }
}
