/*
 * Computes exhaled particle concentrations through a branching airway tree and stores time-stamped
 * ConcentrationDataExh points in each branch's concListExh. primaryTraverseTree handles children
 * before their parent, so a parent can combine its children's stored proximal front
 * concentrations. For each of n time steps it places the front, applies sedimentation and
 * diffusion losses and an erfc spread profile, and records at most one point. While the distal
 * value stays significant, it calls secondaryTraverseTree, which carries that value down the
 * subtree with impaction and diffusion losses. The two traversals share state through instance
 * fields, so secondaryTraverseTree depends on the step values primaryTraverseTree has just set.
 */
import java.io.PrintStream;

public class CalculateExhalationConcentration  {
    /**
     * Shared working state. t, front, Cif, f1_l, f2_l and fD_l are set by primaryTraverseTree at
     * each step and read by secondaryTraverseTree, which also overwrites dist_conc and its
     * gradients and restores them before returning.
     */
    private double t_p, t_d, t, t_end, front, Ci, prox_conc, dist_conc, Cif, dist_conc_grad_num, prox_conc_grad_num, f1_dl, f1_l, f2_l, fD_l, ERFC;
    private int n, i;
    /**
     * These are read from the static getters once, when the object is built, so later changes
     * there are not seen by this instance.
     */
    private double g = BreathingParameters.getGravity();
    private double rhop = Particle.getdensity();
    private double dp = Particle.getdiameter();
    private double nu = 0.000181;
    /**
     * Field initializers run in declaration order, so dp is already set when Cc is computed from
     * it; Cc is then reused by diffusion and by the non-cloud paths of sedimentation and
     * impaction.
     */
    private double Cc = slip_coeff(dp);
    private double dist_conc_grad, prox_conc_grad, dERFC;
    private PrintStream out;
    /**
     * Inputs to the erfc profile for the branch being evaluated; both traversals overwrite them
     * for each node they visit.
     */
    private double velocity1, velocity2, length_1, diameter_1;

    /**
     * Ci and t_end come from the root's inhalation results and stay fixed; t_p and t_d are
     * replaced per branch by primaryTraverseTree. With time_steps zero or less, the per-branch
     * loop never runs.
     */
    public CalculateExhalationConcentration (TreeNode root, int time_steps, PrintStream stream) {

        Ci = root.concentration_p_inh;
        t_end = root.time_p_inh;
        t_p = root.time_p_inh;
        t_d = root.time_d_inh;
        n = time_steps;

        i = 0;
        front = 0;

        out = stream;
    }

    /**
     * Finishing the children before the branch itself means their proximal front concentrations
     * are stored by the time this branch reads them. Recursion depth equals the depth of the tree
     * walked.
     */
    public void primaryTraverseTree (TreeNode node) {

        TreeNode left = node.left, right = node.right;  //create temporary children nodes
        // Children are visited only when the full length equals the visible length. Otherwise this
        // node is treated as a leaf below.
        if (left!=null && (node.data.getlength()==node.data.getVisLength()))
	    primaryTraverseTree(left);
        if (right!=null && (node.data.getlength()==node.data.getVisLength()))
	    primaryTraverseTree(right);


	//Adding cloud effects
	Particle.setCloud(false);  // set this to true to enable the cloud model
	// A child's cloud radius is the parent's radius times the diameter ratio raised to the cloud
	// exponent; for example, half the parent's diameter with exponent 1 gives half the parent's
	// radius.
	if (node.parent != null)
	    node.setCloudRadius(node.parent.getCloudRadius()* Math.pow(node.data.getdiameter()/node.parent.data.getdiameter(), BreathingParameters.getCloudExp()));                // scale cloud radius from the parent branch
	else {
	    // The first branch scales the base cloud radius by its diameter over the oral diameter,
	    // which is twice the oral radius.
	    node.setCloudRadius(  BreathingParameters.getCloudRadius() * Math.pow(node.data.getdiameter()/(BreathingParameters.getOralRadius()*2.0), BreathingParameters.getCloudExp()) );   // set cloud radius for first branch
	}
// end modify for cloud model
	

        t_p = node.time_p_exh;                                         //exhalation times of this node
        t_d = node.time_d_exh;
        t = t_d;

        double t0p = t_d - node.data.getlength() / (node.velocity_p_exh - node.velocity_d_exh) * Math.log(node.velocity_d_exh / node.velocity_p_exh);

        //if there are no children compute the front concentration here - otherwise take it from the children


        double Cifc;
        // A branch is treated as a leaf when it has no left child or is shorter than its visible
        // length. frontFraction equals the full length, so both ratios are 1 and Cifc = C0*(1 -
        // sedimentation)*(1 - diffusion(node,1)).
        if (left == null || node.data.getlength()<node.data.getVisLength()) {
            double C0 = node.concentration_p_inh;
            double frontFraction = node.data.getlength();
            f1_l = (1. - sedimentation(node) * (frontFraction/ node.data.getlength())) * (1 - diffusion(node, frontFraction/node.data.getlength())*(frontFraction/node.data.getlength()));
            Cifc = C0*f1_l;
        } else {
            //what to do if we are at a branch
            double Cp = left.getProxFrontConcExh();
            double Cd;
            if (right == null) {
                Cd = 0.;
                Cifc = Cp;
            } else {
                Cd = right.getProxFrontConcExh();
                // Volume-weighted mean of the two children. Example: distal volumes 2 and 3 with
                // Cp = 1 and Cd = 0.5 give 0.4*1 + 0.6*0.5 = 0.7.
                Cifc = left.data.getDistalVolume() / (left.data.getDistalVolume() + right.data.getDistalVolume()) * Cp + right.data.getDistalVolume() / (left.data.getDistalVolume() + right.data.getDistalVolume()) * Cd ;
                //weighted average - right and left are hard-coded into the calculation
            }
        }
        // If the loop below never runs, this is the value the parent later receives; otherwise it
        // is the last step's value, where frontFraction is 0.
        Cif = Cifc;


        int j;
        // j = 1 is the first step after t_d and j = n lands exactly on t_p.
        for (j = 1; j <= n; ++j) {
            // These are reloaded at every step because secondaryTraverseTree overwrites them with
            // the values of deeper branches.
            velocity1 = node.velocity_p_inh;
            velocity2 = node.velocity_d_inh;
            length_1 = node.data.getVisLength();
            diameter_1 = node.data.getdiameter();


            t =  t_d + (t_p - t_d) * j / n;                                     //calculate new times

              // Distance of the front from the proximal end. At t = t_d the exponential is 1, so
              // the value is (L/(vp - vd))*(vp - vd) = L; it then shrinks as t moves toward t_p.
              double frontFraction = node.data.getlength() / (node.velocity_p_exh- node.velocity_d_exh) *  (node.velocity_p_exh - node.velocity_d_exh * Math.exp((node.velocity_p_exh- node.velocity_d_exh)/node.data.getlength() * (t - t_d)));
            if (j==n) frontFraction = 0.;                                        //at the last point the front has reached the proximal end


            // front is placed on the same axis as getLn by adding the parent's Ln.
            if (node.parent==null) front = frontFraction; else  front = node.parent.getLn() + frontFraction;

                // The ratio used here is the part of the branch the front has already crossed:
                // near 0 just after t_d and exactly 1 at the last step.
                f1_l = (1. - sedimentation(node) * (1. - frontFraction/node.data.getlength())) * (1. - diffusion(node, 1. - frontFraction/node.data.getlength())*(1. - frontFraction/node.data.getlength()) );


	    // Cif is rescaled from the fixed Cifc at each step, not compounded from the previous step.
	    Cif = Cifc*f1_l;
	    f2_l = 1. - diffusion(node, 1. - frontFraction/node.data.getlength()) * (1. - frontFraction/node.data.getlength());
	    // These values sit 0.001 on either side, for the central difference in dist_conc_grad_num.
	    double f2_dl = 1. - diffusion(node, 1. - (frontFraction/node.data.getlength()-0.001)) * (1. - (frontFraction/node.data.getlength()-0.001));
	    double f2_dr = 1. - diffusion(node, 1. - (frontFraction/node.data.getlength()+0.001)) * (1. - (frontFraction/node.data.getlength()+0.001));
            // fD_l is reset every time step. secondaryTraverseTree multiplies it by each visited
            // node's penetration and restores it on return.
            fD_l = 1.0;
            // ERFC is the profile value at this branch's Ln; ERFC_dl and ERFC_dr shift that
            // position by 0.001 either way.
            ERFC=compErrorFunction(node.getLn(), front, t, t_end, node.growthDiam_d_exh,velocity1, velocity2, length_1, diameter_1);
	    double ERFC_dl = compErrorFunction(node.getLn()-0.001, front, t, t_end, node.growthDiam_d_exh, velocity1, velocity2, length_1, diameter_1);
	    double ERFC_dr = compErrorFunction(node.getLn()+0.001, front, t, t_end, node.growthDiam_d_exh,velocity1, velocity2, length_1, diameter_1);

            dERFC = dERFCdX(node.getLn(), front, t, t_end, node.growthDiam_d_exh,velocity1, velocity2, length_1, diameter_1);

	    dist_conc = Cif *f2_l * fD_l * ERFC;
            double dist_conc_dl = Cif * f2_dl*fD_l* ERFC_dl;
            double dist_conc_dr = Cif * f2_dr*fD_l* ERFC_dr;

	    // The analytic gradient is kept only in the field; the stored points carry the numeric
	    // difference instead.
	    dist_conc_grad = Cif *f2_l * fD_l* dERFC;


            // Central difference over a span of 0.002. Both the erfc position and the diffusion
            // fraction are shifted, so this can differ from dist_conc_grad.
            dist_conc_grad_num = (dist_conc_dr-dist_conc_dl)/0.002;


	    // A point is stored only while the distal value exceeds 1% of Cif and 1e-5. Example: Cif =
	    // 1 and dist_conc = 0.005 is skipped unless this is the last step, which instead stores
	    // Cif in the second slot.
	    if ( (dist_conc > 0.01 * Cif) && (dist_conc > 0.00001)) {
	    node.concListExh.add( new ConcentrationDataExh(t, 0.0, dist_conc, 0.0, dist_conc_grad_num) );  //save back in the node points
	    } else if ( j == n ) {
               node.concListExh.add( new ConcentrationDataExh(t, Cif, dist_conc, 0.0, dist_conc_grad_num) );
            }

	    // The same threshold decides whether the profile is carried into the subtree at this step.
	    if ( (dist_conc > 0.01 * Cif) && (dist_conc > 0.00001)) {
               secondaryTraverseTree( node.left );
               secondaryTraverseTree( node.right );
            }
	    
        }    
	// The parent reads this value through getProxFrontConcExh.
	node.setProxFrontConcExh (Cif);
    }


    /**
     * Carries the current step's distal value from a branch into one subtree at the same t and
     * front, multiplying the losses along the path. Only children are passed in, which matters
     * because impaction reads node.parent.
     */
    public void secondaryTraverseTree (TreeNode node) {
        if (node==null) return;
        // The caller's distal values and fD_l are restored on return, so both children start from them.
        double parent_dist_conc = dist_conc, parent_dist_conc_grad = dist_conc_grad, parent_dist_conc_grad_num = dist_conc_grad_num, parent_fD_l = fD_l;

        velocity1 = node.velocity_p_inh;
        velocity2 = node.velocity_d_inh;
        length_1 = node.data.getVisLength();
        diameter_1 = node.data.getdiameter();


        // The caller's dist_conc, which is the parent's distal value, reduced by what impacts at
        // this bifurcation gives the entry value here.
        prox_conc = dist_conc * (1. - impaction(node));   //cloud effect controlled with Particle.setCloud()
        prox_conc_grad = dist_conc_grad*(1. - impaction(node));
        prox_conc_grad_num= dist_conc_grad_num*(1. - impaction(node));
	f1_dl = 1.0;

        
        // Penetration accumulates down the path: two levels that each lose 0.1 leave 0.9*0.9 =
        // 0.81.
        fD_l = fD_l * (1 - diffusion(node,1.0));

        ERFC=compErrorFunction(node.getLn(), front, t, t_end, node.growthDiam_d_exh,velocity1,velocity2, length_1, diameter_1);
       
        dERFC = dERFCdX(node.getLn(),front, t, t_end, node.growthDiam_d_exh,velocity1,velocity2, length_1, diameter_1);

        // Built from the root's inhalation Ci and the primary branch's f1_l and f2_l for this
        // step, not from the caller's dist_conc.
        dist_conc = Ci * f1_dl * f1_l * f2_l  * fD_l * ERFC;         //Ci should be from the inhalation phase - gets transported into the airway

	dist_conc_grad = Ci * f1_dl * f1_l  * f2_l*fD_l * dERFC;

	double  dist_conc_dl,dist_conc_dr;
	dist_conc_dl = Ci * f1_dl * f1_l  * f2_l*fD_l * compErrorFunction(node.getLn() - 0.001, front, t, t_end, node.growthDiam_d_exh,velocity1,velocity2, length_1, diameter_1);
	dist_conc_dr = Ci * f1_dl * f1_l  * f2_l *fD_l* compErrorFunction(node.getLn() + 0.001, front, t, t_end, node.growthDiam_d_exh,velocity1,velocity2, length_1, diameter_1);
	// Same central difference as in primaryTraverseTree, taken around this node's Ln.
	dist_conc_grad_num = (dist_conc_dr-dist_conc_dl)/0.002;


        // Every visited node stores a point; the threshold below only decides whether to go
        // deeper.
        node.concListExh.add( new ConcentrationDataExh(t, prox_conc, dist_conc, prox_conc_grad_num, dist_conc_grad_num) );  //save back in the node points

        // Here the threshold compares against this node's entry value prox_conc, not against Cif.
        if ( (dist_conc > 0.01 * prox_conc) && (dist_conc > 0.00001) ) {
            secondaryTraverseTree( node.left );
            secondaryTraverseTree( node.right );
        }
        dist_conc = parent_dist_conc;
        dist_conc_grad = parent_dist_conc_grad;
        dist_conc_grad_num = parent_dist_conc_grad_num;
        fD_l = parent_fD_l;
    }


    /**
     * Profile value from an effective coefficient D, made of particle diffusion plus a dispersion
     * term 0.26 * mean velocity * diameter, with z = (Ln - frontdist)/(2*sqrt(D*(time - t_end))).
     * time must exceed t_end, because Math.sqrt of a negative value gives NaN.
     */
    public double compErrorFunction(double Ln, double frontdist, double time, double t_end, double growthDiam_d_exh, double velocity1, double velocity2, double length, double diameter) {
        double nu = 181e-6;
        double slip = slip_coeff(growthDiam_d_exh);
        double D = 4.045744e-14*slip/(3*Math.PI*nu*growthDiam_d_exh);

        double veloc_aver = (velocity1 + velocity2) / 2.;
        double p = 0.26;

        D = D + p * veloc_aver * diameter;


        double z = (Ln - frontdist) / (2. * Math.sqrt((D * (time - t_end))));
        // This local t shadows the time field and is only the polynomial variable.
        double t = 1. / (1. + 0.5 * z);                                  //Chebyshev approximation of erfc

        // Example: at Ln == frontdist, z = 0 and t = 1, and the exponent terms sum to about 0, so
        // the result is about 1; it falls toward 0 as z grows.
        double compErrorFunction =  t * Math.exp(-z*z - 1.26551223 + t * (1.00002368 + t * ( 0.37409196 + t * ( 0.09678418 + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587 + t * (-0.82215223 + t * 0.17087277))))))))) ;

        //error function is 1 - compErrorFunction

        return compErrorFunction;
    }

    /**
     * Derivative of erfc(z) with respect to Ln: -2/sqrt(pi)*exp(-z^2) times dz/dLn =
     * 1/(2*sqrt(D*(t - t_end))), which simplifies to the line below. It uses the exact
     * exponential, so it can differ slightly from differences of the polynomial approximation.
     */
    public double dERFCdX(double Ln, double frontdist, double t, double t_end, double growthDiam_d_exh, double velocity1, double velocity2, double length, double diameter) {
        double nu = 181e-6;
        double slip = slip_coeff(growthDiam_d_exh);

        double D = 4.045744e-14*slip/(3*Math.PI*nu*growthDiam_d_exh);

        double veloc_aver = (velocity1 + velocity2) / 2.;
        double p = 0.26;

        D = D + p * veloc_aver * diameter;

        double z = (Ln - frontdist) / (2. * Math.sqrt(D * (t - t_end)));
        double dERFC = -Math.exp(-Math.pow(z, 2)) / Math.sqrt (Math.PI * D * (t - t_end));

        return dERFC;

    }


    /**
     * Cunningham slip correction, 1 + 2*A*Unv/d with A = alpha + beta*exp(-gama*d/(2*Unv)).
     * Example: diam = 1e-4 scales to 1, exp(-8.27) ≈ 0.00026, A ≈ 1.2601, and the result is about
     * 1.165; smaller diameters give larger values.
     */
    private double slip_coeff (double diam) {
        double Unv, A;
	Unv = 0.0653;
        double alpha = 1.26, beta = 0.45, gama = 1.08;

        diam = diam * 10000;                                          //scale diameter to the units of Unv
        A = alpha + beta * Math.exp(-gama * diam / (2 * Unv));
        return 1 + 2 * A * Unv / diam;
    }


    /**
     * Returns the sedimentation efficiency for one branch. Only the upper bound is clamped, at
     * the end.
     */
    public double sedimentation(TreeNode node) {
        double ave_velocity, sigma, gama, s1, vs, pen, ret, al1, al2, s0, ss, ss0, ssg; //initialize local variables

        ave_velocity = (node.velocity_p_inh + node.velocity_d_inh)/2.;


        double theta = node.data.getgravityangle();

        double sedimentation_efficiency;

        boolean cloud = Particle.getCloud();
	// Forcing the flag off here means vs always comes from the Stokes settling expression in the
	// else branch.
	cloud=false;


        if (cloud) {
            final double d = dp;
            final double mu = nu;
            final double g = this.g;
            final double rho_csp = 1.12;

            double N = Particle.getConcentration()/(1e12*Particle.getdensity() *  Math.PI * Math.pow(d,3)/6);
            double Ci = node.concentration_d_exh * N;

            double phi = Math.PI * Math.pow(d,3) * Ci / 6;
            double dc = 2*node.getCloudRadius();
            double chi = dc/d;

            double alpha = 2 / ( -1 + Math.sqrt(  (8-3*phi)/(9*phi) )  );
            double ax = alpha*chi;
            double Fc = chi / ( 1 / (1-Math.tanh(ax)/ax) + 3 / (2*Math.pow(ax,2)) );
            double rho_air = 1.222e-3;

            vs = phi * Math.pow(chi,3) / Fc * (rho_csp - rho_air) * Math.pow(d,2) * g * slip_coeff(d) / (18 * mu);

        } else {
    	    // Stokes settling velocity with slip: rhop * g * dp^2 * Cc / (18 * nu).
    	    vs = rhop * g * Math.pow(dp, 2) * Cc / (18 * nu);
	}

        // Exact floating-point compare: only an angle of exactly plus or minus pi/2 takes this
        // early exit.
        if (Math.abs(theta)==Math.PI/2.) {
            sedimentation_efficiency = 0;
            return sedimentation_efficiency;                     // if no gravity return 0.
        }

        //given particle velocity
        double cs, sn;
        cs = Math.cos(Math.abs(theta));    //make sure that theta is positive
        sn = Math.sin(Math.abs(theta));
        //note that theta is taken between the axis of the tube and the gravity vector
        //branches are considered to be straight and circular
        gama = 3. * vs * node.data.getlength() * cs / (4. * ave_velocity * node.data.getdiameter());   //this is gama squared
        gama = Math.pow(Math.abs(gama), 2./3.);
        // gama and sigma are both divided by the same factor built from the settling component
        // along the axis; only the opposing-gravity branch reads them.
        gama /= (1. - vs * Math.abs(sn) / (2. * ave_velocity));

        sigma = vs * Math.abs(sn) / (6. * ave_velocity);
        sigma  = sigma /(1. - vs * Math.abs(sn) / (2. * ave_velocity));

        if (sigma>1.) sigma = 1.; else if (sigma<0.) sigma = 0.;   //in principle this should not happen

        // al1 and al2 are angle limits just below pi/2 that choose between the opposing-gravity
        // formulas.
        al1 = Math.PI/2.- node.data.getdiameter() * Math.sqrt(2. * vs / (3. * ave_velocity)) / (9. * node.data.getlength());
        al2 = Math.PI/2.- vs * node.data.getdiameter() / (16. * ave_velocity * node.data.getlength());

        // The sign of theta selects the model. A negative angle is made positive in the else branch.
        if (theta>=0.) {  //gravity is helping sedimentation

            // In this case the result depends only on s1. Example: theta = 0 and 3*vs*L/(4*u*D) =
            // 0.125 give s1 = 0.5, then 1 - 2*(pi/3)/pi = 1/3 plus 0.866*(0.5 - 1)/pi ≈ -0.138,
            // about 0.196. At s1 = 1 the result is exactly 1.
            s1 = 3. * vs * node.data.getlength() * Math.cos(Math.abs(theta)) / (4. * ave_velocity * node.data.getdiameter());
            s1 /= (1. + 3 * vs * Math.sin(Math.abs(theta)) / (4. * ave_velocity));
            s1 = Math.pow(s1, 1./3.);
            if (s1>1.) s1 = 1.; //cap at 1.0
            sedimentation_efficiency = 1. - 2. * Math.asin(Math.sqrt(1- s1 * s1)) / Math.PI;
            sedimentation_efficiency += Math.sqrt(1 - s1 * s1) * (3. * vs * node.data.getlength() * Math.cos(Math.abs(theta)) / (ave_velocity * node.data.getdiameter()) - s1 * (2. + vs * Math.sin(theta) / ave_velocity)) / (Math.PI * (1 + vs * Math.sin(theta) / ave_velocity));

        } else {//gravity is opposing transport

            theta = -theta;
            // Three regimes by angle size: up to al1, between al1 and al2, and above al2, where
            // the result is 0.
            if (theta<=al1)
                {
                    // Clamping gama here, and sigma earlier, to [0,1] keeps the square roots and
                    // arcsines below on valid arguments.
                    if (gama>1.) gama = 1.; else if(gama<0.) gama=0.;
                    pen = 2 * (Math.sqrt(gama) * Math.sqrt((1. - gama)) *(1. - 2*gama) + Math.asin(Math.sqrt((1. - gama))))   / Math.PI;

                    ret = 1. - (3. * Math.sqrt(sigma) * Math.sqrt((1. - sigma)) + Math.asin(Math.sqrt((1. - sigma)))
                           + (1 - 9 * sigma * sigma)* Math.asin(Math.sqrt((1. - sigma ) / (1.+ 3*sigma)))) / Math.PI;
                    sedimentation_efficiency = 1. - pen - ret;
		    
                }
            else
                {
                    if (gama<0.) gama = 0.;
                    if (theta<=al2)
                        {
                            s0 = vs * node.data.getdiameter() * Math.sin(theta) * Math.sin(theta);
                            s0 /= (16. * ave_velocity * node.data.getlength() * Math.cos(theta));
                            if((vs * Math.sin(theta) / ave_velocity)<0.)
                                {
                                    // Prints the message and the branch generation, then ends the
                                    // JVM with status 1; callers get no exception.
                                    System.out.println("Illegal arg for sqrt (3) C");
				    System.out.println(node.data.getGeneration());
                                    System.exit(1);
                                }
                            s0 -= Math.sqrt(vs * Math.sin(theta) / (6. * ave_velocity)) / 16.;
                            s0 += (7 * node.data.getlength() * Math.cos(theta) / (4 * node.data.getdiameter() * Math.sin(theta)));
                            if (s0>1.) s0 = 1.;
                            if (s0<-1.)
                                {
                                    System.out.println("Illegal arg for sqrt (4)");
                                    System.exit(1);
                                }
                            // ss, ss0 and ssg are clamped so that sqrt and asin get valid
                            // arguments.
                            ss = s0*s0 - 3 * sigma / (1. + 3 * sigma);
                            if (ss<0.) ss = 0.;
                            ss0 = 1. - s0 * s0;
                            if (ss0<-1.) ss0 = -1.; if (ss0>1.) ss0 = 1.;
                            ssg = (1 + 3 * sigma) *  ss0;
                            if (ssg<-1.) ssg = -1.;  if (ssg>1.) ssg = 1.;
                            sedimentation_efficiency = (1. + 3 * sigma)  * Math.sqrt(ss0) * (s0+ 4 * Math.pow(gama, 1.5) / Math.sqrt(1. + 3 * sigma) - Math.sqrt(ss)) / Math.PI;
                            sedimentation_efficiency = sedimentation_efficiency + (1 - 9 * sigma * sigma) * Math.asin(Math.sqrt(ss0)) / Math.PI - Math.asin(Math.sqrt(ssg)) / Math.PI;

                        } else {
                            sedimentation_efficiency = 0.;
                        }
                }
        }
        if (sedimentation_efficiency>1.) sedimentation_efficiency = 1.;  //     cap efficiency at 1.0
        return sedimentation_efficiency;
    }

    /**
     * Impaction loss at the bifurcation entering this branch, using the parent's diameter and
     * distal inhalation velocity, so node must have a parent. The result is clamped to [0,1].
     */
    public double impaction(TreeNode node) {
        double rhof = 1.205e-3;  //gm/cm^3  or equivalently (kg/m^3)*10^-3
        double f0, f1, g, Re, Re_crt, Stk, eff, s, c;

        eff = 0.;
        double ratio = node.data.getdiameter()/node.parent.data.getdiameter();
        // Example: a child 0.8 times the parent's diameter gives 0.8, and a wider child counts as
        // 1.
        if (ratio>1.) ratio = 1.;//cannot be larger than one
        s = Math.sin(node.data.getbifurcationangle());
        c = Math.cos(node.data.getbifurcationangle());
        f0 = Math.PI * (1 - 0.25 * ratio * ratio) - (15.0*Math.PI/4.0-8.0) * ratio * ratio * c * c / 3.;


        f1 = 1 -((ratio * ratio)) / 3. + (Math.PI - 11.0/3.0) * ratio * ratio * c * c - ratio * ratio * s / 3;
        f1 = f1  + (2.0/3.0-Math.PI/8.0)* Math.pow(ratio,4)  * c * c +  0.2* Math.pow(ratio,4) * s * s +  (6.0-15.0*Math.PI/8.0)* Math.pow(ratio * c,4);
        f1 = f1 + (7.0/15.0-Math.PI/8.0) * Math.pow(ratio,4) * s * s * c * c ;


        // This geometric factor is used only for species outside the named list.
        g = 8. * s * f1 / ratio / f0;
        Re = rhof * node.parent.data.getdiameter() * node.parent.velocity_d_inh / nu;
        // The cube root of the parent's Reynolds number scales the empirical species fit.
        Re_crt =  Math.pow(Re,1.0/3.);


        if ( Particle.getCloud() == true ) {
            double d = dp;
            final double rho_csp = 1.12;

            double N = Particle.getConcentration()/(1e12*Particle.getdensity() *  Math.PI * Math.pow(d,3)/6);
            double Ci = node.concentration_d_exh * N;

            double phi = Math.PI * Math.pow(d,3) * Ci / 6;
            double dc = 2*node.getCloudRadius();
            double chi = dc/d;

            double alpha = 2 / ( -1 + Math.sqrt(  (8-3*phi)/(9*phi) )  );
            double ax = alpha*chi;
            double Fc = chi / ( 1 / (1-Math.tanh(ax)/ax) + 3 / (2*Math.pow(ax,2)) );
            double rho_air = 1.222e-3;

            Stk = phi * Math.pow(chi,3) / Fc * Cc *(rho_csp - rho_air) * dp*dp*node.parent.velocity_d_inh/(18*nu*node.parent.data.getdiameter());
        } else {
            // Stokes number based on the parent's diameter and velocity.
            Stk = Cc*rhop*dp*dp*node.parent.velocity_d_inh/(18*nu*node.parent.data.getdiameter());  //same units as g
        }


        // The species name is matched case-insensitively against a fixed list. Those species use
        // an empirical fit in Stk, split at 0.04 and scaled by Re^(1/3) and the sine of the
        // bifurcation angle; any other species uses g * Stk.
        if (SPECIES.Species.toUpperCase().equals("HUMANSYMMETRIC") || SPECIES.Species.toUpperCase().equals("CHILDSYMMETRIC") || SPECIES.Species.toUpperCase().equals("HUMANLIMITED") || SPECIES.Species.toUpperCase().equals("HUMANDISEASE") || SPECIES.Species.toUpperCase().equals("CHILDLIMITED") || SPECIES.Species.toUpperCase().equals("HUMANSTOCHASTIC") ||  SPECIES.Species.toUpperCase().equals("RHESUS")) {
            if (Stk<0.040) eff = 0.000654*Math.exp(55.7*Math.pow(Stk,0.954))*Re_crt*s;
            else eff = (0.19 - 0.193*Math.exp(-9.5* Math.pow(Stk, 1.565)))*Re_crt*s;
        } else {
            eff = g * Stk;
        }

        if(eff>1.0) eff = 1.0;
        if(eff<0.0) eff = 0.0;
        return eff;
    }

    /**
     * fraction changes only the mean velocity: 0 gives velocity_d_exh and 1 gives the mean of the
     * distal and proximal exhalation velocities. The full branch length is used in both cases.
     */
    public double diffusion(TreeNode node, double fraction) {
        double ave_velocity, lamda, diff_coeff, delta, peclet, diffusion_efficiency, a2, a3;

        ave_velocity = 0.5*(2*node.velocity_d_exh + fraction*(node.velocity_p_exh-node.velocity_d_exh));
        // Same particle diffusion form as in compErrorFunction, built on the slip coefficient for
        // dp but without the dispersion term.
        diff_coeff = 4.045744e-14*slip_coeffField()/(3*Math.PI*nu*dp);

        final double d = dp;
        double N = Particle.getConcentration()/(1e12*Particle.getdensity() *  Math.PI * Math.pow(d,3)/6);
        double Ci = node.concentration_d_exh * N;

        double phi = Math.PI * Math.pow(d,3) * Ci / 6;
        double dc = 2*node.getCloudRadius();
        double chi = dc/d;

        // These cloud terms are evaluated even with the cloud model off. Only Fc is used, and only
        // when the cloud model is on.
        double alpha = 2 / ( -1 + Math.sqrt(  (8-3*phi)/(9*phi) )  );
        double ax = alpha*chi;
        double Fc = chi / ( 1 / (1-Math.tanh(ax)/ax) + 3 / (2*Math.pow(ax,2)) );


        if ( Particle.getCloud() == true ) {
            diff_coeff = diff_coeff / Fc;
        }


        // lamda and delta are algebraically equal, since 4*(d/2)^2 = d^2.
        lamda = node.data.getlength() * diff_coeff/(ave_velocity * Math.pow(node.data.getdiameter(),2));
        // At lamda = 0 this gives 1 - 0.9994 = 0.0006, and it rises toward 1 as lamda grows.
        diffusion_efficiency = 1 - 0.819* Math.exp(-14.63*lamda) - 0.097*Math.exp(-89.22*lamda) - 0.0325*Math.exp(-228*lamda)  - 0.0509*Math.exp(-125.9*Math.pow(lamda, 2./3.));
        peclet = 2*ave_velocity*node.data.getdiameter()/2.0/diff_coeff;   //peclet will not tell you if cloud effects are important - need to correct for cloud effects
        delta = diff_coeff*node.data.getlength()/(4*ave_velocity * Math.pow((node.data.getdiameter()/2), 2));


        a2 = 2.965; a3 = .568;
        // Between 1e-9 and 1e-4 a power law replaces the series. Example: delta = 1e-6 gives 2.965
        // * (1e-6)^0.568 ≈ 0.00116.
        if ((delta>Math.pow(10,-9)) && (delta<Math.pow(10,-4))) diffusion_efficiency = a2*(Math.pow(delta,a3));

        // Only the lower bound is clamped here.
        if (diffusion_efficiency<0.) diffusion_efficiency = 0.;

        return diffusion_efficiency;

    }

    /**
     * Returns the slip coefficient computed once for dp when the object was built.
     */
    private double slip_coeffField() {
        return Cc;
    }


}
