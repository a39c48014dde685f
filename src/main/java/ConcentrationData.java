/**
 * One stored point of an airway's inhaled bolus: the time and the proximal and distal
 * concentrations with their gradients.
 */
public class ConcentrationData {
    public double time, proximal, distal, proximalGradient, distalGradient;

    public ConcentrationData(double time, double proximal, double distal, double proximalGradient, double distalGradient) {
        this.time = time;
        this.proximal = proximal;
        this.distal = distal;
        this.proximalGradient = proximalGradient;
        this.distalGradient = distalGradient;
    }
}
