import javax.microedition.lcdui.Graphics;

/**
 * Catching round (screen 12). Rewards fall in three columns, now and then the bonus, worth more;
 * the mascot moves between the columns with 4 and 6 and catches what lands in its column. It
 * lasts Glass's parameter 0 and scores against parameter 1.
 */
public final class RewardScreen extends Meter
{
    static final int MAX_FALLING = 8;

    Sprite[] rewards = new Sprite[6];
    Sprite backdrop;
    int time;
    int column;
    int spawnTimer;
    // Per falling reward: its column (-1 for a free slot), ms fallen and kind (5 the bonus)
    int[] columns = new int[MAX_FALLING];
    int[] fallen = new int[MAX_FALLING];
    int[] kinds = new int[MAX_FALLING];

    RewardScreen(Glass glass) {
        super(glass);
    }

    final void enter() {
        mascot = glass.sprites[0];
        for (int i = 0; i < 6; i++)
            rewards[i] = glass.sprites[9 + i];
        backdrop = glass.sprites[44];
        score = 0;
        time = 0;
        column = 1;
        spawnTimer = 0;
        for (int i = 0; i < MAX_FALLING; i++)
            columns[i] = -1;
        if (glass.freshGame)
            glass.showMessage(ResourceStore.getString(50));
        state = 0;
    }

    final void exit() {
        // Drops the backdrop here; enter takes it from Glass again.
        backdrop = null;
    }

    final void update(int timeIncrement, int elapsed) {
        switch (state) {
            case 0:
                time += timeIncrement;
                mascot.update(timeIncrement);
                // Row 4 is a reward's fall time and row 8 the time between rewards, in tenths of
                // a second; row 7 the chance of the bonus in percent.
                int fallTime = glass.tableValue(4) * 100;
                spawnTimer += timeIncrement;
                // New rewards stop one fall time before the end, so each lands before the round
                // finishes. For example, with 20000 ms and a fall time of 1500, the last spawn is
                // before 18500.
                if (spawnTimer > glass.tableValue(8) * 100 && time < glass.tableValue(0) - fallTime) {
                    // The timer resets even when all eight slots are busy, and then that reward is
                    // skipped.
                    spawnTimer = 0;
                    for (int i = 0; i < MAX_FALLING; i++) {
                        if (columns[i] < 0) {
                            columns[i] = glass.nextRandom() % 3;
                            fallen[i] = 0;
                            // Kinds 0-4 are plain rewards and 5 is the bonus; each is an index
                            // into rewards.
                            kinds[i] = glass.nextRandom() % 100 < glass.tableValue(7) ? 5 : glass.nextRandom() % 5;
                            break;
                        }
                    }
                }
                for (int i = 0; i < MAX_FALLING; i++) {
                    if (columns[i] < 0)
                        continue;
                    fallen[i] += timeIncrement;
                    if (fallen[i] >= fallTime) {
                        // Landed: caught in the mascot's column for row 5's points, or row 6's for
                        // the bonus.
                        if (columns[i] == column) {
                            score += glass.tableValue(kinds[i] == 5 ? 6 : 5);
                            mascot.setAnimation(1);
                        } else {
                            mascot.setAnimation(2);
                        }
                        columns[i] = -1;
                    }
                }
                // The round ends only once time is strictly past parameter 0.
                if (time > glass.tableValue(0))
                    finish(glass.tableValue(1));
                break;
            case 1:
                updateResult(timeIncrement, glass.tableValue(1));
                break;
        }
    }

    final void handleKey(int key) {
        // Key 6 comes from '4' or left, key 2 from '6' or right.
        if (key == 6 && column > 0)
            column--;
        else if (key == 2 && column < 2)
            column++;
        else
            fillOnCheat(key);
    }

    final void render(Graphics g) {
        switch (state) {
            case 0:
                int top = 2 * mascot.getHeight();
                int bottom = Glass.screenHeight - 2 * mascot.getHeight();
                g.setColor(0x305020);
                g.fillRect(0, 0, Glass.screenWidth, Glass.screenHeight);
                backdrop.draw(g, Glass.screenWidth >> 1, top);
                for (int i = 0; i < MAX_FALLING; i++)
                    if (columns[i] >= 0)
                        rewards[kinds[i]].draw(g, columnX(columns[i]), top + (bottom - top) * fallen[i] / (glass.tableValue(4) * 100));
                mascot.draw(g, columnX(column), bottom);
                break;
            case 1:
                renderResult(g);
                break;
        }
        glass.paintGauge(g, glass.tableValue(1));
    }

    private int columnX(int c) {
        // Column centres sit at quarters of the width; a width of 240 gives 60, 120 and 180.
        return (c + 1) * Glass.screenWidth / 4;
    }
}
