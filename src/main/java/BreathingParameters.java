/**
 * Breathing and cloud parameters shared by all calculators. Units are cm and s; the breathing
 * frequency is in breaths a minute, so the period is 60 / frequency seconds.
 */
public class BreathingParameters {
    private static double gravity;              // cm/s^2
    private static double cloudExp;             // exponent of the cloud radius scaling with airway diameter
    private static double cloudRadius;          // cloud radius at the oral opening, cm
    private static double oralRadius;           // cm
    private static double breathingfrequency;   // breaths a minute
    private static double inhalationfraction;   // share of the period spent inhaling
    private static double pausefraction;        // share of the period spent in the pause

    public static double getGravity() { return gravity; }
    public static void setGravity(double value) { gravity = value; }

    public static double getCloudExp() { return cloudExp; }
    public static void setCloudExp(double value) { cloudExp = value; }

    public static double getCloudRadius() { return cloudRadius; }
    public static void setCloudRadius(double value) { cloudRadius = value; }

    public static double getOralRadius() { return oralRadius; }
    public static void setOralRadius(double value) { oralRadius = value; }

    public static double getbreathingfrequency() { return breathingfrequency; }
    public static void setbreathingfrequency(double value) { breathingfrequency = value; }

    public static double getinhalationfraction() { return inhalationfraction; }
    public static void setinhalationfraction(double value) { inhalationfraction = value; }

    public static double getpausefraction() { return pausefraction; }
    public static void setpausefraction(double value) { pausefraction = value; }
}
