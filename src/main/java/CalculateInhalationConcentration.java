import java.io.PrintStream;

public class CalculateInhalationConcentration {
	private double proximalTime, distalTime, currentTime,  initialTime, frontDistance, initialConcentration;
	private int timeSteps, globalTimeStep;
	private double proximalConcentration, distalConcentration, frontConc, proximalConcentrationGradient,
		distalConcentrationGradient, proxConcGradNumerical, distConcGradNumerical, erfcDerivative;
	private double previousLosses, currentLossesBehind, currentLossesAhead, subsequentLosses, erfc;
	private double gravity = BreathingParameters.getGravity();
	private double density = Particle.getdensity();
	private double diameter = Particle.getdiameter();
	private double viscosity = 0.00018100;
	/**
	 * Field initializers run in declaration order, so diameter must stay declared above this line.
	 * If diameter were still 0.0 here, slip_coeff would divide by zero and slip would be infinite.
	 */
	private double slip = slip_coeff(diameter);
        //distal concentration of the current airway, carried into the next airway
	private double currentAirwayDistConc = 0.0; 
	private PrintStream out;
	private double velocity1;
	private double velocity2;
	private double airwayLength;
	private double airwayDiameter;

    /**
     * initialTime becomes the time origin of the dispersion term in compErrorFunction. currentTime
     * must be greater than it for the square root there to be real and non-zero.
     */
    public CalculateInhalationConcentration(TreeNode root, int time_steps, PrintStream fid) {
//! Constructor
// Arguments:
// 	root:	root node of tree
// 	time_steps:	number of numerical time steps per airway
// 	fid:	stream receiving the concentration output
//! initializations 
		initialConcentration = root.concentration_p_inh;
		initialTime = root.time_p_inh;
		proximalTime = root.time_p_inh;
		distalTime = root.time_d_inh;
		timeSteps = time_steps;
		globalTimeStep = 0;
		frontDistance = 0.0;
		out=fid;
    }//constructor


    public void primaryTraverseTree(TreeNode p) {
    //traverses tree tracking mass fraction which remains in bolus of inhaled air
    //  Cout = Cin * Pi * (1-G) * (1-S) * (1-D)

        if (p == null) return;
        // The cloud radius must be set before any loss function runs, because their cloud branches
        // read getCloudRadius(). Example: parent radius 1.0, diameter ratio 0.5 and exponent 1
        // give 0.5. The root scales from the oral diameter, which is twice getOralRadius().
        if (p.parent != null) {
                p.setCloudRadius(
                                p.parent.getCloudRadius()
                                        *
                                        Math.pow((p.data.getdiameter()
                                                /
                                                p.parent.data.getdiameter())
                                        ,BreathingParameters.getCloudExp()));

        } else {
                p.setCloudRadius(
                                BreathingParameters.getCloudRadius() *
                                Math.pow((p.data.getdiameter()/(BreathingParameters.getOralRadius()*2.0)), BreathingParameters.getCloudExp()));

        }

        proximalTime = p.time_p_inh;
        distalTime = p.time_d_inh;
        currentTime = proximalTime;

        // Only the root writes an extra entry at currentTime == time_p_inh before its step loop. A
        // non-root airway takes its inlet from currentAirwayDistConc, which is its parent's last
        // distal value, reduced by impaction at this branch.
        if (p.parent == null) //root
        {
                //inlet
                proximalConcentration = p.concentration_p_inh;
                previousLosses = 1.0;		//previous losses
                currentLossesBehind = 1.0;	//losses
                currentLossesAhead = (1.0-p.diffusion_efficiency);	//losses
                subsequentLosses = 1.0;		//losses
                //outlet
                velocity1 = p.velocity_p_inh;
                velocity2 = p.velocity_d_inh;
                airwayLength = p.data.getVisLength();
                airwayDiameter = p.data.getdiameter();

                erfc = compErrorFunction(p.getLn(),
                                                frontDistance, currentTime, initialTime, p.growthDiam_p_inh,
                                                velocity1, velocity2, airwayLength, airwayDiameter);


                distalConcentration = initialConcentration * previousLosses * currentLossesBehind * currentLossesAhead * subsequentLosses * erfc;
                frontConc = initialConcentration * previousLosses * currentLossesBehind;
                p.concList.add( new ConcentrationData(currentTime, proximalConcentration, distalConcentration, 0.0, 0.0) );


                out.println(
                                frontDistance + " " + p.data.getGeneration() + " " + currentTime + " " + proximalConcentration
                                                + " " + frontConc + " " + distalConcentration
                                                + " " + p.data.getlobe()
                );
                // The bolus is passed on only while distal is above 1% of proximal and above 1e-5
                // absolute. For example, proximal 0.5 and distal 0.004 stops the walk, since 0.004
                // < 0.005.
                if (distalConcentration > 0.01 * proximalConcentration && distalConcentration > 0.00001) {
                        secondaryTraverseTree(p.left);
                        secondaryTraverseTree(p.right);
                }
        } else 
        {
                //inhale into airway
                proximalConcentration = currentAirwayDistConc*(1.0-impaction(p));
        }
	
        // secondaryTraverseTree overwrites the proximalConcentration field, so this airway's inlet
        // value is kept here and restored at the start of every time step.
        double currentAirwayProxConc = proximalConcentration; //save to set for each step
        // currentTime steps linearly from just after time_p_inh to exactly time_d_inh. For
        // example, times 0 to 0.2 with 4 steps give 0.05, 0.1, 0.15 and 0.2. With timeSteps <= 0
        // the loop body never runs.
        for (int i = 1; i <= timeSteps; i++) {
                // FLOW PATTERN OF AIR WITHIN AIRWAY
                velocity1 = p.velocity_p_inh;
                velocity2 = p.velocity_d_inh;
                airwayLength = p.data.getVisLength();
                airwayDiameter = p.data.getdiameter();


                //CURRENTTIME BASED ON NODE TIME INTERVAL
                currentTime = p.time_p_inh + (p.time_d_inh - p.time_p_inh) * i / timeSteps;

                //find convective front position for current time
                double frontDistanceFraction = p.velocity_p_inh/(p.velocity_d_inh - p.velocity_p_inh)
                                *p.data.getlength()*( Math.exp(((p.velocity_d_inh - p.velocity_p_inh)/p.data.getlength())
                                                                                *(currentTime - p.time_p_inh)) -1.0 );
                //adjust front distance to last value
                if ( i == timeSteps )
                {
                        // The fraction above solves dx/dt = v_p + (v_d - v_p)x/L, so
                        // velocity_d_inh must differ from velocity_p_inh. Equal velocities give
                        // infinity times zero, which is NaN. On the last step the front is set to
                        // the full length so it ends exactly at the outlet.
                        frontDistanceFraction = p.data.getlength();
                }

                if (p.parent == null)
                {
                        frontDistance = frontDistanceFraction;
                }else
                {
                        // A child's front position is measured on from the parent's getLn(), so
                        // frontDistance is comparable with the getLn() values passed to
                        // compErrorFunction.
                        frontDistance = p.parent.getLn()+frontDistanceFraction;
                }

                // PROXIMAL CONCENTRATION //////////////////////////////////////////////////////////////
                proximalConcentration = currentAirwayProxConc;

                // NO PREVIOUS LOSSES FOR THE ROOT, ELSE PARENT LOSSES AND IMPACTION
                if (p.parent == null) 
                {
                         previousLosses = 1.0;
                } else
                {
                   // impaction dereferences p.parent, so it is reached only for non-root airways.
                   previousLosses = p.parent.getKn() * (1.0-impaction(p));
                }


                //////////////////////////////////////////////////////////////////////////
                //SET LOSSES BEHIND CONVECTIVE FRONT
                currentLossesBehind = (1.0 - sedimentation(p) * (frontDistanceFraction / p.data.getlength()))
                                                                * (1.0 - diffusion(p, frontDistanceFraction / p.data.getlength())
                                                * (frontDistanceFraction / p.data.getlength()));

                //SET LOSSES AHEAD OF CONVECTIVE FRONT
                currentLossesAhead = 1.0 - diffusion(p, frontDistanceFraction / p.data.getlength())
                                                        * (1.0 - frontDistanceFraction / p.data.getlength());
                // Each loss is weighted by the share of the airway already passed (f) or still
                // ahead (1 - f). Example with f = 0.25, S = 0.1, D = 0.2: behind = 0.975 * 0.95 =
                // 0.926 and ahead = 1 - 0.2 * 0.75 = 0.85. This copy and the next shift f by
                // 0.0001 for the numerical derivative.
                double currentLossesAhead2 = 1.0 - diffusion(p, frontDistanceFraction / p.data.getlength() - 0.0001) 
                                                                * (1.0 - ( frontDistanceFraction / p.data.getlength() - 0.0001));

                double currentLossesAhead3 = 1.0 - diffusion(p, frontDistanceFraction / p.data.getlength() + 0.0001)
                                                                * (1.0 - ( frontDistanceFraction / p.data.getlength() + 0.0001));

                //RESET SUBSEQUENT LOSSES WHEN STARTING AT PARENT
                subsequentLosses = 1.0;

                // CALCULATE CONCENTRATION ALONG THE AIRWAY AT EACH TIME STEP
                erfc = compErrorFunction(p.getLn(),
                                                frontDistance, currentTime, initialTime,
                                                p.growthDiam_p_inh,
                                                velocity1,
                                                velocity2,
                                                airwayLength,
                                                airwayDiameter);

                // erfc2 and erfc3 shift getLn() by -0.0001 and +0.0001, in step with the fraction
                // shifts in currentLossesAhead2 and currentLossesAhead3. Pre and Post are 0.0002
                // apart in total, which is the divisor of the central difference below.
                double erfc2 = compErrorFunction(p.getLn()-0.0001,
                                                frontDistance, currentTime, initialTime,
                                                p.growthDiam_p_inh,
                                                velocity1,
                                                velocity2,
                                                airwayLength,
                                                airwayDiameter);

                double erfc3 = compErrorFunction(p.getLn()+0.0001,
                                                frontDistance, currentTime, initialTime,
                                                p.growthDiam_p_inh,
                                                velocity1,
                                                velocity2,
                                                airwayLength,
                                                airwayDiameter);



                //DISTAL CONCENTRATION
                frontConc = initialConcentration * previousLosses * currentLossesBehind;

                distalConcentration = frontConc * currentLossesAhead * subsequentLosses * erfc;

                double distalConcentrationPre = frontConc * currentLossesAhead2 * subsequentLosses * erfc2;

                // erfcDerivative is set only in secondaryTraverseTree. The analytical gradient
                // below therefore uses the value left by the most recent secondary walk, or 0.0
                // before the first one.
                double distalConcentrationPost = frontConc * currentLossesAhead3 * subsequentLosses * erfc3;


                // SET SURFACE CONC GRAD DUE TO EXPONENT
                distalConcentrationGradient = frontConc * currentLossesAhead * subsequentLosses * erfcDerivative;
				//COMPUTE NUMERICAL DERIVATIVE OF DISTAL CONCENTRATION
                distConcGradNumerical = (distalConcentrationPost-distalConcentrationPre)/0.0002;
                // On the final step the fraction is exactly 1.0. A forward difference over 0.0001,
                // between Post and the unshifted distal value, replaces the central one.
                if ( i == timeSteps )
                {
                	distConcGradNumerical = (distalConcentrationPost-distalConcentration)/0.0001;
                }
                //STORE CONCENTRATION
                p.concList.add( new ConcentrationData(currentTime, proximalConcentration, distalConcentration,
                		0.0,
                		distConcGradNumerical
                		                ) );

                out.println(frontDistance 
                                + " "
                                + p.data.getGeneration()+
                                " " 
                                + currentTime
                                +  " "
                                + proximalConcentration
                                + " "
                                + frontConc
                                + " "
                                + distalConcentration
                                + " "
                                + p.data.getlobe()

                );


                // REPEAT WHILE LEAVING PROXIMAL CONC THE SAME
                // save concentration to save at next level
                currentAirwayDistConc = distalConcentration;
                // currentAirwayDistConc is assigned just above, before the descendants overwrite
                // distalConcentration. After the last step it holds this airway's value at
                // time_d_inh. On the final step the descendants are always visited, even when the
                // concentration is below the thresholds.
                if ((distalConcentration > 0.01*proximalConcentration && distalConcentration > 0.00001 ) 
                	|| ( i == timeSteps ) ) 
                 {
                        secondaryTraverseTree(p.left);
                        secondaryTraverseTree(p.right);
                 }
        }//for
        
        //RESTORE CONTINUING CONDITIONS
        frontDistance = p.getLn();
        // Preorder walk: the left subtree is finished completely before the right one. Recursion
        // depth equals tree depth. frontDistance is left at this airway's getLn() before
        // descending, and the right child's inlet is reset to this airway's outlet.
        primaryTraverseTree(p.left);
        currentAirwayDistConc = p.getDistConcInh();
        primaryTraverseTree(p.right);
    }//primaryTraverseTree

  /**
   * Carries the current primary time step through the descendants at the same currentTime and
   * frontDistance. It reads and overwrites the shared concentration and loss fields, and
   * restores the caller's distal values and subsequentLosses on return.
   */
  public void secondaryTraverseTree(TreeNode p) {
  //traverses tree tracking mass fraction which remains in bolus of inhaled air
  //  Cout = Cin * Pi * (1-G)
  //	 * (1-S)
  //
  
    if (p == null)
    {
            return;
    }
    
    	// using results of last section's bolus one timestep along tree
        // The caller's distal values and losses are restored on return, so both children start
        // from them.
        double parentDistalConcentration = distalConcentration, parentDistalGradient = distalConcentrationGradient,
                parentDistGradNumerical = distConcGradNumerical, parentSubsequentLosses = subsequentLosses;
        //inhale into airway
        proximalConcentration = distalConcentration*(1.0-impaction(p));
        proximalConcentrationGradient = distalConcentrationGradient * (1.0-impaction(p));
        proxConcGradNumerical = distConcGradNumerical * (1.0-impaction(p));
        
        //SET SUBSEQUENT LOSSES WHEN STARTING AT PROXIMAL END
        subsequentLosses = subsequentLosses * (1.0-impaction(p)) * (1.0-diffusion(p, 1.0));

        // subsequentLosses was multiplied just above by the impaction and full-length diffusion
        // factors. It is restored when this method returns, and each primary time step resets it
        // to 1.0.
        velocity1 = p.velocity_p_inh;
        velocity2 = p.velocity_d_inh;
        airwayLength = p.data.getVisLength();
        airwayDiameter = p.data.getdiameter();
        
        erfc = compErrorFunction(p.getLn(),
                frontDistance, currentTime, initialTime, p.growthDiam_p_inh,
                velocity1,
                velocity2,
                airwayLength,
                airwayDiameter);
        
        //NOTE assume velocity not changing near surface
        erfcDerivative = dERFCdX(p.getLn(),
                        frontDistance, currentTime, initialTime, p.growthDiam_p_inh,
                        velocity1,
                        velocity2,
                        airwayLength,
                        airwayDiameter);

        // The distal value is rebuilt from initialConcentration and the loss factors left by the
        // current primary step, not from proximalConcentration. proximalConcentration only feeds
        // the output and the stop test.
        distalConcentration = initialConcentration * previousLosses * currentLossesBehind
                                                * currentLossesAhead * subsequentLosses * erfc;
        
        // SET SURFACE CONC GRAD DUE TO EXPONENT
        distalConcentrationGradient = initialConcentration * previousLosses * currentLossesBehind
                                                * currentLossesAhead * subsequentLosses * erfcDerivative;
		//COMPUTE NUMERICAL DERIVATIVE OF DISTAL CONCENTRATION
        double distalConcentrationPre= initialConcentration * previousLosses * currentLossesBehind
                                                * currentLossesAhead * subsequentLosses * 
												compErrorFunction(p.getLn()-0.0001,
		                                                frontDistance, currentTime, initialTime, p.growthDiam_p_inh,
		                                                velocity1,
		                                                velocity2,
		                                                airwayLength,
		                                                airwayDiameter);
		double distalConcentrationPost = initialConcentration * previousLosses * currentLossesBehind
	                                            * currentLossesAhead * subsequentLosses * 
											compErrorFunction(p.getLn()+0.0001,
	                                                frontDistance, currentTime, initialTime, p.growthDiam_p_inh,
	                                                velocity1,
	                                                velocity2,
	                                                airwayLength,
	                                                airwayDiameter);
		// Central difference with getLn() shifted 0.0001 either side, 0.0002 apart in total.
		distConcGradNumerical = (distalConcentrationPost-distalConcentrationPre)/0.0002;

        
        
        //STORE CONCENTRATION
        p.concList.add( new ConcentrationData(currentTime, proximalConcentration, distalConcentration, proxConcGradNumerical, distConcGradNumerical) );

        out.println(frontDistance + " " + p.data.getGeneration() +
                        " " + currentTime +  " " +
                        proximalConcentration + " " + frontConc +  " " + distalConcentration
                        +  " " + p.data.getlobe()

        );


        if (distalConcentration > 0.01*proximalConcentration && distalConcentration > 0.00001) {
                secondaryTraverseTree(p.left);
                secondaryTraverseTree(p.right);
        }
        distalConcentration = parentDistalConcentration;
        distalConcentrationGradient = parentDistalGradient;
        distConcGradNumerical = parentDistGradNumerical;
        subsequentLosses = parentSubsequentLosses;
  }//secondaryTraverseTree
    
//////////////////////////////////////////////////////////////////////////////////
//////////////////// ERROR FN ///////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////

  ///provides approximate values of the complementary error function
  public double compErrorFunction(double airwayDistance, double frontDistance, double currentTime,
          double initialTime, double diameter, double velocity1,
          double velocity2, double airwayLength, double airwayDiameter) {
  //provides approximate values of the complementary error function
  double viscosity = 0.000181;
  // Local viscosity and slip, and the diameter parameter (the grown particle diameter passed in),
  // shadow the fields of the same names.
  double slip = slip_coeff(diameter);
  // particle diffusion coefficient
  double diffCoeff = 4.045744e-14 * slip / (3*Math.PI * viscosity * diameter);
  // Effective diffusivity is the Brownian term plus 0.7 * mean velocity * airway diameter.
  double averageVelocity = (velocity1 + velocity2) / 2.0;
  double gamma = 0.7;
  // add dispersion due to the mean flow
  diffCoeff += gamma * averageVelocity * airwayDiameter;

  // Requires diffCoeff * (currentTime - initialTime) > 0. Example: D = 0.01 and elapsed time 1
  // give sqrt = 0.1, so a distance 0.2 past the front gives q = 0.2 / 0.2 = 1.
  double qargument = (airwayDistance - frontDistance) / (2.0 * Math.sqrt(diffCoeff * (currentTime - initialTime)));
  // Rational-exponential form t * exp(-q^2 + polynomial in t) with t = 1/(1 + q/2). For q = 1, t =
  // 0.667 and the result is close to erfc(1) = 0.157.
  double t = 1.0 / (1.0 + 0.5 * qargument);
  double ans = t * Math.exp(-qargument
                  * qargument - 1.26551223 + t
                  * (1.00002368 + t
                                  * (0.37409196 + t
                                                  * (0.09678418 + t
                                                                  * (-0.18628806 + t
                                                                                  * (0.27886807 + t
                                                                                                  * (-1.13520398 + t
                           * (1.48851587 + t
          * (-0.82215223 + t
          * 0.17087277)))))))));
    return ans;
  }//compErrorFunction
  
  //////////////////////////////////////////////////////////////////////////////////
  ////////////////// DeRIVATIVE OF ERROR FN ///////////////////////////////////////////////
  //////////////////////////////////////////////////////////////////////////////////

    /* provides the slope of the approximate values of the complementary error function */

   public double dERFCdX(double airwayDistance, double frontDistance, double currentTime,
           double initialTime, double diameter, double velocity1,
           double velocity2, double airwayLength, double airwayDiameter) {

//! provides the derivative of the complementary error function

   double viscosity = 0.000181;
   // Diffusivity and qargument must stay identical to compErrorFunction so the two results refer
   // to the same profile.
   double slip = slip_coeff(diameter);
   // particle diffusion coefficient
   double diffCoeff = 4.045744e-14 * slip / (3*Math.PI * viscosity * diameter);
   double averageVelocity = (velocity1 + velocity2) / 2.0;
   double gamma = 0.7;
   // add dispersion due to the mean flow
   diffCoeff += gamma * averageVelocity * airwayDiameter;

   double qargument = (airwayDistance - frontDistance) / (2.0 * Math.sqrt(diffCoeff * (currentTime - initialTime)));
   double dERFC = -Math.exp(-Math.pow(qargument, 2.0))
		   / Math.sqrt(Math.PI * diffCoeff * (currentTime - initialTime));

   return dERFC;
   }//dERFCdX
   
  private double slip_coeff(double diam)
//! slip correction
  {
  	double d,cns;
  	final double lambda = 0.0653;		//	:       [micron]
  	final double alpha = 1.26;
  	double A;
  	final double beta=0.45;
  	final double gamma=1.08;
  	
  	// Converts diam to the micron unit of lambda. Example: 1e-4 gives d = 1, A = 1.26 + 0.45 *
  	// exp(-8.27), about 1.2601, and cns = 1 + 2 * 1.2601 * 0.0653, about 1.165.
  	d=1.e4*diam;
  	A=alpha+beta*Math.exp(-gamma*d/(2.*lambda));
  	cns=1.+2.*A*lambda/d;
  	return (cns);    
   }
     

	public double sedimentation(TreeNode p)
	// calculate sedimentation efficiency
	{
	    double velocity;	// 	:	velocity term in efficiency calculation
	    double angle;		//	:	gravity angle of branch
	    double gama;		//	:	gamma parameter in efficiency calculation
	    double sigma;		//	:	sigma parameter in efficiency calculation
	    double al1,al2;		//	:	angle parameters in efficiency calculation
	    double sedimentation_efficiency; //	:	function return value
	    double s1;		//	:	sigma parametr in efficiency calculationl ->s+
		double s0;		//	:	correction parameter for large angles
		double ss;   		//	:	terms for downward sedimentation 
		double ss0;
		double ssg;
		double pen;		//	:	downward flow correction params
		double ret;
	
/**	settling velocity	([L]/[t])*/
	    double vset;		

	    velocity = (p.velocity_p_inh + p.velocity_d_inh) / 2.0;

	    boolean cloud = Particle.getCloud();

	    //SET UP VARIABLES BASED ON WHETHER OR NOT PARTICLES TREATED AS SINGLE OR CLUSTERS
	    if ( cloud )
	    {
			// This cluster block is repeated in impaction and diffusion; all three copies must
			// change together. It needs concentration_p_inh > 0: with zero, phi is 0, alpha is 0
			// and tanh(ax)/ax is NaN, and n0^-0.1796 is infinite.
			double d = diameter;
			double mu = viscosity;
			double g = gravity;

			final double rho_csp = 1.120;									//density of a primary carbon sphere = 1120 kg/m3
			// calulate n0 for high concentration correction
			double refC = Particle.getConcentration();
			double rho_p = Particle.getdensity();
			double C = refC/(1.0e12*rho_p*Math.PI*Math.pow(d,3)/6.0);
			// substitute particle concentration
			double Ci=p.concentration_p_inh*C;

			//CALCULATE CONCENTRATION DEPENDENT FRACTAL RADIUS
			double phi=Math.PI*Math.pow(d,3)*Ci/6.0;
			double dc=2*p.getCloudRadius();
			double chi=dc/d;
			//alpha parameter
			double alpha = 2.0/(-1.0+Math.sqrt((8.0-3.0*phi)/(9.0*phi)));
			//alpha adusted based on chi
			double ax = alpha*chi;
			double Fc = chi/((1.0/(1.0-Math.tanh(ax)/ax))+3.0/(2.0*Math.pow(ax,2)));


			double n0=Particle.getConcentration()*p.concentration_p_inh; 	//cluster monomer number, 1/cm3
			n0=n0*1.0e-6;        										//concentration normalized to 10^6 monomers per cm3 of air
			// Example: n0 = 1 after normalization gives fc = 10^0.85739, about 7.2.
			double fc=Math.pow(10.0,0.85739)*Math.pow(n0,-0.1796);	//correction to fractal radius
			Fc=fc*Fc;

			final double rho_air = 1.222e-3; //g/cm3									//air density = std air at 20C in g/cm3
			vset=(phi*Math.pow(chi,3.0)/Fc)*(rho_csp-rho_air)*Math.pow(d,2.0)*g*slip_coeff(d)/(18.0*mu);  //set particle cloud settling velocity
	    } else
	    {
			//STANDARD EXPRESSION OF VSET
			vset = density * gravity * Math.pow(diameter,2.0) * slip / (18.0 * viscosity);
	    }
	
	    // Exact floating-point comparison: only an angle of exactly plus or minus PI/2 takes the
	    // zero branch.
	    if (Math.abs(angle = p.data.getgravityangle()) == Math.PI/2.0)
	    {
	
	       sedimentation_efficiency=0.0;
	    } else
	    {
	       double cs=Math.cos(Math.abs(angle));
	   	   double sn=Math.sin(Math.abs(angle));
		   gama=(3.0*vset*p.data.getlength()*cs)/((4.0*velocity)*p.data.getdiameter());
		   gama=Math.pow(Math.abs(gama),2.0/3.0)/(1.0-vset*Math.abs(sn)/(2.0*velocity));
		   sigma=vset*Math.abs(sn)/(6.0*velocity)/(1.0-vset*Math.abs(sn)/(2.0*velocity));
		   // sigma is clamped to [0, 1] to keep sqrt(1 - sigma) and sqrt(sigma) real below.
		   if (sigma > 1.0)
		   {
			   sigma=1.0;
		   } else if (sigma < 0.0)
		   {
			   sigma=0.0;
		   }
		   //SET TERMINAL ANGLES FOR GRAVITY EFFECT SETTLING TERM
		   al1=Math.PI/2.0-p.data.getdiameter()*Math.sqrt(2.0*vset/(3.0*velocity))/(9.0*p.data.getlength());
		   al2=Math.PI/2.0-vset*p.data.getdiameter()/(16.0*velocity*p.data.getlength());
	       if (angle >= 0.0)
	       {
		            //s+ parameter
		            s1 = 3.0*vset*p.data.getlength()*Math.cos(Math.abs(angle))
		                            /(4.0*velocity*p.data.getdiameter());
		            s1 = s1/(1.0+3.0*vset*Math.sin(Math.abs(angle))
		                            /(4.0*velocity));
		            s1=Math.pow(s1,1./3.);
		            // The cap at 1 keeps sqrt(1 - s1*s1) real.
		            if (s1>1.0)
		            {
		                     s1=1.0;
		            }
		            sedimentation_efficiency=1.0-2.0*Math.asin(Math.sqrt(1.0-s1*s1))/Math.PI
		                            +Math.sqrt(1.0-s1*s1)*(3.0*vset*p.data.getlength()*Math.cos(Math.abs(angle))/(velocity*p.data.getdiameter())
		                            -s1*(2.0+vset*Math.sin(angle)/velocity))/(Math.PI*(1.0+vset*Math.sin(angle)/velocity));
	        } else
	        {
	        	//negative gravity angle: reverse angle sign
           	   angle=-angle;
           	   // Beyond al1 the second formula applies, and beyond al2 sedimentation is zero.
           	   if (angle <= al1)
               {
                             if (gama > 1.0)
                             {
                                 gama=1.0;
                             }else if (gama < 0.0)
                             {
                                 gama=0.0;
                             }
                             pen=2.0*(Math.sqrt(gama)*Math.sqrt(1.0-gama)*(1.0-2.0*gama)+Math.asin(Math.sqrt(1.0-gama)))/Math.PI;
                             ret=1.0-(3.0*Math.sqrt(sigma)*Math.sqrt(1.0-sigma)+Math.asin(Math.sqrt(1.0-sigma))
                                 		+(1.0-9.0*sigma*sigma)*Math.asin(Math.sqrt((1.0-sigma)/(1.0+3.0*sigma))))/Math.PI;
                             sedimentation_efficiency=1.0-pen-ret;
               } else
               {
                              if (gama < 0.0)
                              {
                                 gama=0.0;
                              }
                              if (angle <= al2)
                              {
                                             s0=vset*p.data.getdiameter()*Math.sin(angle)*Math.sin(angle)/
                                                                                       (16.0*velocity*p.data.getlength()*Math.cos(angle));
                                             if (vset*Math.sin(angle)/velocity <0.0)
                                             {
                                                          // System.exit ends the whole program, not just this
                                                          // calculation.
                                                          System.out.println("Illegal arg for sqrt (3) F");
                                                          System.out.println(p.data.getGeneration());
                                                          System.exit(1);
                                             }
                                             s0=s0-Math.sqrt(vset*Math.sin(angle)/(6.0*velocity))/16.0;
                                             s0=s0+7.0*p.data.getlength()*Math.cos(angle)/(4.0*p.data.getdiameter()*Math.sin(angle));
                                             if (s0 > 1.0)
                                             {
                                                 s0=1.0;
                                             }
                                             if (s0 < -1.0)
                                             {
                                                 System.out.println("Illegal arg for sqrt (4)");
                                                 System.exit(1);
                                             }
                                             ss=s0*s0-(3.0*sigma)/(1.0+3.0*sigma);   //argument of Sqrt[]
                                             if (ss<0.0)
                                             {
                                                  ss=0.0;
                                             }
                                             ss0=1.0-s0*s0;
                                             if (ss0< -1.0)
                                             {
                                                  ss0= -1.0;
                                             }
                                             if (ss0 > 1.0)
                                             {
                                                  ss0=1.0;
                                             }
                                             ssg=(1.0+3.0*sigma)*ss0;
                                             if (ssg< -1.0)
                                             {
                                                  ssg= -1.0;
                                             }
                                             if (ssg > 1.0)
                                             {
                                                  ssg=1.0;
                                             }
                                             sedimentation_efficiency=(1.0+3.0*sigma)*Math.sqrt(ss0)*
                                             						(s0+4.0*Math.pow(gama,3.0/2.0)/Math.sqrt(1.0+3.0*sigma)-Math.sqrt(ss))/Math.PI;
                                             sedimentation_efficiency=sedimentation_efficiency+(1.0-9.0*sigma*sigma)*
                                                                      Math.asin(Math.sqrt(ss0))/Math.PI-Math.asin(Math.sqrt(ssg))/Math.PI;
                              } else
                              {
                                            sedimentation_efficiency=0.0;

                              }
               }
	        }//if +gravity angle
	    }//if vertical airway, 90deg
	
	    // Capped only from above.
	    if (sedimentation_efficiency > 1.0)
	    {
	    	sedimentation_efficiency=1.0;
	    }
	
	    return (sedimentation_efficiency);
	}//sedimentation

    public double impaction(TreeNode p)
    //impaction efficiency
    	    {
    	    	    double a2 = 0.19;
    	    	    // correction factor
    	    	    double alpha_param = 0.193;
    	    	    double impaction_efficiency;	//		:	function return value
    	    	    double ratio;			// 	:	ratio of child to parent diam
    	    	    double f0;			//	:	add angle/Re depend terms in impaction efficiency calculation
    	    	    double f1;
    	    	    double g;				//	:	alpha parameter in impaction efficiency calculation

    	    	    double air_density = 0.00120500;       // 	:       density of air g/cm^3 at standard temperature and pressure
    	    	    double Re;			//	:	terms for Re and stokes # in impaction efficiency calculation
    	    	    double Re_crt;			// powered Re number
    	    	    double stokes_number;
    	    	    double s,c;			//	:	sine and cosine of branch bifurcation angle

    	    	    impaction_efficiency=0.0;
    	    	    // ratio is capped at 1, so a child wider than its parent is treated as equal.
    	    	    ratio=p.data.getdiameter()/p.parent.data.getdiameter();
    	    	    if (ratio > 1.0)
    	    	    {
    	    	          ratio=1.0;
    	    	    }
    	    	
    	    	    s=Math.sin(p.data.getbifurcationangle());
    	    	    c=Math.cos(p.data.getbifurcationangle());
    	    	    f0=Math.PI*(1.0-0.25*ratio*ratio)-(15.0*Math.PI/4.0-8.0)*ratio*ratio*c*c/3.0;
    	    	    f1=1.0-ratio*ratio/3.0+(Math.PI-11.0/3.0)*ratio*ratio*c*c-
    	    	               ratio*ratio*s/3.0+ (2.0/3.0-Math.PI/8.0)*Math.pow(ratio,4.0)*c*c+
    	    	               0.2*Math.pow(ratio,4.0)*s*s+(6.0-15.0*Math.PI/8.0)*Math.pow(ratio*c,4.0)+
    	    	               (7.0/15.0-Math.PI/8.0)*Math.pow(ratio,4.0)*s*s*c*c;
    	    	    g=8.0*s*f1/ratio/f0;

    	    	    // Reynolds number uses the parent's diameter and outlet velocity with the
    	    	    // field viscosity. Re_crt is its cube root.
    	    	    Re=air_density*p.parent.data.getdiameter()*p.parent.velocity_d_inh/viscosity;
    	    	    Re_crt=Math.pow(Re,1.0/3.0);
    	    	    if (Particle.getCloud())
    	    	    {
    				double d = diameter;

    				final double rho_csp = 1.120;									//density of a primary carbon sphere = 1120 kg/m3
    				// calulate n0 for high concentration correction
    				double refC = Particle.getConcentration();
    				double rho_p = Particle.getdensity();
    				double C = refC/(1.0e12*rho_p*Math.PI*Math.pow(d,3)/6.0);
    				// substitute particle concentration
    				double Ci=p.concentration_p_inh*C;

    				//CALCULATE CONCENTRATION DEPENDENT FRACTAL RADIUS
    				double phi=Math.PI*Math.pow(d,3)*Ci/6.0;
    				double dc=2*p.getCloudRadius();
    				double chi=dc/d;
    				//alpha parameter
    				double alpha = 2.0/(-1.0+Math.sqrt((8.0-3.0*phi)/(9.0*phi)));
    				//alpha adusted based on chi
    				double ax = alpha*chi;
    				double Fc = chi/((1.0/(1.0-Math.tanh(ax)/ax))+3.0/(2.0*Math.pow(ax,2)));


    				double n0=Particle.getConcentration()*p.concentration_p_inh; 	//cluster monomer number, 1/cm3
    				n0=n0*1.0e-6;        										//concentration normalized to 10^6 monomers per cm3 of air
    				double fc=Math.pow(10.0,0.85739)*Math.pow(n0,-0.1796);	//correction to fractal radius
    				Fc=fc*Fc;

    				final double rho_air = 1.222e-3; //g/cm3									//air density = std air at 20C in g/cm3
    				stokes_number = (phi*Math.pow(chi,3.0)/Fc)*slip*(rho_csp-rho_air)*diameter*diameter*p.parent.velocity_d_inh/(18.0*viscosity*p.parent.data.getdiameter());
    	    	    } else
    	    	    {
    	    	    	stokes_number=slip*density*diameter*diameter*p.parent.velocity_d_inh/(18.0*viscosity*p.parent.data.getdiameter());
    	    	    }

    	    	    // Case-insensitive match on the listed names. Any other species uses g *
    	    	    // stokes_number.
    	    	    if (SPECIES.Species.toUpperCase().equals("HUMANSYMMETRIC") || 
    	    	    	SPECIES.Species.toUpperCase().equals("CHILDSYMMETRIC") ||
    	    	    	SPECIES.Species.toUpperCase().equals("HUMANLIMITED") ||
    	    	    	SPECIES.Species.toUpperCase().equals("HUMANDISEASE") ||
    	    	    	SPECIES.Species.toUpperCase().equals("CHILDLIMITED") ||
    	    	    	SPECIES.Species.toUpperCase().equals("HUMANSTOCHASTIC") ||
    	    	    	SPECIES.Species.toUpperCase().equals("RHESUS"))
    	    	    {
    	    	    	// The two branches nearly meet at 0.04: about 0.0087 and 0.0085, before
    	    	    	// the Re_crt * s factor.
    	    	    	if (stokes_number < 0.04)
    	    	    	{
    	    	    		impaction_efficiency = 0.000654 * Math.exp(55.7*Math.pow(stokes_number,0.954)) * Re_crt *s;
    	    	    	} else
    	    	    	{
    	    	    		impaction_efficiency = (a2 - alpha_param * Math.exp(-9.5*Math.pow(stokes_number, 1.565))) * 
    	    	    			Re_crt * s;
    	    	    	}

    	    	    }else
    	    	    {
    	    	    	impaction_efficiency = g*stokes_number;
    	    	    }
    	    	    	
    	    	    // Clamped to [0, 1] because callers use 1.0 - impaction as a surviving
    	    	    // fraction.
    	    	    if (impaction_efficiency > 1.0)
    	    	    {
    	    	    	impaction_efficiency=1.0;
    	    	    }
    	    	    if (impaction_efficiency < 0.0)
    	    	    {
    	    	    	impaction_efficiency = 0.0;
    	    	    }
    	    	    return (impaction_efficiency);   
    }//impaction
    
    public double diffusion(TreeNode p, double distance_fraction)
    // diffusion efficiency
    	    {

    	            double velocity;	// 	:	velocity term in efficiency calculation
    	            double diff_coeff;	//	:	diffusion coefficient
    	            double lamda;		//	:	lamda parameter in efficiency calculation
    	            double peclet;		//	:	peclet parameter (obsolete)
    	            double delta;		//	:	delta parameter in efficiency calculation
    	            double a2,a3;		//	:	parameters for delta in efficiency calculation
    	            double diffusion_efficiency;	//	:	function return value

    	            // parameters in expression of delta
    	            a2=2.965;
                    a3=0.568;

                    // Mean of v_p and the velocity at fraction f. Example: v_p = 100, v_d = 200
                    // and f = 0.5 give (100 + 150) / 2 = 125.
                    velocity=(2.0*p.velocity_p_inh+(distance_fraction)*(p.velocity_d_inh-p.velocity_p_inh))/2.0;

    	    		/**	particle diffusion coefficient ([L]^2/[t])*/
    	    		diff_coeff = 4.045744e-14 * slip / (3*Math.PI * viscosity * diameter);

    	            // particle clusters diffuse more slowly than single particles:
    	            // reduce the coefficient by the fractal correction factor
    	            
    	    		if ( Particle.getCloud() )
    	    	    {
    				double d = diameter;

    				// calulate n0 for high concentration correction
    				double refC = Particle.getConcentration();
    				double rho_p = Particle.getdensity();
    				double C = refC/(1.0e12*rho_p*Math.PI*Math.pow(d,3)/6.0);
    				// substitute particle concentration
    				double Ci=p.concentration_p_inh*C;

    				//CALCULATE CONCENTRATION DEPENDENT FRACTAL RADIUS
    				double phi=Math.PI*Math.pow(d,3)*Ci/6.0;
    				double dc=2*p.getCloudRadius();
    				double chi=dc/d;
    				//alpha parameter
    				double alpha = 2.0/(-1.0+Math.sqrt((8.0-3.0*phi)/(9.0*phi)));
    				//alpha adusted based on chi
    				double ax = alpha*chi;
    				double Fc = chi/((1.0/(1.0-Math.tanh(ax)/ax))+3.0/(2.0*Math.pow(ax,2)));


    				double n0=Particle.getConcentration()*p.concentration_p_inh; 	//cluster monomer number, 1/cm3
    				n0=n0*1.0e-6;        										//concentration normalized to 10^6 monomers per cm3 of air
    				double fc=Math.pow(10.0,0.85739)*Math.pow(n0,-0.1796);	//correction to fractal radius
    				Fc=fc*Fc;
    					
    					diff_coeff = diff_coeff/Fc;
    	    	    } 
    	            
    	                      // lamda = L * D / (v * d^2). It grows with length and diffusivity.
    	                      lamda=p.data.getlength()*diff_coeff/
    	                             (velocity*Math.pow(p.data.getdiameter(),2.0));
    	                      diffusion_efficiency=1.0-0.819*Math.exp(-14.63*lamda)
    	                                            -0.097*Math.exp(-89.22*lamda)
    	                                            -0.0325*Math.exp(-228.*lamda)
    	                                            -0.0509*Math.exp(-125.9*Math.pow(lamda,2.0/3.0));
    	    
    	                      // Floor at 0 because callers use 1 - diffusion as a surviving
    	                      // fraction.
    	                      if (diffusion_efficiency < 0.0)
    	                      {
    	                           diffusion_efficiency=0.0;
    	                      }
    	      
    	                      peclet=(2.0*velocity*p.data.getdiameter()/2.0)/diff_coeff;
    	                      // Since 4 * (d/2)^2 = d^2, delta equals lamda numerically.
    	                      delta=diff_coeff*p.data.getlength()/
    	                                (4.0*velocity*Math.pow(p.data.getdiameter()/2.0,2.0));
    	      
    	                      // Both bounds are exclusive. Example: delta = 1e-6 gives 2.965 *
    	                      // 1e-6^0.568, about 0.00116.
    	                      if (delta > Math.pow(10.0,-9.0) && delta < Math.pow(10.0,-4.0))
    	                      {
    	           				diffusion_efficiency = a2 * Math.pow(delta,a3);
    	                      }

    	    	    return (diffusion_efficiency);
    }//diffusion
    
} // END CLASS CalculateInhalationConcentration
