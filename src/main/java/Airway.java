/**
 * Geometry of one airway: lengths and diameter in cm, angles in radians, volumes in cm^3 and
 * surface area in cm^2.
 */
public class Airway {
    /**
     * All fields are final and set once by the constructor with no checks, so a zero or negative
     * size is stored as given.
     */
    private final double diameter, length, visLength;
    private final int generation, lobe;
    /**
     * gravityangle is in radians; DepositionTest finds zero sedimentation at π/2 in both
     * calculators.
     */
    private final double bifurcationangle, gravityangle, distalVolume, surfacearea, alv_vol;

    /**
     * length and visLength are adjacent doubles that nothing tells apart by type; the shown
     * callers pass the same length for both.
     */
    public Airway(double diameter, double length, double visLength, int generation, int lobe,
                  double bifurcationangle, double gravityangle, double distalVolume,
                  double surfacearea, double alv_vol) {
        this.diameter = diameter;
        this.length = length;
        this.visLength = visLength;
        this.generation = generation;
        this.lobe = lobe;
        this.bifurcationangle = bifurcationangle;
        this.gravityangle = gravityangle;
        this.distalVolume = distalVolume;
        this.surfacearea = surfacearea;
        this.alv_vol = alv_vol;
    }

    public double getdiameter() { return diameter; }
    public double getlength() { return length; }
    public double getVisLength() { return visLength; }
    public int getGeneration() { return generation; }
    public int getlobe() { return lobe; }
    public double getbifurcationangle() { return bifurcationangle; }
    public double getgravityangle() { return gravityangle; }
    public double getDistalVolume() { return distalVolume; }
    public double getsurfacearea() { return surfacearea; }
    public double getalv_vol() { return alv_vol; }
}
