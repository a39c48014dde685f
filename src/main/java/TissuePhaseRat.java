/*
 * Computes the concentration of an inhaled species in the tissue layer that lines one airway
 * segment. The constructor reads the segment's geometry, flow, deposition efficiencies and the
 * static Particle and BreathingParameters values, and sets the tissue thickness from the
 * generation. It then derives the surface concentration C0 from air-side and tissue-side mass
 * transfer coefficients built from truncated series. getTissueConc uses those fields to advance
 * the depth profile by one implicit time step with a Jama linear solve, writes into the caller's
 * array and prints profile lines. The constructor must run first, and compound-2 runs rewrite Kf,
 * Km and Vmax as they go.
 */
import Jama.Matrix;

import java.io.PrintStream;

public class TissuePhaseRat
{
  /**
   * tissueConc is replaced in the constructor by the caller's array, so getTissueConc updates that
   * same array in place and returns it.
   */
  double deltaT, tissueConc[] = new double[501];
  
  /**
   * Set at the end of the constructor to the tissue-side surface value, or zero when time equals
   * t0; the vapor branch of getTissueConc holds the surface at this value.
   */
  double C0; //concentration in comparment C
  /**
   * Field initializers run before the constructor body, so Particle and BreathingParameters must
   * already hold their values when an instance is created.
   */
  double P_t_a = Particle.getPartitionCoeff(); //tissue-to-air partition coeff - tissue:air phases
  double P_a_t = 1.0/P_t_a; //air-to-tissue partition coeff - air:tissue phases
  
  /**
   * Subtracted from the last right-hand-side entry as the value beyond the deepest node; it stays
   * 0.0.
   */
  double CN = 0.0;
  /**
   * Set by getTissueConc: alpha = deltaX²/(D_t·deltaT), and beta = -(2+alpha) is the diagonal of
   * every implicit diffusion row.
   */
  double alpha, beta;
  
  double f;
  /**
   * Compound 1 rescales Kf and Vmax in the constructor, and compound 2 overwrites Kf, Km and Vmax
   * per grid depth inside getTissueConc, so afterwards they hold the deepest node's values.
   */
  double Kf = Particle.getKf();
  double Km = Particle.getKm();
  double Vmax = Particle.getVmax();

  /**
   * Replaced in the constructor by the annular tissue volume, then reset to 1.0 for compounds 0, 2
   * and 3.
   */
  double Vt = 1.0; 
  double deltaX= 0.0, H_t = 0.0, D_t = Particle.getDiffusionTissue();
  
  double initialTime;
  /**
   * 60 divided by the frequency; e.g. a frequency of 15 gives period 4.0, and an inhalation
   * fraction of 0.5 then gives Tinh 2.0.
   */
  double period = 60.0/BreathingParameters.getbreathingfrequency();
  double Tinh = BreathingParameters.getinhalationfraction()*period;
  
  double airwayConc = 0.0;
  /**
   * Field L keeps the airway length for the flux boundary in getTissueConc; the constructor's
   * local L is a different quantity.
   */
  double Q = 0.0, R = 0.0, L = 0.0;
  double eta = 0.0;
  
  PrintStream tissueOut;
  
  TreeNode currentNode;
  
  /**
   * Set only for compound 2; getTissueConc compares each node depth with it to choose between two
   * rate sets.
   */
  double delta = 0.0;
  
  /** Creates a new instance of TissuePhaseRat */
  public TissuePhaseRat(TreeNode node, double t, double [] conc, double time, double t0, PrintStream tiss)
  {
    this.deltaT = t;
    tissueConc = conc;
    initialTime = t0;
    
    // Average of the proximal and distal inhalation values scaled by the particle concentration
    // over 1000; e.g. 1.0 and 0.6 with 2000 give 1.6·2000/1000/2 = 1.6.
    airwayConc = (node.getProxConcInh() + node.getDistConcInh())*Particle.getConcentration()/1000.0/2.0; //concentration in airway
    Q = (node.flowrate_p_inh + node.flowrate_d_inh)/2.0; //average flowrate through segment
    R = node.data.getdiameter()/2.0; //radius of airway
    L = node.data.getlength(); //length of airway
    
    //calculate the collection efficiency of the node
    eta = 1.0 - (1.0 -node.diffusion_efficiency)*(1.0 - node.sedimentation_efficiency)*(1.0 - node.impaction_efficiency);
    
    tissueOut = tiss;
    currentNode = node;
    
    // Thickness falls linearly from 0.004 at generation 1 to 0.004 - 16·0.003/17 ≈ 0.001176 at
    // generation 17, and is 0.001 beyond.
    if(node.data.getGeneration() <= 17)
      H_t = 0.004 - (node.data.getGeneration()-1)*0.003 /17;
    else
      H_t = 0.001;
    
      // 500 intervals across the thickness; generation 1 gives 0.000008.
      deltaX = H_t / 500.0; //grid spacing through the tissue depth
   
      // Annulus area times length: π·((R+H_t)² - R²)·L = π·L·H_t·(2R+H_t).
      Vt = Math.PI * node.data.getlength() * H_t * (2.0 * R + H_t); //available tissue volume
      Vt /= 1.0E6; //conversion from cc to m3
      
      double SA = node.data.getsurfacearea(); /** surface area of node **/
      int compound = Particle.getCompound();
      // Compound 1 keeps the computed Vt, scales Vmax by surface area and Kf by area over volume
      // in the original units (Vt·1.0E6 undoes the conversion); compounds not listed keep the
      // computed Vt unchanged.
      switch(compound)
      {
        case 0:
          Vt = 1.0;
          break;
          
        case 1:
          Vmax *= SA;
          Kf = Kf*SA/(Vt*1.0E6);
          break;
          
        case 2:
          //overwrite Vt
          Vt = 1.0;
          //overwrite the depth of significant penetration
          if(node.data.getalv_vol() <= 0.0)
          {
            // Without alveolar volume the depth is fixed by generation; otherwise the whole tissue
            // thickness counts.
            if(node.data.getGeneration() <= 8)
              delta = 0.0066;
            else
              delta = 0.0021;
          }
          else
          {
            delta = H_t;
          }
          break;
          
        case 3:
          Vt = 1.0;
          break;
      }
    
  //determine the boundary condition at tissue-air interface
  //concentration @ x = 0 in the tissue exposed to the uniform airway concentration due to equilibrium @ tissue-air interface
    
  //calculate value of mass transfer coeff across air side of at tissue-air interface
    double D_a = Particle.getDiffusionAir(); //diff. coeff. of particle in air
    // This local R equals the field R; the later local L shadows the field L, so the airway length
    // used by getTissueConc is untouched.
    double R = node.data.getdiameter()/2.0; //airway radius
    double U = (node.velocity_p_inh + node.velocity_d_inh)/2.0; //average velocity through segment
    // h = Sh·D_a/d with d = 2R and Sh = 0.0777·(U·d/D_a)^0.726 + 5.7, so with zero velocity Sh is
    // 5.7.
    double h = (0.0777*Math.pow(2.0*U*R/D_a, 0.726) + 5.7)*D_a/(2.0*R); //mass transfer coeff. in airways

  
  //;calculate value of mass transfer coeff. through tissue side (L or K_t)
    double C_a_t, C_t_a, Kt;

//calculate value of mass transfer coeff. in tissue side for Fick's Law
    double L = Math.sqrt(D_t * Kf) * (1.0 + Math.exp(-2.0 * Math.sqrt(Kf/D_t)*H_t))
            /(1.0 - Math.exp(-2.0 * Math.sqrt(Kf/D_t)*H_t)); 
    // (1+e^{-2x})/(1-e^{-2x}) is coth(x), so L = sqrt(D_t·Kf)·coth(sqrt(Kf/D_t)·H_t); C0 is
    // reassigned twice more, and only the value from C_t_a remains.
    C0 = h/(h*P_a_t + L)*airwayConc;

//calculate value of C0
//calculate value of mass transfer coeff. in tissue side using unsteady solution for Fick's Law

    L = 0.0;
    double summation = 0.0;
            
    // Each pass rebuilds L from the running summation, so after the last of 51 terms L holds the
    // full series; the n = 0 term adds nothing because it is multiplied by n.
    for(int n = 0; n <= 50; n++)
    {
      double lambda = Math.sqrt(Math.pow(n*Math.PI,2.0)*D_t/ Math.pow(H_t,2.0) + Kf);
      double I = n*Math.PI*D_t/(Kf*H_t);
      I /= (1.0 + Math.pow(n * Math.PI/H_t, 2.0) * D_t / Kf);
      I *= (1.0 - Math.exp(-2.0 * Math.sqrt(Kf/D_t) * H_t));
      summation += n*I*Math.exp(-Math.pow(lambda,2.0)*(time - t0));
      L = P_t_a*D_t/(1.0 - Math.exp(-2.0*Math.sqrt(Kf/D_t)*H_t))*
              (Math.sqrt(Kf/D_t)*(1.0 + Math.exp(-2.0*Math.sqrt(Kf/D_t)*H_t)) + 
              2.0*Math.PI/ Math.pow(H_t,2.0)*summation);
    }
      
    C0 = h/(h + L)*P_t_a*airwayConc;
    
//;calculate value of C0 in saturable partitioning case using unsteady solution with unsteady solution
    
    double Kg = (0.0777*Math.pow(2.0*U*R/D_a, 0.726) + 5.7)*D_a/(2.0*R); //gas phase mass transfer coeff.
    
    //n summation
    summation = 0.0;
    for(int n = 0; n <= 50; n++)
    {
      double In = n*Math.PI*D_t/(H_t*Kf);
      In = In/(1.0 + Math.pow(n*Math.PI/H_t, 2.0)*D_t/Kf);
      
      summation += n*In/(Math.pow(n*Math.PI/H_t, 2.0) * D_t + Kf)*
              (Math.exp(-(Math.pow(n*Math.PI/H_t, 2.0) * D_t + Kf)*time)
               - Math.exp(-(Math.pow(n*Math.PI/H_t, 2.0) * D_t + Kf)*t0));
    }
      
    // Same coth factor as above; the time correction is applied only when time > t0, which keeps
    // (time - t0) out of a zero denominator.
    Kt = D_t*P_t_a*Math.sqrt(Kf/D_t)*(1.0 + Math.exp(-2.0*Math.sqrt(Kf/D_t)*H_t));
    Kt /= (1.0 - Math.exp(-2.0*Math.sqrt(Kf/D_t)*H_t));
   
    if(time > t0)
      Kt -= 2*Math.PI*D_t*P_t_a/(Math.pow(H_t,2.0)*(time-t0))*summation; 
    
        //;this deals with saturable partitioning in the airway
    double Kfbar = Kf + Vmax/(Km + Vt); //used in calculating Kt from unified model solution
    double C_b_a = Vmax/(Kfbar*Vt); //concentration at saturation point in air-tissue phases
    double lambda = 0.0;  //;used in unified model solution for Kt
    
    double Ktbar, Ktbar1, Ktbar2, deltaT, tStar;
  
    tStar = 0.5;
    deltaT = 1.0;
  
  //calculate the amount of time to go from 0% to 95%
    tStar = time - Vt*Km*Math.log(0.95)/Vmax;

    Ktbar = 0.0;
    Ktbar1 = 0.0;
    Ktbar2 = 0.0;

//calculate Kt for a non-saturable time
    if(time <= tStar)
    {
      //;n summation
      summation = 0.0;
      for(int n = 0; n <=50; n++)
      {
        double Inbar = 2*n*Math.PI*D_t/(Math.pow(H_t,2.0)*Kfbar+Math.pow(n*Math.PI,2.0)*D_t);
        double gamma2 = Math.pow(n*Math.PI,2.0)*D_t/Math.pow(H_t,2.0) + Kf;
        double gamma2bar = gamma2 + Vmax/(Km + Vt);    
        summation += n*Inbar/gamma2bar*(Math.exp(-gamma2bar*tStar)-
           Math.exp(-gamma2bar*time));
      }
    
      // Same coth form as Kt but with the enlarged rate Kfbar in place of Kf.
      Ktbar = P_t_a*Math.sqrt(Kfbar*D_t)*(1/Math.tanh(Math.sqrt(Kfbar/D_t)*H_t));
      Ktbar -= Math.PI*D_t*P_t_a/(H_t*(tStar-time))*summation;
      // Gas and tissue coefficients act in series, Kg·Ktbar/(Kg+Ktbar), scaled by 2/R; e.g. Kg =
      // Ktbar = 2 and R = 0.5 give 2/0.5·1 = 4.
      lambda = 2.0/R * (Kg * Ktbar/(Kg + Ktbar));
    }
  //calculate Kt for a saturable time
    else
    {
      double summationN1 = 0.0, summationM, summationN2 = 0.0;
 
      for(int n = 0; n <=50; n++)
      {
        double In, Inbar;
      
        In = 2*n*Math.PI*D_t/((Math.pow(H_t,2.0)*Kf+Math.pow(n*Math.PI,2.0)*D_t));
        // With Kf zero the n = 0 term is 0/0, so it is replaced by its limit 2π·D_t/H_t².
        if(Kf == 0.0 && n == 0)
          In = 2*Math.PI*D_t/Math.pow(H_t,2.0);
      
        Inbar = 2*n*Math.PI*D_t/(Math.pow(H_t,2.0)*Kfbar+Math.pow(n*Math.PI,2.0)*D_t);
        double gamma2 = Math.pow(n*Math.PI,2.0)*D_t/Math.pow(H_t,2.0) + Kf;
        double gamma2bar = gamma2 + Vmax/(Km + Vt);    
      
        double An2 = (1.0 - Math.pow(-1.0,n))*(Inbar - 2.0/(n*Math.PI*H_t));
        // At n = 0 the factor 2/(nπH_t) is infinite and 0·∞ is NaN, so the term is set to zero
        // directly.
        if(n == 0) 
          An2 = 0.0;
      
      //two summations inside simulate the effect of the m-summation inside an.
        summationM = 0.0;
      //m summation
        for(int m = 0; m <=50; m++)
        {
          double Im = 2*m*Math.PI*D_t/((Math.pow(H_t,2.0)*Kf+Math.pow(m*Math.PI,2.0)*D_t));
          if(Kf == 0.0 && m == 0)
            Im = 2*Math.PI*D_t/Math.pow(H_t,2.0);
        
          double gamma2m = Math.pow(m*Math.PI,2.0)*D_t/Math.pow(H_t,2.0) + Kf;
     	  double  gamma2barm = gamma2m + Vmax/(Km + Vt);
        
          // summationM depends only on m, so every n sees the same value.
          summationM += Im*Math.exp(-gamma2barm*tStar);
        }
          double An1 = In + summationM - Inbar;
      
        // With Kf zero and n = 0, gamma2 is zero, so the division by gamma2 and the factor n are
        // dropped.
        if(n == 0 && Kf == 0.0)
          summationN1 += An1*(1.0 - Math.exp(-gamma2*(Tinh-tStar)));
        else
          summationN1 += n*An1/gamma2*(1.0 - Math.exp(-gamma2*(Tinh-tStar)));
      
        if(n == 0 && Kf == 0.0)
          summationN2 += An2*(1.0 - Math.exp(-gamma2*(Tinh-tStar)));
        else
          summationN2 += n*An2/gamma2*(1.0 - Math.exp(-gamma2*(Tinh-tStar)));

      } //go to next n
      // With Kf zero the coth term is 0·∞, so both coefficients start from zero and only the
      // series parts are added.
      if(Kf == 0.0)
      {
        Ktbar1 = 0.0; Ktbar2 = 0.0;
      }
      else
      {
        Ktbar1 = P_t_a*Math.sqrt(Kf*D_t)*(1.0/Math.tanh(Math.sqrt(Kf/D_t)*H_t));
        Ktbar2 = P_t_a*Math.sqrt(Kf*D_t)*(1.0/Math.tanh(Math.sqrt(Kf/D_t)*H_t));
      }
      Ktbar1 += Math.PI*D_t*P_t_a/(H_t*(Tinh-tStar))*summationN1;
      Ktbar2 += Math.PI*D_t*P_t_a/(H_t*(Tinh-tStar))*summationN2;

      double lambda1 = 2.0/R * (Kg * Ktbar1/(Kg + Ktbar1));
      double lambda2 = 2.0/R * (Kg * Ktbar2/(Kg + Ktbar2));
      lambda = lambda1 + lambda2;
      Ktbar = Ktbar1 + Ktbar2;
    } //end of if then
  
  // Air-side interface concentration from the series resistance; with no first-order or saturable
  // uptake the whole airway concentration reaches the surface.
  C_a_t = Kg/(Kg+Ktbar)*airwayConc;
  if(Vmax == 0.0 && Kf == 0.0)
    C_a_t = airwayConc;
  
  C_t_a = P_t_a* C_a_t;
  // Partitioning converts the air-side value to the tissue side; at the starting time the surface
  // is taken as empty.
  C0 = C_t_a;
  if(time == t0)
    C0 = 0.0;
  }
  
  /**
   * Advances the profile one backward-Euler step: each row is C[i-1] + beta·C[i] + C[i+1] = rhs,
   * with the reaction terms evaluated from the previous step's values on the right side.
   */
  public double [] getTissueConc(double time)
  { 
    if(!Particle.getVapor())
    {
      alpha = Math.pow(deltaX,2.0)/(D_t * deltaT);
      beta = -(2.0 + alpha);
      CN = 0.0;
      int seg = 500;
      //tridiagonal solver using jama utility
      Matrix A = new Matrix(seg,seg);
      Matrix b = new Matrix(seg,1);

      //first row carries the flux condition at the tissue surface
      A.set(0,0, -1.0);
      // Row 0 is C[1] - C[0] = gamma·deltaX, a forward difference fixing the surface slope at
      // gamma.
      A.set(0,1, 1.0);
      for(int i = 1; i < seg; i++)
      {
        A.set(i,i,beta);
        if(i>=1)
          A.set(i, i-1, 1.0);
        if(i<seg-1)
          A.set(i, i+1, 1.0);
      }

      // Deposited rate eta·Q·airwayConc spread over the wall area 2π·R·L and divided by D_t gives
      // the concentration gradient at the surface.
      double gamma = -eta*Q*airwayConc/(2.0*Math.PI*R*D_t*L);
      b.set(0,0,gamma*deltaX);

      for(int i = 1; i < seg-1; i++)
      {
        if(Particle.getCompound() == 2)
        {
          if(deltaX*i <= delta)
          {
            Kf = 0.03573; Km = 1320.0; Vmax = 441.0;
          }
          else
          {
            Kf = 0.01103; Vmax = 0.0;
          }
        }
        // -alpha·C[i] plus the first-order and Michaelis–Menten uptake terms; when Vmax is zero
        // the saturable term is dropped, which also avoids 0/0 when Km + C[i] is zero.
        f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t + Vmax/Vt*Math.pow(deltaX,2.0)/((Km + tissueConc[i])*D_t))*tissueConc[i];
        if(Vmax == 0.0)
          f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t)*tissueConc[i];

        b.set(i,0,f);
      }

      if(Particle.getCompound() == 2)
      {
        if(deltaX*(seg-1) <= delta)
        {
          Kf = 0.03573; Km = 1320.0; Vmax = 441.0;
        }
        else
        {
          Kf = 0.01103; Vmax = 0.0;
        }
      }
      f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t + Vmax/Vt*Math.pow(deltaX,2.0)/((Km + tissueConc[seg-1])*D_t))*tissueConc[seg-1];
      if(Vmax == 0.0)
        f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t)*tissueConc[seg-1];

      b.set(seg-1,0,f-CN);
      Matrix x = new Matrix(seg,1);

      try
      {
        // Jama solves the square system by LU on a dense 500×500 matrix each call; a singular
        // matrix throws, and the handler zeroes the result and prints the diagonal.
        x = A.solve(b);
      }
      catch (Exception e)
      {
        System.out.println("Exception: " + e);
        for(int i = 0; i < seg; i++)
        {
          x.set(i,0,0.0);
          System.out.println(A.get(i,i));
        }
      }

      // Results fill indices 0 to 499 of the shared array, one printed line per node, then a blank
      // line ends the profile.
      for(int i = 0; i < seg; i++)
      {
        tissueConc[i] = x.get(i,0);
        tissueOut.println(time + " " + currentNode.data.getGeneration() + " " + deltaX*i + " " + tissueConc[i]);
      }
      tissueOut.println();
    
    }
    else
    {
      alpha = Math.pow(deltaX,2.0)/(D_t * deltaT);
      beta = -(2.0 + alpha);
    
      // Unknown j stands for tissueConc[j+1], so the array needs at least 502 elements because the
      // last row reads tissueConc[501].
      int seg = 501;
      //tridiagonal solver using jama utility
      Matrix A = new Matrix(seg,seg);
      Matrix b = new Matrix(seg,1);
    
      //set-up tridiagonal matrix
      for(int i = 0; i < seg; i++)
      {
        A.set(i,i,beta);
        if(i>=1)
          A.set(i, i-1, 1.0);
        if(i<seg-1)
          A.set(i, i+1, 1.0);
      }
      if(Particle.getCompound() == 2)
      {
        if(deltaX*0.0 <= delta)
        {
          Kf = 0.03573; Km = 1320.0; Vmax = 441.0;
        }
        else
        {
          Kf = 0.01103; Vmax = 0.0;
        }
       }
      double Kfbar = Kf + Vmax/(Km*Vt);
     double f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t + Vmax/Vt*Math.pow(deltaX,2.0)/((Km + tissueConc[1])*D_t))*tissueConc[1];
       if(Vmax == 0.0)
         f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t)*tissueConc[1];
       // C0 is the known value at the node before the first unknown, so it moves to the right
       // side.
       b.set(0,0,f-C0);
       
      //set-up center section
      for(int i = 1; i < seg-1; i++)
      {
        if(Particle.getCompound() == 2)
        {
          if(deltaX*i <= delta)
          {
            Kf = 0.03573; Km = 1320.0; Vmax = 441.0;
          }
          else
          {
            Kf = 0.01103; Vmax = 0.0;
          }
        }
       Kfbar = Kf + Vmax/(Km*Vt);
       f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t + Vmax/Vt*Math.pow(deltaX,2.0)/((Km + tissueConc[i+1])*D_t))*tissueConc[i+1];
         if(Vmax == 0.0)
           f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t)*tissueConc[i+1];
       b.set(i,0,f);
      }
      //set-up far-right section
      if(Particle.getCompound() == 2)
      {
        if(deltaX*(seg-1) <= delta)
        {
          Kf = 0.03573; Km = 1320.0; Vmax = 441.0;
        }
        else
        {
          Kf = 0.01103; Vmax = 0.0;
        }
      }
      Kfbar = Kf + Vmax/(Km*Vt);
      f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t + Vmax/Vt*Math.pow(deltaX,2.0)/((Km + tissueConc[seg])*D_t))*tissueConc[seg];
      if(Vmax == 0.0)
        f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t)*tissueConc[seg];
         
      b.set(seg-1,0,f-CN);
           
      Matrix x = new Matrix(seg,1);
      
      try
      {
       x = A.solve(b);
      }
      catch (Exception e)
      {
         System.out.println("Exception: " + e);
         for(int i = 0; i < seg; i++)
         {
           x.set(i,0,0.0);
           System.out.println(A.get(i,i));
         }
       }
      
       // second ADE solution
    
       seg = 500;
       Matrix D = new Matrix(seg,seg);
       Matrix c = new Matrix(seg,1);
      
       for(int i = 0; i < seg; i++)
       {
         D.set(i,i, beta);
         if(i >= 1)
           D.set(i,i-1, 1.0);
         if(i < seg-1)
         {
           D.set(i,i+1, 1.0);
         }
       
         if(i == seg-1)
         {
           D.set(i,i, -2.0/(4.0 + beta));
         }
       }
 
       f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t + Vmax/Vt*Math.pow(deltaX,2.0)/((Km + tissueConc[1])*D_t))*tissueConc[1];
       if(Vmax == 0.0)
         f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t)*tissueConc[1];
       c.set(0,0,f-C0);
       
     
       for(int i = 1; i < seg-1; i++)
       {
          f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t + Vmax/Vt*Math.pow(deltaX,2.0)/((Km + tissueConc[i+1])*D_t))*tissueConc[i+1];
          if(Vmax == 0.0)
            f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t)*tissueConc[i+1];
       
          c.set(i,0,f);
       }
       f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t + Vmax/Vt*Math.pow(deltaX,2.0)/((Km + tissueConc[seg-1])*D_t))*tissueConc[seg-1];
       if(Vmax == 0.0)
         f = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t)*tissueConc[seg-1];
       double f2 = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t + Vmax/Vt*Math.pow(deltaX,2.0)/((Km + tissueConc[seg-2])*D_t))*tissueConc[seg-2];
       if(Vmax == 0.0)
         f2 = (-alpha + Kf*Math.pow(deltaX,2.0)/D_t)*tissueConc[seg-2];
       c.set(seg-1,0,f/(4.0+beta));

       Matrix y = new Matrix(seg,1);
       
       try
       {
         // A failed solve leaves y at zero without printing anything.
         y = D.solve(c);
       }

       catch (Exception e)
       {
        for(int i = 0; i < seg; i++)
         {
           y.set(i,0,0.0);
         }
       }
       
       seg = 501;
      for(int i = 0; i < seg; i++)
      {
        // Index 1 receives the surface value C0 and later indices the solved values; index 0 is
        // not written in this branch.
        if(i == 0)
          tissueConc[i+1] = C0;
        else if(i < seg)
          tissueConc[i+1] = x.get(i,0);
        
        Kfbar = Kf + Vmax/(Km*Vt);
 
        // sinh(a(H_t - x))/sinh(aH_t)·C0 with a = sqrt(Kfbar/D_t): it equals C0 at the surface and
        // 0 at depth H_t.
        double Ct = C0*(Math.exp(Math.sqrt(Kfbar/D_t)*(H_t - deltaX*i))-Math.exp(-Math.sqrt(Kfbar/D_t)*(H_t - deltaX*i)))
                /(Math.exp(Math.sqrt(Kfbar/D_t)*H_t)-Math.exp(-Math.sqrt(Kfbar/D_t)*H_t));
        // The argument is depth over 2·sqrt(D_t·elapsed time), so elapsed time must be positive
        // for it to be finite.
        double erfc = compErrorFunction(deltaX*i/(2.0*Math.sqrt(D_t*(time - initialTime))));
        double Ct2 = C0*Math.exp(-Kfbar*(time - initialTime))*erfc;
       
        double summation = 0.0;
       
          for(int m = 0; m<= 400; m++)
        {
           double Im = m*Math.PI*D_t/(H_t*Kfbar);
           Im /= (1.0 + Math.pow(m*Math.PI/H_t,2.0)*D_t/Kfbar); 
           double gamma2 = Math.pow(m*Math.PI/H_t,2.0) * D_t + Kfbar; 
           summation += Im*Math.exp(-gamma2*(time-initialTime))*Math.sin(m*Math.PI*deltaX*i/H_t);
        }
	double C_a_t = C0/P_t_a;
        
        double CtUnsteady = Math.exp(-Math.sqrt(Kfbar/D_t)*deltaX*i) - Math.exp(-Math.sqrt(Kfbar/D_t)*(2.0*H_t - deltaX*i));
        CtUnsteady /= (1.0 - Math.exp(-2.0*Math.sqrt(Kfbar/D_t)*H_t));
        CtUnsteady = (CtUnsteady - summation)*C0;
         
        // Fixed at 0.08 here, independent of the constructor's tStar.
        double tStar = 0.08;
  
          //calculate Ct for a saturable time
       
        double summationN1 = 0.0, summationM, summationN2 = 0.0;
 
       for(int k = 0; k <=50; k++)
       {
         double In, Inbar;
      
         In = 2*k*Math.PI*D_t/((Math.pow(H_t,2.0)*Kf+Math.pow(k*Math.PI,2.0)*D_t));
         if(Kf == 0.0 && k == 0)
           In = 2*Math.PI*D_t/Math.pow(H_t,2.0);
      
         Inbar = 2*k*Math.PI*D_t/(Math.pow(H_t,2.0)*Kfbar+Math.pow(k*Math.PI,2.0)*D_t);
         double gamma2 = Math.pow(k*Math.PI,2.0)*D_t/Math.pow(H_t,2.0) + Kf;
         double gamma2bar = gamma2 + Vmax/(Km + Vt);    
      
         double An2 = (1.0 - Math.pow(-1.0,k))*(Inbar - 2.0/(k*Math.PI*H_t));
         
         if(k == 0) 
           An2 = 0.0;
      
         //two summations inside simulate the effect of the m-summation inside an.
         summationM = 0.0;
         //m summation
         for(int m = 0; m <=50; m++)
         {
           double Im = 2*m*Math.PI*D_t/((Math.pow(H_t,2.0)*Kfbar+Math.pow(m*Math.PI,2.0)*D_t));
           if(Kf == 0.0 && m == 0)
             Im = 2*Math.PI*D_t/Math.pow(H_t,2.0);
        
           double gamma2m = Math.pow(m*Math.PI,2.0)*D_t/Math.pow(H_t,2.0) + Kf;
     	   double  gamma2barm = gamma2m + Vmax/(Km + Vt);
        
           summationM += Im*Math.exp(-gamma2barm*tStar);
         }
         double An1 = In + summationM - Inbar;
      
         if(k == 0 && Kf == 0.0)
           summationN1 += An1*Math.exp(-gamma2*(time-tStar))*Math.sin(k*Math.PI*deltaX*i/H_t);
         else
           summationN1 += An1*Math.exp(-gamma2*(time-tStar))*Math.sin(k*Math.PI*deltaX*i/H_t);
      
         if(k == 0 && Kf == 0.0)
           summationN2 += An2*Math.exp(-gamma2*(time-tStar))*Math.sin(k*Math.PI*deltaX*i/H_t);
         else
           summationN2 += An2*Math.exp(-gamma2*(time-tStar))*Math.sin(k*Math.PI*deltaX*i/H_t);
     } //go to next n
     double CtSaturable = Math.exp(-Math.sqrt(Kf/D_t)*deltaX*i) - Math.exp(-Math.sqrt(Kf/D_t)*(2.0*H_t - deltaX*i));
     CtSaturable /= (1.0 - Math.exp(-2.0*Math.sqrt(Kf/D_t)*H_t));
     CtSaturable = (CtSaturable - summationN1)*C0;
     
     double CtSaturable2 = Math.exp(-Math.sqrt(Kf/D_t)*deltaX*i) - Math.exp(-Math.sqrt(Kf/D_t)*(2.0*H_t - deltaX*i));
     CtSaturable2 /= (1.0 - Math.exp(-2.0*Math.sqrt(Kf/D_t)*H_t));
     CtSaturable2 += (Math.exp(-Math.sqrt(Kf/D_t)*(H_t - deltaX*i)) - Math.exp(-Math.sqrt(Kf/D_t)*(H_t + deltaX*i)))/(1.0 - Math.exp(-2.0*Math.sqrt(Kf/D_t)*H_t));
     CtSaturable2 = (CtSaturable2 - summationN2 - 1.0)*Vmax/(Kf*Vt); 
        CtSaturable += CtSaturable2;
       
       if(i == 0)
       {
         //cubic interpolation for near surface regions
         double y0 = tissueConc[1];
         double y1 = x.get(1,0);
         double y2 = x.get(2,0);
         double y3 = x.get(3,0);
         
         double a0 = y0;
         // Coefficients of the cubic through (0,y0), (1,y1), (2,y2), (3,y3) in grid spacings; at
         // xx = 1 the y0, y2 and y3 weights sum to zero and the y1 weight to one.
         double a1 = -11.0/6.0*y0 + 3.0*y1 - 1.5*y2 + 1.0/3.0*y3;
         double a2 = y0 - 2.5*y1 + 2.0*y2 - 0.5*y3;
         double a3 = -1.0/6.0*y0 + 0.5*y1 - 0.5*y2 + 1.0/6.0*y3;
         
         double xx;
         double [] early = new double[10];
         // Ten points from depth 0 to 0.9·deltaX refine the steep region before the first solved
         // node.
         for(int j = 0; j < 10; j++)
         {
           xx = j/10.0;
           early[j] = a3*Math.pow(xx,3.0) + a2*Math.pow(xx,2.0) + a1*xx + a0;
           tissueOut.println(time + " " + currentNode.data.getGeneration() + " " + deltaX*(i+xx) + " " + early[j]);
         }
       }
       else if(i <= 50)
       {
         // Only nodes 1 to 50 are printed, i.e. the top tenth of the thickness.
         tissueOut.println(time + " " + currentNode.data.getGeneration() + " " + deltaX*i + " " + tissueConc[i+1]);
       }
       
       // The clamp runs after printing, so the output may show a negative value that the array no
       // longer holds.
       if(tissueConc[i+1] < 0.0)
         tissueConc[i+1] = 0.0;
  }
   }
  return tissueConc;
      
}

  /**
   * Uses local H_t and deltaX on the solve's 500-step grid, leaving the fields alone. Index 0 maps
   * to one spacing deep, e.g. 0.000008 for generation 1.
   */
  public double getTissueDepth(int i, TreeNode node)
  {
    /* Given an index along the tissue, i, return the depth associated with that index */
    double H_t, deltaX;
    if(node.data.getGeneration() <= 17)
      H_t = 0.004 - (node.data.getGeneration()-1)*0.003 /17;
    else
      H_t = 0.001;
    deltaX = H_t / 500.0; //grid spacing through the tissue depth
    
    return (i+1)*deltaX;
    
  }
  /**
   * Approximates the complementary error function with t = 1/(1 + x/2); at x = 0 the coefficients
   * nearly cancel and the result is about 1.00000003. No absolute value is taken, so it expects x
   * ≥ 0.
   */
  public double compErrorFunction(double x)
  {
    double t = 1.0/(1.0 + 0.5*x);
    double y = t*Math.exp(-x*x-1.26551223+t*(1.00002368+t*
                (0.37409196+t*(0.09678418+t*(-0.18628806+t*
                (0.27886807+t*(-1.13520398+t*(1.48851587+t* 
                (-0.82215223+t*0.17087277))))))))); 
    return y;
  }
}
