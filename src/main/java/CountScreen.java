import javax.microedition.lcdui.Graphics;

/**
 * Counting round (screen 11). The item shows up at random places for short spells; a press of 5
 * or fire while it shows counts it and scores, a press while none shows costs points, never below
 * zero. It lasts 30 s and scores against 10000, as Glass.finishRound reads it.
 */
public final class CountScreen extends Meter
{
    static final int LENGTH = 30000;
    static final int TARGET = 10000;

    Sprite item;
    Sprite backdrop;
    int time;
    boolean shown;
    // ms left of the item's spell, or of the pause before the next one
    int spellTimer;
    int itemX, itemY;

    CountScreen(Glass glass) {
        super(glass);
    }

    final void enter() {
        mascot = glass.sprites[0];
        item = glass.sprites[7];
        backdrop = glass.sprites[8];
        score = 0;
        time = 0;
        shown = false;
        // The round opens hidden and waits one full show time before the first spell.
        spellTimer = glass.tableValue(10);
        if (glass.freshGame)
            glass.showMessage(ResourceStore.getString(47));
        state = 0;
    }

    final void exit() {
        item = null;
        backdrop = null;
    }

    final void update(int timeIncrement, int elapsed) {
        switch (state) {
            case 0:
                time += timeIncrement;
                mascot.update(timeIncrement);
                spellTimer -= timeIncrement;
                if (spellTimer <= 0) {
                    // A spell lasts the table's show time (row 10), then a pause follows.
                    shown = !shown;
                    if (shown) {
                        spellTimer = glass.tableValue(10);
                        // The random parts span the screen less two item widths, offset by one
                        // width across and two heights down.
                        itemX = item.getWidth() + glass.nextRandom() % (Glass.screenWidth - 2 * item.getWidth());
                        itemY = 2 * item.getHeight() + glass.nextRandom() % (Glass.screenHeight / 2);
                    } else {
                        pause();
                    }
                }
                // The item is hidden before finishing, so it is not left showing during the
                // result.
                if (time > LENGTH) {
                    shown = false;
                    finish(TARGET);
                }
                break;
            case 1:
                updateResult(timeIncrement, TARGET);
                break;
        }
    }

    /**
     * Hides the item for a pause of up to half the show time (row 10).
     */
    private void pause() {
        // The 1 keeps the pause above zero. Row 10 must be at least 2, or the modulus by zero
        // throws.
        spellTimer = 1 + glass.nextRandom() % (glass.tableValue(10) / 2);
    }

    final void handleKey(int key) {
        // Only in the running state does this key count. Every other key, and any key while the
        // result shows, goes to fillOnCheat.
        if (key == 8 && state == 0) {
            // Row 2 gives the points for a counted item, row 3 what a press at nothing costs.
            if (shown) {
                score += glass.tableValue(2);
                // The item hides at once with a fresh pause, so one spell scores only once.
                shown = false;
                pause();
                mascot.setAnimation(1);
            } else {
                score = Math.max(0, score - glass.tableValue(3));
                mascot.setAnimation(2);
            }
        } else {
            fillOnCheat(key);
        }
    }

    final void render(Graphics g) {
        switch (state) {
            case 0:
                g.setColor(0x203060);
                g.fillRect(0, 0, Glass.screenWidth, Glass.screenHeight);
                backdrop.draw(g, Glass.screenWidth >> 1, Glass.screenHeight >> 1);
                mascot.draw(g, Glass.screenWidth >> 1, Glass.screenHeight - 2 * mascot.getHeight());
                if (shown)
                    item.draw(g, itemX, itemY);
                break;
            case 1:
                renderResult(g);
                break;
        }
        // The gauge is drawn in both states.
        glass.paintGauge(g, TARGET);
    }
}
