/*
 * Checks the rat tissue calculators on the example root airway after a real inhalation has filled
 * the tree: the printed layout, a profile that falls with depth, the vapour surface value, the
 * time after which the pause sees no airway concentration, and the depth grid. With the example
 * values the period is 0.6 s and inhalation lasts 0.24 s, so pause steps start at 0.24 s.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/** The tissue profile of the example's root airway during breathing and during the pause. */
public class TissueTest {
    private TreeNode root;
    private final ByteArrayOutputStream lines = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(lines);
    private double period, tInh;

    @Before
    public void setUp() {
        RatAirwayExample.setRatParameters();
        root = RatAirwayExample.buildTree();
        // Inhalation output is discarded so lines holds only what the tissue calculators print.
        RatAirwayExample.inhale(root, new PrintStream(OutputStream.nullOutputStream()));
        period = 60.0 / BreathingParameters.getbreathingfrequency();
        tInh = BreathingParameters.getinhalationfraction() * period;
    }

    @Test
    public void particleProfilesPrintEveryDepthAndFallWithDepth() {
        double[] breathing = new double[502], pause = new double[500];
        for (int step = 1; step <= 2; step++) {
            breathing = new TissuePhaseRat(root, 0.01, breathing, 0.01 * step, 0.0, out).getTissueConc(0.01 * step);
            pause = new TissuePhasePauseRat(root, 0.01, pause, tInh + 0.01 * step, tInh, 0.5, out).getTissueConc(tInh + 0.01 * step);
        }
        // The -1 limit keeps trailing empty strings, including the one after the final newline.
        String[] printed = lines.toString().split("\n", -1);
        // Four calls, two steps of each calculator, each print a block of 501 lines ending in an
        // empty one, at indices 500, 1001, 1502 and 2003, plus the final empty string.
        assertEquals(4 * 501 + 1, printed.length);
        for (int block = 1; block <= 4; block++)
            assertEquals("", printed[block * 501 - 1]);
        for (double[] profile : new double[][] {breathing, pause}) {
            assertTrue(profile[0] > 0.0);
            // Only the first 500 entries are compared, which covers the whole pause array.
            for (int i = 0; i < 499; i++)
                assertTrue(profile[i + 1] <= profile[i]);
        }
    }

    @Test
    public void vapourSurfaceHoldsC0AndStartsEmpty() {
        // setUp resets the flag to false before every test, so this change stays local.
        Particle.setVapor(true);
        double[] breathing = new double[502], pause = new double[500];
        for (int step = 0; step <= 1; step++) {
            TissuePhaseRat during = new TissuePhaseRat(root, 0.01, breathing, 0.01 * step, 0.0, out);
            TissuePhasePauseRat after = new TissuePhasePauseRat(root, 0.01, pause, tInh + 0.01 * step, tInh, 0.5, out);
            breathing = during.getTissueConc(0.01 * step);
            pause = after.getTissueConc(tInh + 0.01 * step);
            assertEquals(during.C0, breathing[1], 0.0);
            assertEquals(after.C0, pause[1], 0.0);
            // At time 0 the surface value is still 0; one step later it must not be.
            assertEquals(step == 0, during.C0 == 0.0);
            assertEquals(step == 0, after.C0 == 0.0);
        }
    }

    @Test
    public void pauseAirwayConcentrationIsZeroPastTheFrontTime() {
        // Exhalation lasts (1 − 0.4 − 0.1) × 0.6 = 0.3 s; the front time is 0.6 − 0.00383 / 0.24 ×
        // 0.3 ≈ 0.5952 s, probed 0.01 s either side.
        double texh = (1.0 - BreathingParameters.getinhalationfraction() - BreathingParameters.getpausefraction()) * period;
        double frontTime = period - root.time_d_inh / tInh * texh;
        assertTrue(new TissuePhasePauseRat(root, 0.01, new double[500], frontTime - 0.01, tInh, 0.5, out).airwayConc > 0.0);
        assertEquals(0.0, new TissuePhasePauseRat(root, 0.01, new double[500], frontTime + 0.01, tInh, 0.5, out).airwayConc, 0.0);
    }

    @Test
    public void tissueDepthStepsOnTheSolvesGridAndLeavesTheSolveAlone() {
        // A stand-alone generation-18 airway, compared with the root at generation 1.
        TreeNode alveolarDuct = new TreeNode(new Airway(0.01, 0.02, 0.02, 18, 1, 0.6, 0.0, 1.0, 1.0, 0.0), null);
        TissuePhaseRat breathing = new TissuePhaseRat(root, 0.01, new double[502], 0.01, 0.0, out);
        TissuePhasePauseRat pause = new TissuePhasePauseRat(root, 0.01, new double[500], tInh + 0.01, tInh, 0.5, out);
        assertEquals(0.000008, breathing.getTissueDepth(0, root), 1e-15);
        assertEquals(0.000008, pause.getTissueDepth(0, root), 1e-15);
        assertEquals(0.00001, breathing.getTissueDepth(4, alveolarDuct), 1e-15);
        assertEquals(0.00001, pause.getTissueDepth(4, alveolarDuct), 1e-15);
        // Exact equality: calling getTissueDepth first must not change what getTissueConc returns.
        assertArrayEquals(new TissuePhaseRat(root, 0.01, new double[502], 0.01, 0.0, out).getTissueConc(0.01),
                breathing.getTissueConc(0.01), 0.0);
        assertArrayEquals(new TissuePhasePauseRat(root, 0.01, new double[500], tInh + 0.01, tInh, 0.5, out).getTissueConc(tInh + 0.01),
                pause.getTissueConc(tInh + 0.01), 0.0);
    }
}
