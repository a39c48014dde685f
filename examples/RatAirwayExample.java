/*
 * Runs the example rat model end to end: it sets the shared static particle and breathing values,
 * builds a seven-airway tree whose timings come from each airway's length and velocities, runs the
 * inhalation and exhalation calculators, then steps the breathing and pause tissue profiles for a
 * particle and then a vapour. The parameters must be set before buildTree, which copies the
 * particle diameter into every node, and before any calculator is built; the file stream stays
 * open until the last tissue step.
 */
import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Example caller: sets the particle and breathing values, builds a three-generation rat airway
 * tree, runs the inhaled and exhaled bolus and the tissue profiles during breathing and during the
 * pause, and prints a short summary. The calculators' own lines go to target/example-output.txt.
 */
public class RatAirwayExample {
    /**
     * Root is generation 1, so three generations give 1 + 2 + 4 = 7 airways; distal volume is 2^(3
     * − generation), 4 at the root and 1 at a leaf.
     */
    static final int GENERATIONS = 3;
    /**
     * Every leaf starts exhaling at this time; each parent starts when its left child's exhalation
     * reaches that child's proximal end.
     */
    static final double EXHALATION_START = 0.3;   // s, after the inhalation has ended

    public static void main(String[] args) throws FileNotFoundException {
        setRatParameters();
        TreeNode root = buildTree();
        PrintStream out = new PrintStream("target/example-output.txt");

        inhale(root, out);
        // printSummary reads the last exhaled point of every airway, so this traversal must leave
        // at least one in each.
        new CalculateExhalationConcentration(root, 20, out).primaryTraverseTree(root);
        printSummary(root);

        // With 100 breaths a minute the period is 0.6 s and inhalation lasts 0.4 × 0.6 = 0.24 s,
        // where the pause steps start.
        double tInh = BreathingParameters.getinhalationfraction() * 60.0 / BreathingParameters.getbreathingfrequency();
        for (boolean vapor : new boolean[] {false, true}) {
            // The flag is static, so every calculator built after this line sees it.
            Particle.setVapor(vapor);
            double[] breathing = new double[502], pause = new double[500];
            // Each step passes the previous result back in and keeps the new one, so the steps at
            // 0, 0.01, 0.02 and 0.03 s build on each other.
            for (int step = 0; step < 4; step++) {
                double time = 0.01 * step;
                breathing = new TissuePhaseRat(root, 0.01, breathing, time, 0.0, out).getTissueConc(time);
                pause = new TissuePhasePauseRat(root, 0.01, pause, tInh + time, tInh, 0.5, out).getTissueConc(tInh + time);
            }
            int surface = vapor ? 1 : 0;   // the vapour profile starts at index 1
            String kind = (vapor ? "vapour" : "particle") + ": surface ";
            System.out.println("tissue breathing, " + kind + breathing[surface] + ", depth index " + (surface + 50) + " " + breathing[surface + 50]);
            System.out.println("tissue pause, " + kind + pause[surface] + ", depth index " + (surface + 50) + " " + pause[surface + 50]);
        }
        out.close();
    }

    /** A rat: a 1e-4 cm particle of density 1, 100 breaths a minute, inhalation 0.4 and pause 0.1. */
    static void setRatParameters() {
        SPECIES.Species = "rat";
        Particle.setdensity(1.0);
        Particle.setdiameter(1.0e-4);
        Particle.setCloud(false);
        Particle.setConcentration(1.0);
        Particle.setPartitionCoeff(1.0);
        Particle.setKf(0.01);
        Particle.setKm(1.0);
        Particle.setVmax(0.0);
        Particle.setDiffusionTissue(1.0e-5);
        Particle.setDiffusionAir(0.1);
        Particle.setCompound(0);
        Particle.setVapor(false);
        BreathingParameters.setGravity(981.0);
        BreathingParameters.setCloudExp(1.0);
        BreathingParameters.setCloudRadius(0.1);
        BreathingParameters.setOralRadius(0.5);
        BreathingParameters.setbreathingfrequency(100.0);
        BreathingParameters.setinhalationfraction(0.4);
        BreathingParameters.setpausefraction(0.1);
    }

    static TreeNode buildTree() {
        TreeNode root = airway(null, 1, 0.3, 0.0);
        exhalationTimes(root);
        return root;
    }

    /** Builds the airway and its subtree; inhalation runs root first, a child starting when its parent ends. */
    static TreeNode airway(TreeNode parent, int generation, double gravityAngle, double start) {
        // Each generation is 0.8 times its parent: diameter 0.24, 0.192, 0.1536 cm, length 0.8,
        // 0.64, 0.512 cm, proximal velocity 220, 176, 140.8 cm/s.
        double scale = Math.pow(0.8, generation - 1);
        double diameter = 0.24 * scale, length = 0.8 * scale;
        Airway data = new Airway(diameter, length, length, generation, 1, 0.6, gravityAngle,
                Math.pow(2, GENERATIONS - generation), Math.PI * diameter * length, 0.0);
        TreeNode node = new TreeNode(data, parent);
        node.velocity_p_inh = 220.0 * scale;
        node.velocity_d_inh = 0.9 * node.velocity_p_inh;
        node.velocity_p_exh = node.velocity_p_inh;
        node.velocity_d_exh = 0.9 * node.velocity_p_exh;
        // Flow rate is velocity times the cross-section π d²/4; at the root 220 × 0.0452 ≈ 9.95
        // cm³/s.
        node.flowrate_p_inh = node.velocity_p_inh * Math.PI * diameter * diameter / 4.0;
        node.flowrate_d_inh = node.velocity_d_inh * Math.PI * diameter * diameter / 4.0;
        node.concentration_p_inh = 1.0;
        node.concentration_d_exh = 1.0;
        node.growthDiam_p_inh = Particle.getdiameter();
        node.growthDiam_d_exh = Particle.getdiameter();
        node.time_p_inh = start;
        // Transit time with velocity changing linearly along the airway: L / (vd − vp) × ln(vd /
        // vp), at the root 0.8 / (−22) × ln 0.9 ≈ 0.00383 s. L/vp and the 0.9 ratio are the same
        // in every generation, so the leaves finish at about 0.0115 s; equal velocities would
        // divide by zero.
        node.time_d_inh = start + length / (node.velocity_d_inh - node.velocity_p_inh)
                * Math.log(node.velocity_d_inh / node.velocity_p_inh);
        // Both children start when the parent's distal end is reached and differ only in gravity
        // angle.
        if (generation < GENERATIONS) {
            node.left = airway(node, generation + 1, -0.4, node.time_d_inh);
            node.right = airway(node, generation + 1, 0.5, node.time_d_inh);
        }
        return node;
    }

    /** Exhalation runs leaves first: an airway starts when its children end. */
    static void exhalationTimes(TreeNode node) {
        if (node.left != null) {
            exhalationTimes(node.left);
            exhalationTimes(node.right);
        }
        // Post-order, so children's times exist first; only the left child is read, equal to the
        // right here since siblings share length and velocities. A leaf ends at about 0.30383 s,
        // its parent 0.30766 s, the root 0.31149 s.
        node.time_d_exh = node.left == null ? EXHALATION_START : node.left.time_p_exh;
        // Difference and ratio are reversed from inhalation because the flow runs distal to
        // proximal.
        node.time_p_exh = node.time_d_exh + node.data.getlength() / (node.velocity_p_exh - node.velocity_d_exh)
                * Math.log(node.velocity_p_exh / node.velocity_d_exh);
    }

    /** Fills each airway's efficiencies from the calculator's own loss functions, then runs the inhalation. */
    static void inhale(TreeNode root, PrintStream out) {
        CalculateInhalationConcentration inhalation = new CalculateInhalationConcentration(root, 20, out);
        fillEfficiencies(inhalation, root);
        inhalation.primaryTraverseTree(root);
    }

    static void fillEfficiencies(CalculateInhalationConcentration calculator, TreeNode node) {
        if (node == null) return;
        node.sedimentation_efficiency = calculator.sedimentation(node);
        node.diffusion_efficiency = calculator.diffusion(node, 1.0);
        // The root has no parent, so it is skipped and keeps the field's default 0.
        if (node.parent != null) node.impaction_efficiency = calculator.impaction(node);
        fillEfficiencies(calculator, node.left);
        fillEfficiencies(calculator, node.right);
    }

    static void printSummary(TreeNode node) {
        if (node == null) return;
        // Throws if an airway has no exhaled point, whereas the inhaled value reads 0 when none
        // was stored.
        double exhaled = node.concListExh.get(node.concListExh.size() - 1).distal;
        System.out.println("airway generation " + node.data.getGeneration() + ": inhaled distal "
                + node.getDistConcInh() + ", exhaled distal " + exhaled);
        printSummary(node.left);
        printSummary(node.right);
    }
}
