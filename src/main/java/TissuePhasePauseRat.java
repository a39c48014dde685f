/*
 * Models one tissue row under an airway node from the end of inhalation (initialTime is set to
 * Tinh). The constructor turns the node's inhaled concentration, flow and geometry into a surface
 * concentration C0. getTissueConc then advances the concentration profile through the tissue depth
 * by one implicit time step. The constructor must run first because it fixes the grid (500 steps
 * across thickness H_t), the time step, the airway concentration and, for compound 2, the depth
 * delta at which reaction parameters switch. Non-vapor particles enter through a flux boundary
 * driven by the airway concentration, vapors through the fixed surface value C0. Each step solves
 * a tridiagonal system with Jama, writes into the caller's array in place and prints
 * depth–concentration lines, while the compound-2 path reassigns the Kf, Km and Vmax fields point
 * by point, so their values carry over between calls.
 */
import Jama.Matrix;

import java.io.PrintStream;

import static java.lang.Math.exp;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/*
*  This class returns the concentration profile in the tissue from a given 
*  airway generation.
*  deltaT is the time step size and conc is the set of tissue 
*  concentrations at the previous time step.
*/
public class TissuePhasePauseRat {
    /**
     * Time step passed to the constructor; with deltaX it sets alpha = deltaX²/(D_t·deltaT) in
     * getTissueConc.
     */
    double deltaT;
    /**
     * Replaced in the constructor by the caller's array, which must hold at least 500 entries
     * because both branches of getTissueConc index up to 499.
     */
    double[] tissueConc = new double[12];
    double C0; //concentration at basement membrane
    double P_t_a = Particle.getPartitionCoeff();
    double P_a_t = 1/P_t_a;
    /**
     * Enters the last row of each system as f − CN; both branches leave it at zero.
     */
    double CN = 0; //concentration at the end of the tissue row
    double alpha;
    double beta;
    double f;
    double Kf = Particle.getKf();
    double Km = Particle.getKm();
    double Vmax = Particle.getVmax();
    double Vt = 1;
    double deltaX = 0;
    double H_t = 0;
    double D_t = Particle.getDiffusionTissue();
    double initialTime;
    /**
     * Seconds per breath with frequency per minute: 20 breaths per minute gives 3.
     */
    double period = 60/BreathingParameters.getbreathingfrequency();
    double Tinh = BreathingParameters.getinhalationfraction()*period;
    /**
     * Exhalation time is what remains after inhalation and pause: period 3, inhalation fraction
     * 0.4 and pause fraction 0.1 give 1.5.
     */
    double Texh = (1-BreathingParameters.getinhalationfraction()-BreathingParameters.getpausefraction())*period;
    double airwayConc = 0;
    double Q = 0;
    double R = 0;
    /**
     * Holds the airway length; the constructor's later L is a separate local, so this value
     * reaches the flux term in getTissueConc.
     */
    double L = 0;
    double eta = 0;
    double delta = 0; //alveolar transition depth
    PrintStream tissueOut;
    TreeNode currentNode;
    
    public TissuePhasePauseRat(TreeNode node, double t, double[] conc, double time,
                               double t0, double pauseConc, PrintStream tiss) {
        
        tissueOut = tiss;
        currentNode = node;
        // Cut-off time for the airway concentration: the full period minus Texh scaled by
        // time_d_inh/Tinh.
        double frontTime = (period - (node.time_d_inh/Tinh)*Texh);        
        if(time<frontTime){
            // Mean of the proximal and distal inhalation concentrations (the /2), scaled by the
            // particle concentration over 1000, then ramped linearly from full at time = Tinh to
            // zero at frontTime; with Tinh 0.4, frontTime 1.0 and time 0.7 the factor is 0.3/0.6 =
            // 0.5.
            airwayConc = (node.getProxConcInh()+node.getDistConcInh())*Particle.getConcentration()/1000/2*(frontTime-time)/(frontTime-Tinh);
        }
        else{
            airwayConc = 0;
        }
        Q = (node.flowrate_p_inh+node.flowrate_d_inh)/2;
        R = node.data.getdiameter()/2;
        L = node.data.getlength();
        // Combined capture fraction when diffusion and sedimentation act independently:
        // efficiencies 0.2 and 0.1 give 1 − 0.8·0.9 = 0.28.
        eta = 1 - (1-node.diffusion_efficiency)*(1-node.sedimentation_efficiency);
        deltaT = t;
        tissueConc = conc;
        initialTime = Tinh; // Set a new initial time at the beginning of the pause cycle
        // Vapors ignore the ramped value and use the pause concentration passed in.
        if(Particle.getVapor()){
           airwayConc = pauseConc*Particle.getConcentration()/1000;
        }
        //define tissue thickness based on the generation number
        if(node.data.getGeneration()<=17)
            H_t = 4.0E-3-3.0E-3*(node.data.getGeneration()-1)/17;  //branching airway tissue
        else
            H_t = 1.0E-3;  //alveolar duct tissue
        // Generation 1 has H_t = 4.0E-3 and deltaX = 8E-6; generation 17 has H_t ≈ 1.18E-3; deeper
        // nodes have 1.0E-3 and deltaX = 2E-6.
        deltaX = H_t/500;
        //calculate Vt from the tissue volume
        Vt = Math.PI*node.data.getlength()*H_t*(2*R+H_t);
        // The tissue is an annular shell of thickness H_t around a lumen of radius R, so the
        // volume above is π·L·((R+H_t)² − R²).
        Vt = Vt/1E6; //m^3 / cm^3
        double SA = node.data.getsurfacearea();
        int compound = Particle.getCompound();
        // Codes 0, 2 and 3 reset Vt to 1, code 1 keeps the shell volume and scales rate constants
        // by surface area, and any other code keeps the shell volume unchanged.
        switch (compound){
            case 0: Vt = 1; break;
            case 1: Vmax *= SA;
                    // Vt·1E6 undoes the division above, so Kf is scaled by surface area over the
                    // unscaled shell volume.
                    Kf = Kf*SA/(Vt*1E6);
                    break;
            case 2: Vt = 1;
                    // Nodes with alveolar volume get delta = H_t, so every grid point takes the
                    // first reaction parameter set in getTissueConc.
                    if(node.data.getalv_vol()>0){
                        delta = H_t;
                    }
                    else if(node.data.getGeneration()<=8){
                        // This depth exceeds the largest H_t (4.0E-3), so whole rows of these
                        // generations also take the first set.
                        delta = 0.66E-2; //upper bound of the alveolar transition zone
                    }
                    else{
                        // Only rows thicker than 2.1E-3 extend past it, which holds for
                        // generations 9 to 11; thinner rows lie entirely inside.
                        delta = 0.21E-2; //upper bound for acinar region
                    }
                    break;
            case 3: Vt = 1;
                    break;
        }

        double D_a = Particle.getDiffusionAir();
        R = node.data.getdiameter()/2;
        // Mean of proximal and distal inhalation velocities; the gas-side coefficients h and Kg
        // both take 5.7 + 0.0777·(2UR/D_a)^0.726 times D_a over the diameter 2R.
        double U = (node.velocity_p_inh+node.velocity_d_inh)/2;
        // Concentration at the basement membrane is the gas-tissue partition coefficient
        // multiplied by the airway surface conc
        double h = (5.7+0.0777*pow(2*U*R/D_a, 0.726))*D_a/(2*R);
        // L is the resistivity of the tissue row which depends on the generation number.
        double L = Math.sqrt(D_t*Kf)*(1+exp(-2*Math.sqrt(Kf/D_t)*H_t))/(1-exp(-2*Math.sqrt(Kf/D_t)*H_t));
        C0 = h/(h*P_a_t+L)*airwayConc;
        // Compute the unsteady-state tissue characteristic, which accounts for transient
        // behavior of the tissue concentration midway through an inhalation cycle
        L=0;
        double summation = 0;
        for(int n=0; n<=50; n++){
          double lambda = Math.sqrt(pow(n*Math.PI, 2)*D_t/pow(H_t, 2)+Kf);
          double I = (n*Math.PI*D_t/(Kf*H_t))/(1+pow(n*Math.PI/H_t, 2)*D_t/Kf)*(1-exp(-2*Math.sqrt(Kf/D_t)*H_t));
          summation += n*I*exp(-pow(lambda, 2)*(time-t0));
          L = D_t*P_t_a/(1-exp(-2*Math.sqrt(Kf/D_t)*H_t))*(Math.sqrt(Kf/D_t)*(1+exp(-2*Math.sqrt(Kf/D_t)*H_t))+2*Math.PI/pow(H_t, 2)*summation);
        }
        C0 = h/(h+L)*P_t_a*airwayConc;
        
        // Same gas-side coefficient as h; this one feeds the final surface concentration.
        double Kg = (5.7+0.0777*pow(2*U*R/D_a, 0.726))*D_a/(2*R);
        summation = 0;
        for(int n=0; n<=50; n++){
            double In = n*Math.PI*D_t/(H_t*Kf)/(1+pow(n*Math.PI/H_t, 2)*D_t/Kf);
            double gamma2 = pow(n*Math.PI/H_t, 2)*D_t+Kf;            
            summation += n*In/gamma2*(exp(-gamma2*time)-exp(-gamma2*t0));
        }
        double Kt = D_t*P_t_a*Math.sqrt(Kf/D_t)*(1+Math.exp(-2*Math.sqrt(Kf/D_t)*H_t));
        Kt /= (1-Math.exp(-2*Math.sqrt(Kf/D_t)*H_t));
        if(time>t0) Kt -= 2*Math.PI*D_t*P_t_a/(pow(H_t, 2)*(time-t0))*summation;
        
        // Effective first-order rate: with Kf 0.01, Vmax 1, Km 2 and Vt 1 it is 0.01 + 1/3 ≈
        // 0.343.
        double Kfbar = Kf+Vmax/(Km+Vt);
        double C_b_a = Vmax/(Kfbar*Vt);
        //find t* the time before which the supply and demand equation holds
        double lambda=0;
        double tStar=0.5;
        double deltaT=1;
        // log(0.95) is negative, so positive Vt, Km and Vmax put tStar after time and the first
        // branch runs: Vt 1, Km 2, Vmax 1 give tStar ≈ time + 0.103. Vmax 0 with positive Vt·Km
        // gives +Infinity, which also selects it.
        tStar = time-Vt*Km*Math.log(0.95)/Vmax;
        double Ktbar = 0;
        double Ktbar1 = 0;
        double Ktbar2 = 0;
        double Ki = 0;
        double concCorrection = 0;

        // Steady state approximation
        // This approximation ignores the underlying dynamic inertia of the 
        // tissue. Only valid when the dimensionless concentration drop from st=0 tp st=tStar is small.
        if(time<=tStar){                            
            double summationN = 0;
            // Each series is cut at modes 0 to 50; the n = 0 term vanishes here because every term
            // carries a factor n.
            for(int n=0; n<=50; n++){
              double Inbar = 2*n*Math.PI*D_t/(pow(H_t, 2)*Kfbar+pow(n*Math.PI, 2)*D_t);
              double gamma2 = pow(n*Math.PI, 2)*D_t/pow(H_t, 2)+Kf;
              double gamma2bar = gamma2 + Vmax/(Km+Vt);            
              summationN += n*Inbar/gamma2bar*(exp(-gamma2bar*tStar)-exp(-gamma2bar*time));
            }
            // Tissue-side coefficient for a reacting slab:
            // P_t_a·sqrt(Kfbar·D_t)·coth(sqrt(Kfbar/D_t)·H_t), before the transient correction.
            Ktbar = P_t_a*Math.sqrt(Kfbar*D_t)*(1 /(Math.tanh(Math.sqrt(Kfbar/D_t)*H_t)));
            // Transient correction spread over the interval between time and tStar.
            Ktbar -= Math.PI*D_t*P_t_a/(H_t*(tStar-time))*summationN;
            // No uptake correction in this branch, so concCorrection is zero and airwayConc is
            // left unchanged.
            Ki = 0;
            concCorrection = Ki/Ktbar;
            lambda = 2/R*(Kg*Ktbar/(Kg+Ktbar));            
        }else{
        // Extended to non-linearly Langmuir-Hinshelwood region
        // Uses linear approximation from st=0 to st=tStar when time>tStar
            double summationN1 = 0;
            double summationN2 = 0;
            // Double series over modes n and m; the inner m-sum does not depend on n and is
            // recomputed on each pass.
            for(int n=0; n<=50; n++){
                double In = 2*n*Math.PI*D_t/(pow(H_t, 2)*Kf+pow(n*Math.PI, 2)*D_t);
                // With Kf zero the n = 0 term is 0/0, so it is replaced by 2πD_t/H_t².
                if(Kf==0&&n==0){
                    In=2*Math.PI*D_t/pow(H_t, 2);
                }
                double Inbar = 2*n*Math.PI*D_t/(pow(H_t, 2)*Kfbar+pow(n*Math.PI, 2)*D_t);
                double gamma2 = pow(n*Math.PI, 2)*D_t/pow(H_t, 2)+Kf;
                double gamma2bar = gamma2 + Vmax/(Km+Vt);            
                double Im = 0;
                double gamma2m = 0;
                double gamma2barm = 0;
                // (1 − (−1)^n) is 0 for even n and 2 for odd n, so only odd modes contribute; n =
                // 0 would divide by zero and is forced to 0.
                double An2 = (1-pow(-1, n))*(Inbar-2/(n*Math.PI*H_t));
                if(n==0) An2 = 0;
                double summationM = 0;
                double An1 = 0;
                for(int m=0; m<=50; m++){
                    Im = 2*m*Math.PI*D_t/(pow(H_t, 2)*Kf+pow(m*Math.PI, 2)*D_t);
                    if(Kf==0&&m==0){
                        Im=2*Math.PI*D_t/pow(H_t, 2);
                    }
                    gamma2m = pow(m*Math.PI, 2)*D_t/pow(H_t, 2)+Kf;
                    gamma2barm = gamma2m + Vmax/(Km+Vt);            
                    summationM += Im*exp(-gamma2barm*tStar);
                }
                An1 = In+summationM-Inbar;               
                // With Kf zero gamma2 is zero at n = 0; this branch avoids n/gamma2 = 0/0, and its
                // term is An1·(1 − e⁰) = 0.
                if(n==0&&Kf==0) summationN1+=An1*(1-exp(-gamma2*(Tinh-tStar)));
                else summationN1+=n*An1/gamma2*(1-exp(-gamma2*(Tinh-tStar)));
                if(n==0&&Kf==0) summationN2+=An2*(1-exp(-gamma2*(Tinh-tStar)));
                else summationN2+=n*An2/gamma2*(1-exp(-gamma2*(Tinh-tStar)));
            }
            // For Kf zero, sqrt(Kf·D_t)·coth(0) would be 0·∞, so the steady parts start at zero.
            if(Kf==0){
                Ktbar1 = 0;
                Ktbar2 = 0;
            }
            else{
                Ktbar1 = P_t_a*Math.sqrt(Kf*D_t)*(1/(Math.tanh(Math.sqrt(Kf/D_t)*H_t)));
                Ktbar2 = P_t_a*Math.sqrt(Kf*D_t)*(1/(Math.tanh(Math.sqrt(Kf/D_t)*H_t)));
            }
            // Series terms are averaged over the remaining inhalation time Tinh − tStar.
            Ktbar1 += Math.PI*D_t*P_t_a/(H_t*(Tinh-tStar))*summationN1;
            Ktbar2 += Math.PI*D_t*P_t_a/(H_t*(Tinh-tStar))*summationN2;
            if(Kf==0){
                // Ki scales Ktbar2 by Vmax over the first-order rate times Vt, using Kfbar when Kf
                // is zero.
                Ki = Ktbar2*Vmax/(Kfbar*Vt);
            }
            else{
                Ki = Ktbar2*Vmax/(Kf*Vt);
            }
            // Fraction removed from airwayConc below, taken as Ki relative to Ktbar1.
            concCorrection = Ki/Ktbar1;
            double lambda1 = 2/R*(Kg*Ktbar1/(Kg+Ktbar1));
            double lambda2 = 2/R*(Kg*Ktbar2/(Kg+Ktbar2));
            lambda = lambda1+lambda2;
            Ktbar = Ktbar1 + Ktbar2;
        }
        // Only a saturable term reduces the airway concentration: a concCorrection of 0.1 lowers
        // it by 10%.
        if(Vmax>0){            
            airwayConc -= concCorrection*airwayConc;
        }
        // Gas and tissue resistances in series: Kg 3 and Ktbar 1 leave 3/4 of airwayConc at the
        // interface.
        double C_a_t = (Kg)/(Kg+Ktbar)*airwayConc;
        // With neither reaction term the tissue draws nothing down, so the interface takes the
        // full airway value.
        if(Vmax==0&&Kf==0) C_a_t = airwayConc;
        // Converted to the tissue side by the partition coefficient; this C0 is the vapor boundary
        // value.
        double C_t_a = P_t_a*C_a_t;        
        C0 = C_t_a;
         // When time equals t0 the surface value is zero.
         if(time==t0)
           C0 = 0;
    }
    
    /**
     * Backward-Euler step: for interior point i, C[i−1] − (2+alpha)·C[i] + C[i+1] equals (−alpha +
     * Kf·deltaX²/D_t + saturable term)·C_old[i], with the reaction evaluated on the previous
     * profile.
     */
    public double[] getTissueConc(double time){
        if (!Particle.getVapor()){        
            // Example: deltaX 2E-6, D_t 1E-5 and deltaT 0.01 give alpha = 4E-5.
            alpha = pow(deltaX, 2)/(D_t*deltaT);
            beta = -(2+alpha);
            CN = 0;
            int n = 500;
            Matrix A = new Matrix(n, n);//A is the coeff matrix
            Matrix b = new Matrix(n, 1);
            // First row reads x[1] − x[0] = gamma·deltaX, a fixed gradient at the surface.
            A.set(0, 0, -1.0);    //Initialize A
            A.set(0, 1, 1.0);
            for (int i=1; i<n; i++) {
              A.set(i, i, beta);
              if(i>=1) A.set(i, i-1, 1.0);
              if(i<n-1) A.set(i, i+1, 1.0);        
            }
            // Surface gradient from the flux eta·Q·airwayConc spread over the wall area 2πR·L
            // (field L, the airway length), divided by D_t.
            double gamma = -eta*Q*airwayConc/(2*Math.PI*R*D_t*L); //Initialize b
            b.set(0, 0, gamma*deltaX);
            for (int i = 1; i < n-1; i++) {
                // Compound 2 picks parameters by depth: points no deeper than delta take the first
                // set, deeper ones get Vmax 0 and a smaller Kf; Km is set only in the first case.
                if(Particle.getCompound() ==2) {                    
                    if(deltaX * i <= delta) {
                        Kf = 0.03573;
                        Km = 1320.0;
                        Vmax = 441.0;
                    }
                    else{
                        Kf = 0.01103;
                        Vmax = 0.0;
                    }
                }
                // Taking the reaction from the old concentration keeps the system linear.
                f = (-alpha+Kf*pow(deltaX, 2)/D_t+Vmax/(Vt)*pow(deltaX, 2)/((Km+tissueConc[i])*D_t))*tissueConc[i]; 
                // With Vmax zero the saturable term is dropped, so Km + C is not used as a
                // divisor.
                if (Vmax == 0)                 
                    f = (-alpha+Kf*pow(deltaX, 2)/D_t)*tissueConc[i];
                b.set(i, 0, f);
              }
            // The deepest row is built separately because its right-hand side also carries −CN.
            if(Particle.getCompound() ==2) {                    
                if(deltaX * (n-1) <= delta) {
                    Kf = 0.03573;
                    Km = 1320.0;
                    Vmax = 441.0;
                }
                else{
                    Kf = 0.01103;
                    Vmax = 0.0;
                }
            }
            f = (-alpha+Kf*pow(deltaX, 2)/D_t+Vmax/(Vt)*pow(deltaX, 2)/((Km+tissueConc[n-1])*D_t))*tissueConc[n-1];                     
            if (Vmax == 0)                 
                f = (-alpha+Kf*pow(deltaX, 2)/D_t)*tissueConc[n-1];
            b.set(n-1, 0, f-CN);
            Matrix x = new Matrix(n,1); //Initialize arbitrary vector
            // On a solver failure the profile becomes all zeros and the diagonal is printed.
            try {x = A.solve(b);}
            catch(Exception e){
                System.out.println("Exception: " + e);
                for(int i = 0; i < n; i++){
                    x.set(i, 0, 0);
                    System.out.println(A.get(i, i));
                }
            }

            // Each line holds time, generation, depth deltaX·i and concentration, with a blank
            // line after the profile.
            for(int i = 0; i < n; i++){
              tissueConc[i] = x.get(i, 0);
              tissueOut.println(time+" "+currentNode.data.getGeneration()+" "+(deltaX * i) + " " + tissueConc[i]);
            }
            tissueOut.println();
        }else{
        // Vapor branch: C0 is known at the surface, so only 499 points beyond it are unknowns,
        // with x[i] standing for tissueConc[i+1].
        alpha = pow(deltaX, 2)/(D_t*deltaT);
        beta = -(2+alpha);
        int n = 499;
        Matrix A = new Matrix(n, n);//A is the coeff matrix
        Matrix b = new Matrix(n, 1);

        for (int i=0; i<n; i++) {
          A.set(i, i, beta);
          if(i>=1) A.set(i, i-1, 1.0);
          if(i<n-1) A.set(i, i+1, 1.0);
        }
        // set the first element of the b vector
        if(Particle.getCompound() ==2) {                    
            // Depth 0 never exceeds delta here, so the first set is always taken.
            if(deltaX * 0.0 <= delta) {
                Kf = 0.03573;
                Km = 1320.0;
                Vmax = 441.0;
            }
            else{
                Kf = 0.01103;
                Vmax = 0.0;
            }
        }
        double f = (-alpha+Kf*pow(deltaX, 2)/D_t+Vmax/(Vt)*pow(deltaX, 2)/((Km+tissueConc[1])*D_t))*tissueConc[1];                     
        if (Vmax == 0)                 
            f = (-alpha+Kf*pow(deltaX, 2)/D_t)*tissueConc[1];
        // C0 is the known neighbour left of the first unknown, moved to the right-hand side.
        b.set(0, 0, f-C0);
        // set the remaining elements of the b vector
        for (int i = 1; i < n-1; i++) {
            if(Particle.getCompound() ==2) {                    
                if(deltaX * i <= delta) {
                    Kf = 0.03573;
                    Km = 1320.0;
                    Vmax = 441.0;
                }
                else{
                    Kf = 0.01103;
                    Vmax = 0.0;
                }
            }
            f = (-alpha+Kf*pow(deltaX, 2)/D_t+Vmax/(Vt)*pow(deltaX, 2)/((Km+tissueConc[i+1])*D_t))*tissueConc[i+1];
            if (Vmax == 0)                 
                f = (-alpha+Kf*pow(deltaX, 2)/D_t)*tissueConc[i+1];
            b.set(i, 0, f);
          }
        if(Particle.getCompound() ==2) {                    
            if(deltaX * (n-1) <= delta) {
                Kf = 0.03573;
                Km = 1320.0;
                Vmax = 441.0;
            }
            else{
                Kf = 0.01103;
                Vmax = 0.0;
            }
        }
        // tissueConc[n] is index 499, the last entry of a 500-point array.
        f = (-alpha+Kf*pow(deltaX, 2)/D_t+Vmax/(Vt)*pow(deltaX, 2)/((Km+tissueConc[n])*D_t))*tissueConc[n];                     
        if (Vmax == 0)                 
            f = (-alpha+Kf*pow(deltaX, 2)/D_t)*tissueConc[n];
        b.set(n-1, 0, f-CN);
        Matrix x = new Matrix(n,1); //Initialize arbitrary vector
        // Failure handling matches the non-vapor branch.
        try {x = A.solve(b);}
        catch(Exception e){
            System.out.println("Exception: " + e);
            for(int i = 0; i < n; i++){
                x.set(i, 0, 0);
                System.out.println(A.get(i, i));
            }
        }
        
        
        n = 500;
        Matrix A2 = new Matrix(n, n);//A is the coeff matrix
        Matrix b2 = new Matrix(n, 1);

        for (int i=0; i<n; i++) {
          A2.set(i, i, beta);
          if(i>=1) A2.set(i, i-1, 1.0);
          if(i<n-1) A2.set(i, i+1, 1.0);
          if(i==n-1) A2.set(i, i, 0);
        }
        // set the first element of the b vector
        if(Particle.getCompound() ==2) {                    
            if(deltaX * 0.0 <= delta) {
                Kf = 0.03573;
                Km = 1320.0;
                Vmax = 441.0;
            }
            else{
                Kf = 0.01103;
                Vmax = 0.0;
            }
        }
        f = (-alpha+Kf*pow(deltaX, 2)/D_t+Vmax/(Vt)*pow(deltaX, 2)/((Km+tissueConc[1])*D_t))*tissueConc[1];                     
        if (Vmax == 0)                 
            f = (-alpha+Kf*pow(deltaX, 2)/D_t)*tissueConc[1];
        b2.set(0, 0, f-C0);
        // set the remaining elements of the b vector
        for (int i = 1; i < n-1; i++) {
            if(Particle.getCompound() ==2) {                    
                if(deltaX * i <= delta) {
                    Kf = 0.03573;
                    Km = 1320.0;
                    Vmax = 441.0;
                }
                else{
                    Kf = 0.01103;
                    Vmax = 0.0;
                }
            }
            f = (-alpha+Kf*pow(deltaX, 2)/D_t+Vmax/(Vt)*pow(deltaX, 2)/((Km+tissueConc[i+1])*D_t))*tissueConc[i+1];
            if (Vmax == 0)                 
                f = (-alpha+Kf*pow(deltaX, 2)/D_t)*tissueConc[i+1];
            b2.set(i, 0, f);
          }
        if(Particle.getCompound() ==2) {                    
            if(deltaX * (n-1) <= delta) {
                Kf = 0.03573;
                Km = 1320.0;
                Vmax = 441.0;
            }
            else{
                Kf = 0.01103;
                Vmax = 0.0;
            }
        }
        f = (-alpha+Kf*pow(deltaX, 2)/D_t+Vmax/(Vt)*pow(deltaX, 2)/((Km+tissueConc[n-1])*D_t))*tissueConc[n-1];                     
        if (Vmax == 0)                 
            f = (-alpha+Kf*pow(deltaX, 2)/D_t)*tissueConc[n-1];
        double f2 = (-alpha+Kf*pow(deltaX, 2)/D_t+Vmax/(Vt)*pow(deltaX, 2)/((Km+tissueConc[n-2])*D_t))*tissueConc[n-2];                     
        if (Vmax == 0)                 
            f2 = (-alpha+Kf*pow(deltaX, 2)/D_t)*tissueConc[n-2];
        b2.set(n-1, 0, f/(2+beta));
        Matrix y = new Matrix(n,1); //Initialize arbitrary vector
        try {y = A2.solve(b2);}
        catch(Exception e){
            for(int i = 0; i < n; i++){
                y.set(i, 0, 0);
            }
        }
        
        n = 499;
        for(int i = 0; i < n; i++){
            // The first stored point is set to C0 instead of being taken from x.
            if(i==0)
                tissueConc[1] = C0;
            else if(i<n)
                tissueConc[i+1] = x.get(i, 0);
            //Analytical reference profiles at this node, measured from initialTime
            double Ct = C0*(exp(sqrt(Kf/D_t)*(H_t-deltaX*(i+1)))-exp(-sqrt(Kf/D_t)*(H_t-deltaX*(i+1))))/(exp(sqrt(Kf/D_t)*H_t)-exp(-sqrt(Kf/D_t)*H_t));
            double erfc = compErrorFunction(deltaX*(i+1)/(2*sqrt(D_t*(time-initialTime))));
            double Ct2 = C0*exp(-Kf*(time-initialTime))*erfc;
            double summation=0;
            double Im=0;
            for(int m=0; m<=50; m++){                
                Im = m*Math.PI*D_t/(H_t*Kf)/(1+pow(m*Math.PI/H_t, 2)*D_t/Kf);                
                double gamma2 = pow(m*Math.PI/H_t, 2)*D_t+Kf;
                summation += Im*exp(-gamma2*(time-initialTime))*sin(m*Math.PI*deltaX*(i+1)/H_t);
            }        
            double C_a_t = C0/P_t_a;
            double CtUnsteady = P_t_a*(exp(-sqrt(Kf/D_t)*deltaX*(i+1))-exp(-sqrt(Kf/D_t)*(2*H_t-deltaX*(i+1))));
            CtUnsteady = CtUnsteady*C_a_t/(1-exp(-2*sqrt(Kf/D_t)*H_t));
            CtUnsteady -= 2*P_t_a*C_a_t*summation/H_t;
            // piecewise cubic interpolation at intermediate points near the surface
            if (i==0){
                double y0=tissueConc[1];
                double y1=x.get(1, 0);
                double y2=x.get(2, 0);
                double y3=x.get(3, 0);
                // Cubic through (0,y0), (1,y1), (2,y2), (3,y3) with xx in grid steps; at xx = 1
                // the coefficients sum to y1.
                double a0=y0;
                double a1=-11.0/6*y0+3*y1-3.0/2*y2+1.0/3*y3;
                double a2=y0-5.0/2*y1+2*y2-1.0/2*y3;
                double a3=-1.0/6*y0+0.5*y1-0.5*y2+1.0/6*y3;
                double[] earlyPoints = new double[10];
                // Ten samples at 0.0 to 0.9 grid steps, printed at depth deltaX·xx.
                for(int j = 0; j <= 9; j++){
                    double xx = j/10.0;                    
                    earlyPoints[j] = a3*pow(xx, 3)+a2*pow(xx, 2)+a1*xx+a0;
                    
                    tissueOut.println(time+" "+currentNode.data.getGeneration()+" "+(deltaX * xx) + " "+earlyPoints[j]);
                }
            }
            else if(i==1){ // cubic interpolant
                double y0=tissueConc[1];
                double y1=x.get(1, 0);
                double y2=x.get(2, 0);
                double y3=x.get(3, 0);
                double a0=y0;
                double a1=-11.0/6*y0+3*y1-3.0/2*y2+1.0/3*y3;
                double a2=y0-5.0/2*y1+2*y2-1.0/2*y3;
                double a3=-1.0/6*y0+0.5*y1-0.5*y2+1.0/6*y3;
                double[] earlyPoints = new double[30];
                // Samples 1.0 to 2.9 grid steps continue the same curve.
                for(int j = 10; j <= 29; j++){
                    double xx = j/10.0;
                    earlyPoints[j] = a3*pow(xx, 3)+a2*pow(xx, 2)+a1*xx+a0;
                    // For compound codes above 0, points past 2.0 are linear between y2 and y3: j
                    // = 25 gives y2 + 0.5·(y3 − y2).
                    if(Particle.getCompound() > 0 && j>20){
                        earlyPoints[j] = y2+(j-20)*(y3-y2)/10.0;
                    }
                    tissueOut.println(time+" "+currentNode.data.getGeneration()+" "+(deltaX * xx) + " "+earlyPoints[j]);
                }                
            }
            else{
                // i = 2 is skipped because the samples above reach 2.9 grid steps; points 3 to 50
                // are printed directly.
                if(i!=2&&i<=50){ // only print the nodes nearest the surface
                    tissueOut.println(time+" "+currentNode.data.getGeneration()+" "+(deltaX * i) + " " + tissueConc[i+1]);
                }
            }
            // Clipping happens after printing, so a written line may show a negative value while
            // the stored one is zero.
            if (tissueConc[i+1] < 0) {
                    tissueConc[i+1] = 0;
            }
        }
        }
        // The same array the constructor received, now holding the new profile.
        return tissueConc;
    }
    
    //returns the depth of node i in the tissue row, with local H_t and deltaX on the 500-step grid
    public double getTissueDepth(int i, TreeNode node){
        double H_t, deltaX;
        if(node.data.getGeneration()<=17)
            H_t = 4.0E-3-3.0E-3*(node.data.getGeneration()-1)/17;  //branching airway tissue
        else
            H_t = 1.0E-3;  //alveolar duct tissue
        deltaX = H_t/500;
        // Depth counted from one step in: a generation-18 node with i = 0 gives 2E-6.
        return deltaX*(i+1);
    }    
    
    //Approximate complementary error function (erfc)
    public double compErrorFunction(double x){
        // The argument is depth over 2·sqrt(D_t·elapsed time), non-negative while time exceeds
        // initialTime; the result is t·exp(−x² + a fixed polynomial in t).
        double t = 1/(1+0.5*x);
        double y = t*exp(-x*x-1.26551223+t*(1.00002368+t*(0.37409196+t*(0.09678418+t*(-0.18628806+t*(0.27886807+t*(-1.13520398+t*(1.48851587+t*(-0.82215223+t*0.17087277)))))))));
        return y;
    }
}
