import java.util.ArrayList;
import java.util.List;

/**
 * One airway of the binary airway tree, with the flow state the calculators read and the
 * concentrations they store. The caller links left and right.
 */
public class TreeNode {
    public TreeNode parent, left, right;
    public Airway data;

    public double concentration_p_inh, concentration_d_exh;
    public double time_p_inh, time_d_inh, time_p_exh, time_d_exh;
    public double velocity_p_inh, velocity_d_inh, velocity_p_exh, velocity_d_exh;
    public double flowrate_p_inh, flowrate_d_inh;
    public double growthDiam_p_inh, growthDiam_d_exh;
    public double diffusion_efficiency, sedimentation_efficiency, impaction_efficiency;

    public List<ConcentrationData> concList = new ArrayList<ConcentrationData>();
    public List<ConcentrationDataExh> concListExh = new ArrayList<ConcentrationDataExh>();

    private double cloudRadius, proxFrontConcExh;

    public TreeNode(Airway data, TreeNode parent) {
        this.data = data;
        this.parent = parent;
    }

    /** Path length from the root's proximal end to this airway's distal end. */
    public double getLn() {
        return (parent == null ? 0.0 : parent.getLn()) + data.getlength();
    }

    /** Fraction of the inhaled aerosol that has passed every airway from the root to this one. */
    public double getKn() {
        double passed = (1.0 - impaction_efficiency) * (1.0 - sedimentation_efficiency) * (1.0 - diffusion_efficiency);
        return (parent == null ? 1.0 : parent.getKn()) * passed;
    }

    public double getCloudRadius() { return cloudRadius; }
    public void setCloudRadius(double value) { cloudRadius = value; }

    public double getProxFrontConcExh() { return proxFrontConcExh; }
    public void setProxFrontConcExh(double value) { proxFrontConcExh = value; }

    /** Proximal concentration last stored by the inhalation, 0 where the bolus never reached. */
    public double getProxConcInh() {
        return concList.isEmpty() ? 0.0 : concList.get(concList.size() - 1).proximal;
    }

    /** Distal concentration last stored by the inhalation, 0 where the bolus never reached. */
    public double getDistConcInh() {
        return concList.isEmpty() ? 0.0 : concList.get(concList.size() - 1).distal;
    }
}
