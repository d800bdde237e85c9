/*
 * Checks that PlayerPlayMode.nextMode steps ORDER, LIST_LOOP, RANDOM, SINGLE_CYCLE and back to
 * ORDER, and that values outside the modes, below or above, fall back to ORDER.
 */
package top.fenrivel.qbmusic.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayerPlayModeTest {

    @Test
    public void nextModeCyclesAndRecoversFromUnknownValues() {
        assertEquals(PlayerPlayMode.LIST_LOOP, PlayerPlayMode.nextMode(PlayerPlayMode.ORDER));
        assertEquals(PlayerPlayMode.RANDOM, PlayerPlayMode.nextMode(PlayerPlayMode.LIST_LOOP));
        assertEquals(PlayerPlayMode.SINGLE_CYCLE, PlayerPlayMode.nextMode(PlayerPlayMode.RANDOM));
        assertEquals(PlayerPlayMode.ORDER, PlayerPlayMode.nextMode(PlayerPlayMode.SINGLE_CYCLE));
        assertEquals(PlayerPlayMode.ORDER, PlayerPlayMode.nextMode(-1));
        assertEquals(PlayerPlayMode.ORDER, PlayerPlayMode.nextMode(7));
    }
}
