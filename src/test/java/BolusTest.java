/*
 * Checks the bolus calculators on the example tree: the inhaled bolus must reach all seven
 * airways, fall from parent to child and print one line per stored point; siblings must differ
 * only by their impaction factor; and the exhaled bolus must reach every airway, with equal
 * siblings taking identical points from their parent. Each test gets freshly set static parameters
 * and a rebuilt tree, since tests change node fields and the calculators read the statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The inhaled and the exhaled bolus along the example's three-generation rat tree. */
public class BolusTest {
    private TreeNode root;
    /**
     * Captures the calculator's printed lines so their count can be matched with the stored
     * points.
     */
    private final ByteArrayOutputStream lines = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        RatAirwayExample.setRatParameters();
        root = RatAirwayExample.buildTree();
    }

    /**
     * Pre-order, root first, giving all seven airways of the example tree.
     */
    private static List<TreeNode> airways(TreeNode node, List<TreeNode> list) {
        if (node != null) {
            list.add(node);
            airways(node.left, list);
            airways(node.right, list);
        }
        return list;
    }

    @Test
    public void inhaledBolusReachesEveryAirwayAndFallsAlongTheTree() {
        CalculateInhalationConcentration inhalation = new CalculateInhalationConcentration(root, 20, new PrintStream(lines));
        RatAirwayExample.fillEfficiencies(inhalation, root);
        // Set after fillEfficiencies, which would otherwise overwrite it, and before the traversal
        // reads it.
        root.diffusion_efficiency = 0.5;   // half the bolus is lost in the root, so below it at most half arrives
        inhalation.primaryTraverseTree(root);
        int stored = 0;
        for (TreeNode node : airways(root, new ArrayList<TreeNode>())) {
            assertFalse(node.concList.isEmpty());
            stored += node.concList.size();
            for (ConcentrationData point : node.concList)
                assertTrue(point.distal <= root.concentration_p_inh);
            if (node.parent != null) {
                assertTrue(node.getDistConcInh() < node.parent.getDistConcInh());
                assertTrue(node.getDistConcInh() <= 0.5 * root.concentration_p_inh);
            }
        }
        // String.lines splits on any line break, so each stored point across all airways must have
        // printed exactly one line.
        assertEquals(stored, lines.toString().lines().count());
        String[] rows = lines.toString().split("\\R");
        for (int k = 1; k < rows.length; k++) {   // one time step prints one front concentration
            String[] previous = rows[k - 1].split(" "), row = rows[k].split(" ");
            // Only neighbouring rows are compared: where the third field repeats, the fifth must
            // too.
            if (row[2].equals(previous[2]))
                assertEquals(previous[4], row[4]);
        }
    }

    @Test
    public void inhaledSiblingsDifferOnlyByTheirImpaction() {
        Airway data = root.left.data;
        // Airway is immutable, so the left child gets a new Airway that changes only its
        // bifurcation angle, from 0.6 to 1.2.
        root.left.data = new Airway(data.getdiameter(), data.getlength(), data.getVisLength(), data.getGeneration(), data.getlobe(),
                1.2, data.getgravityangle(), data.getDistalVolume(), data.getsurfacearea(), data.getalv_vol());
        CalculateInhalationConcentration inhalation = new CalculateInhalationConcentration(root, 20, new PrintStream(lines));
        RatAirwayExample.fillEfficiencies(inhalation, root);
        inhalation.primaryTraverseTree(root);
        for (TreeNode parent : airways(root, new ArrayList<TreeNode>())) {
            if (parent.left == null) continue;
            TreeNode left = parent.left, right = parent.right;
            // Fraction kept past each sibling's impaction, 1 − impaction as in getKn.
            double keptLeft = 1.0 - inhalation.impaction(left), keptRight = 1.0 - inhalation.impaction(right);
            assertEquals(left.concList.size(), right.concList.size());
            for (int k = 0; k < left.concList.size(); k++) {
                ConcentrationData l = left.concList.get(k), r = right.concList.get(k);
                // Cross-multiplied to avoid division: l / keptLeft must equal r / keptRight, with
                // a tolerance relative to the left value.
                assertEquals(l.proximal * keptRight, r.proximal * keptLeft, 1e-12 * l.proximal);
                if (l.time <= left.time_p_inh)   // reached ahead of the front, from the parent's step
                    assertEquals(l.distal * keptRight, r.distal * keptLeft, 1e-12 * l.distal);
            }
        }
    }

    @Test
    public void exhaledBolusReachesEveryAirwayAndReturnsNoMoreThanWasInhaled() {
        // Runs the exhalation alone, with no inhalation first.
        new CalculateExhalationConcentration(root, 20, new PrintStream(lines)).primaryTraverseTree(root);
        for (TreeNode node : airways(root, new ArrayList<TreeNode>()))
            assertFalse(node.concListExh.isEmpty());
        assertTrue(root.getProxFrontConcExh() > 0.0);
        assertTrue(root.getProxFrontConcExh() <= root.concentration_p_inh);
        for (TreeNode parent : airways(root, new ArrayList<TreeNode>())) {
            if (parent.left == null) continue;
            // Siblings differ in gravity angle during their own exhalation, so only the points
            // taken from the parent are compared.
            List<ConcentrationData> left = fromParent(parent.left), right = fromParent(parent.right);
            assertFalse(left.isEmpty());
            assertEquals(left.size(), right.size());   // equal siblings take the same bolus from the parent
            for (int k = 0; k < left.size(); k++) {
                assertEquals(left.get(k).proximal, right.get(k).proximal, 1e-12 * left.get(k).proximal);
                assertEquals(left.get(k).distal, right.get(k).distal, 1e-12 * left.get(k).distal);
            }
        }
    }

    /** The exhaled points written while an ancestor, not the airway itself, was being exhaled. */
    private static List<ConcentrationData> fromParent(TreeNode node) {
        List<ConcentrationData> points = new ArrayList<ConcentrationData>();
        for (ConcentrationData point : node.concListExh)
            if (point.time > node.time_p_exh + 1e-9) points.add(point);
        return points;
    }
}
