// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.WalkAnimationState): the game is not served here; written from the mod's calls.
package net.minecraft.world.entity;

/** The limb swing of a walking entity: a speed that eases toward the movement and a position it advances. */
public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void m_267771_(float speed) { this.speed = speed; }
    public float m_267731_() { return speed; }
    public float m_267711_(float partial) { return speedOld + (speed - speedOld) * partial; }
    public float m_267756_() { return position; }
    public float m_267590_(float partial) { return position - speed * (1f - partial); }
    public boolean m_267780_() { return speed > 1.0E-5f; }

    public void m_267566_(float target, float factor) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed;
    }
}
