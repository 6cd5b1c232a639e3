/*
 * Eases a float toward a target on a 16 ms Swing timer, repainting the owner on each tick; owners
 * read get() while painting.
 */
package dalvonix.launcher.ui.kit;

import javax.swing.JComponent;
import javax.swing.Timer;

/** Плавный переход значения к цели на таймере Swing; каждый шаг перерисовывает владельца. */
public final class Anim {
    private final JComponent owner;
    private final float speed;
    private final Timer timer;
    private float value;
    private float target;

    public Anim(JComponent owner, float speed) {
        this.owner = owner;
        this.speed = speed;
        this.timer = new Timer(16, e -> step());
    }

    public void to(float target) {
        this.target = target;
        if (value != target && !timer.isRunning()) timer.start();
    }

    public float get() {
        return value;
    }

    private void step() {
        // Each tick covers the fraction speed of the remaining gap. With speed 0.3 going from 0 to
        // 1, the value runs 0.3, 0.51, 0.657…, then snaps to the target once within 0.004 and
        // stops the timer.
        value += (target - value) * speed;
        if (Math.abs(target - value) < 0.004f) {
            value = target;
            timer.stop();
        }
        owner.repaint();
    }
}
