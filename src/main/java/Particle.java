/**
 * The inhaled particle or vapour, shared by all calculators. Units are cm, g/cm^3 and s. A caller
 * sets every value before it constructs the calculators, since they read them in their field
 * initializers.
 */
public class Particle {
    private static double density;          // g/cm^3
    private static double diameter;         // cm
    private static boolean cloud;           // treat particles as clusters (cloud model)
    private static double concentration;    // inhaled concentration
    private static double partitionCoeff;   // tissue-to-air partition coefficient
    private static double Kf;               // first-order reaction rate in tissue, 1/s
    private static double Km;               // Michaelis-Menten constant
    private static double Vmax;             // maximum saturable reaction rate
    private static double diffusionTissue;  // diffusion coefficient in tissue, cm^2/s
    private static double diffusionAir;     // diffusion coefficient in air, cm^2/s
    private static int compound;            // compound code, 0 to 3
    private static boolean vapor;           // vapour rather than particle

    public static double getdensity() { return density; }
    public static void setdensity(double value) { density = value; }

    public static double getdiameter() { return diameter; }
    public static void setdiameter(double value) { diameter = value; }

    public static boolean getCloud() { return cloud; }
    public static void setCloud(boolean value) { cloud = value; }

    public static double getConcentration() { return concentration; }
    public static void setConcentration(double value) { concentration = value; }

    public static double getPartitionCoeff() { return partitionCoeff; }
    public static void setPartitionCoeff(double value) { partitionCoeff = value; }

    public static double getKf() { return Kf; }
    public static void setKf(double value) { Kf = value; }

    public static double getKm() { return Km; }
    public static void setKm(double value) { Km = value; }

    public static double getVmax() { return Vmax; }
    public static void setVmax(double value) { Vmax = value; }

    public static double getDiffusionTissue() { return diffusionTissue; }
    public static void setDiffusionTissue(double value) { diffusionTissue = value; }

    public static double getDiffusionAir() { return diffusionAir; }
    public static void setDiffusionAir(double value) { diffusionAir = value; }

    public static int getCompound() { return compound; }
    public static void setCompound(int value) { compound = value; }

    public static boolean getVapor() { return vapor; }
    public static void setVapor(boolean value) { vapor = value; }
}
