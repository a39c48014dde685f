/**
 * The species whose airway tree is modelled. impaction() compares the name in upper case with the
 * species that take the fitted impaction efficiency; any other name takes g * Stokes number.
 */
public class SPECIES {
    public static String Species;
}
