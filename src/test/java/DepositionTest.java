/*
 * Checks the deposition efficiencies of both calculators on a hand-built parent and child, and the
 * slope of their erfc profile against a central difference. Some tests change static state
 * (density, cloud model, species), so makeCalculators rebuilds the calculators after a change, and
 * setUp resets all of it, including the species back to rat, before every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Sedimentation, impaction and diffusion efficiencies, and the slope of the erfc profile, of both calculators. */
public class DepositionTest {
    private TreeNode parent, child;
    private CalculateInhalationConcentration inhalation;
    private CalculateExhalationConcentration exhalation;

    @Before
    public void setUp() {
        RatAirwayExample.setRatParameters();
        // Parent and child differ in size, gravity angle and velocities; the fitted check below
        // computes the child's impaction from the parent's diameter and distal velocity.
        parent = airway(null, 0.24, 0.8, -0.4, 221.0, 199.0);
        child = airway(parent, 0.2, 0.6, 0.5, 180.0, 160.0);
        makeCalculators();
    }

    /** The calculators read the particle in their field initializers. */
    private void makeCalculators() {
        inhalation = new CalculateInhalationConcentration(parent, 20, System.out);
        exhalation = new CalculateExhalationConcentration(parent, 20, System.out);
    }

    private static TreeNode airway(TreeNode parent, double diameter, double length, double gravityAngle,
                                   double proximalVelocity, double distalVelocity) {
        TreeNode node = new TreeNode(new Airway(diameter, length, length, 1, 1, 0.6, gravityAngle, 1.0, 1.0, 0.0), parent);
        // Inhaled and exhaled velocities are equal, so both calculators see the same flow and
        // their results can be compared directly.
        node.velocity_p_inh = node.velocity_p_exh = proximalVelocity;
        node.velocity_d_inh = node.velocity_d_exh = distalVelocity;
        node.concentration_p_inh = node.concentration_d_exh = 1.0;
        node.setCloudRadius(0.05);
        return node;
    }

    @Test
    public void sedimentationIsZeroInAVerticalAirwayAndAFractionWithGravity() {
        TreeNode vertical = airway(null, 0.24, 0.8, Math.PI / 2.0, 221.0, 199.0);
        // Zero tolerance: at a gravity angle of π/2 the result must be exactly 0.
        assertEquals(0.0, inhalation.sedimentation(vertical), 0.0);
        assertEquals(0.0, exhalation.sedimentation(vertical), 0.0);
        for (double efficiency : new double[] {inhalation.sedimentation(child), exhalation.sedimentation(child)})
            assertTrue(efficiency > 0.0 && efficiency <= 1.0);
    }

    @Test
    public void exhaledSedimentationAgainstGravityIsTheInhaledFraction() {
        double inhaled = inhalation.sedimentation(parent), exhaled = exhalation.sedimentation(parent);
        assertTrue(exhaled >= 0.0 && exhaled <= 1.0);
        // At the parent's angle of −0.4 rad the exhaled sedimentation must equal the inhaled one.
        assertEquals(inhaled, exhaled, 1e-12);
    }

    @Test
    public void impactionTakesTheFittedCurveForListedSpeciesAndGTimesStokesOtherwise() {
        double single = inhalation.impaction(child);
        assertEquals(single, exhalation.impaction(child), 1e-15);
        Particle.setdensity(2.0);
        makeCalculators();
        // For the rat, doubling the density doubles the impaction, as g times a Stokes number
        // linear in density.
        assertEquals(2.0 * single, inhalation.impaction(child), 1e-12);

        SPECIES.Species = "HumanSymmetric";
        Particle.setdensity(1e-6);
        // The name is compared in upper case, so this mixed-case name selects the fitted curve;
        // with density 1e-6 the result is expected to match it within 0.1 percent.
        makeCalculators();
        // Parent Reynolds number from air density 1.205e-3 g/cm³ and viscosity 1.81e-4 g/(cm s):
        // 1.205e-3 × 0.24 × 199 / 1.81e-4 ≈ 318, so the fitted value is 0.000654 × 6.83 × sin 0.6
        // ≈ 0.00252.
        double reynolds = 1.205e-3 * parent.data.getdiameter() * parent.velocity_d_inh / 1.81e-4;
        double fitted = 0.000654 * Math.cbrt(reynolds) * Math.sin(0.6);
        assertEquals(fitted, inhalation.impaction(child), 1e-3 * fitted);
        assertEquals(fitted, exhalation.impaction(child), 1e-3 * fitted);
    }

    @Test
    public void diffusionFollowsThePowerLawForSmallDelta() {
        TreeNode twiceAsLong = airway(parent, 0.2, 1.2, 0.5, 180.0, 160.0);
        // Doubling the length from 0.6 to 1.2 cm must scale diffusion by 2^0.568 ≈ 1.48.
        double ratio = Math.pow(2.0, 0.568);
        assertEquals(ratio * inhalation.diffusion(child, 1.0), inhalation.diffusion(twiceAsLong, 1.0), 1e-12);
        assertEquals(ratio * exhalation.diffusion(child, 1.0), exhalation.diffusion(twiceAsLong, 1.0), 1e-12);
    }

    @Test
    public void cloudModelGivesFiniteValuesOtherThanSingleParticles() {
        double[] single = efficiencies();
        Particle.setCloud(true);
        double[] cloud = efficiencies();
        for (int i = 0; i < single.length; i++) {
            assertTrue(Double.isFinite(cloud[i]));
            // Each of the five values must change once the cloud model is on.
            assertNotEquals(single[i], cloud[i], 1e-12);
        }
    }

    private double[] efficiencies() {
        return new double[] {inhalation.sedimentation(child), inhalation.impaction(child), inhalation.diffusion(child, 1.0),
                exhalation.impaction(child), exhalation.diffusion(child, 1.0)};
    }

    @Test
    public void erfcSlopeIsTheCentralDifferenceOfErfc() {
        // h is the central-difference step; the numeric slope must match dERFCdX within 1e-5 for
        // the same arguments.
        double h = 1e-4, x = 1.5, front = 0.8, d = 1e-4;
        double inhaledSlope = (inhalation.compErrorFunction(x + h, front, 1.0, 0.0, d, 10, 10, 1, 0.1)
                - inhalation.compErrorFunction(x - h, front, 1.0, 0.0, d, 10, 10, 1, 0.1)) / (2 * h);
        assertEquals(inhaledSlope, inhalation.dERFCdX(x, front, 1.0, 0.0, d, 10, 10, 1, 0.1), 1e-5);
        double exhaledSlope = (exhalation.compErrorFunction(x + h, front, 1.0, 0.0, d, 10, 10, 1, 0.1)
                - exhalation.compErrorFunction(x - h, front, 1.0, 0.0, d, 10, 10, 1, 0.1)) / (2 * h);
        assertEquals(exhaledSlope, exhalation.dERFCdX(x, front, 1.0, 0.0, d, 10, 10, 1, 0.1), 1e-5);
    }
}
