import javax.microedition.lcdui.Graphics;

/**
 * One round of the game (screens 10, 11 and 12). It plays while state is 0; then, in state 1, the
 * mascot reacts to the result and charge, the result in percent, drains into Glass's track.
 */
public abstract class Meter
{
    protected Glass glass;

    public int score;

    public int state;

    /**
     * The round's result in percent, drained by Glass.advanceGauge
     */
    public int charge;

    Sprite mascot;

    int phaseTimer;

    protected Meter(Glass glass) {
        this.glass = glass;
    }

    abstract void enter();

    abstract void exit();

    abstract void update(int timeIncrement, int elapsed);

    abstract void handleKey(int key);

    abstract void render(Graphics g);

    /**
     * Ends play: the result is the score over the target in percent, at most 100.
     */
    final void finish(int target) {
        phaseTimer = 0;
        // The target must not be 0. With a target of 300, a score of 150 gives 50 and a score of
        // 450 gives 150, which is capped at 100.
        charge = (score * 100) / target;
        if (charge > 100)
            charge = 100;
        state = 1;
        mascot.setAnimation(0);
    }

    /**
     * With the cheat on, '#' (key 10) ends play with a full result.
     */
    final void fillOnCheat(int key) {
        // Works like finish but leaves score as it is, so the mascot still reacts to the real
        // score.
        if (key == 10 && glass.cheatEnabled) {
            phaseTimer = 0;
            charge = 100;
            state = 1;
            mascot.setAnimation(0);
        }
    }

    /**
     * State 1: after a second the mascot reacts to the score by thirds of the target, with
     * particles for the top third; after two the charge drains into the track.
     */
    final void updateResult(int timeIncrement, int target) {
        phaseTimer += timeIncrement;
        if (phaseTimer > 2000)
            glass.advanceGauge(timeIncrement);
        else if (phaseTimer > 1000 && mascot.animation == 0) {
            // With a target of 300 each third is 100: 200 or more cheers with particles, 100 to
            // 199 cheers, below 100 sulks.
            int thirdTarget = (target / 3);
            // Lortutako maila parametro hauen bidez kalkulatzen da
            if (score >= 2 * thirdTarget) {
                mascot.setAnimation(1);
                glass.spawnParticles(14);
            } else if (score >= thirdTarget)
                mascot.setAnimation(1);
            else
                mascot.setAnimation(2);
        }
        glass.updateParticles(timeIncrement);
    }

    final void renderResult(Graphics g) {
        glass.paintBackdrop(g, glass.scrollOffset, false, false);
        g.setColor(30, 30, 70);
        g.fillRect(0, glass.baselineY - (mascot.getHeight() >> 1) - 1, GameMIDlet.screenWidth, mascot.getHeight() + 2);
        mascot.draw(g, GameMIDlet.screenWidth >> 1, glass.baselineY);
    }
}
