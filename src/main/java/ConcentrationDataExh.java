/**
 * One stored point of an airway's exhaled bolus.
 */
public class ConcentrationDataExh extends ConcentrationData {

    public ConcentrationDataExh(double time, double proximal, double distal, double proximalGradient, double distalGradient) {
        super(time, proximal, distal, proximalGradient, distalGradient);
    }
}
