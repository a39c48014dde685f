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
    private final ByteArrayOutputStream lines = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        RatAirwayExample.setRatParameters();
        root = RatAirwayExample.buildTree();
    }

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
        assertEquals(stored, lines.toString().lines().count());
    }

    @Test
    public void exhaledBolusReachesEveryAirwayAndReturnsNoMoreThanWasInhaled() {
        new CalculateExhalationConcentration(root, 20, new PrintStream(lines)).primaryTraverseTree(root);
        for (TreeNode node : airways(root, new ArrayList<TreeNode>()))
            assertFalse(node.concListExh.isEmpty());
        assertTrue(root.getProxFrontConcExh() > 0.0);
        assertTrue(root.getProxFrontConcExh() <= root.concentration_p_inh);
    }
}
