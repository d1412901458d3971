package com.htc.ml.gsensorcalibration;

/**
 * <p>
 * Nelder-Mead Simplex Method on Function Minimization
 * <p>
 * <p>
 * Pseudo Code
 * <ol>
 * <li><strong>Ordering</strong>. Evaluate fi at the N+1 vertices of the simplex
 * <li><strong>Reflection</strong>. Compute reflection point
 * <li><strong>Expansion</strong>. If the reflection point is better than the
 * best point, then compute expansion point
 * <li><strong>Contraction</strong>, If the reflection point is worse than the
 * second highest, compute the contraction point
 * <li><strong>Multiple Contraction</strong>. If the reflection point is worse
 * than the highest data point, then compute contraction
 * </ol>
 * 
 *  Fits 3 scale factors and 3 offsets so that the corrected samples of A
 *  have the magnitude of gravity.
 */
public class NelderMead  {
    /**
     * Number Function evaluation, for debug
     */
    static int ncalls = 0; 
    
    /**
     * index of the cost value in a simplex row
     */
    static final int FUNC = 6;

    /**
     * maximum allowed number of iterations
     */
    static final int MAXITER = 5000;

    /**
     * dimensional stuff
     * <p>
     * 3 scales and 3 offsets
     */
    static final int NDIMS = 6;
    /**
     * The simplex has NDIMS + 1 = 7 vertices.
     */
    static final int NPTS = NDIMS + 1;
    static final double TOL = 1.0e-06;
    /**
     * The cost compares squared magnitudes with 9.81^2 = 96.2361.
     */
    static final float GRAVITY = 9.81F;

    /**
     * Up to 15 sample rows. getCoef(input, n) overwrites only the first n rows, so n must not
     * exceed 15.
     */
    private double[][] A = new double[][] { { -0.1915361285759514, -0.1991693044280654, 9.830397792407947},
                                            {-0.2682552621419964,-0.07996372015424114,-9.856784434917847},
                                            {-0.1964498837502839, 9.523858864269956, 1.6708770129068984},
                                            {-0.09659240072286582, -9.667386554766304, 2.253725657281996},
                                            {-9.928458417399545, -0.04723840656826336, -0.3752171250708987},
                                            {9.591457080570901, -0.16397229335125715, -0.03809018907989389},
                                            {-0.22790152177832643, 4.300648353066862, 8.817723502761208},
                                            {-0.28184496622154676, -5.14788059796688, 8.45294343791722},
                                            {-6.7621805716819425,-0.11683142604716013,7.119415137774784},
                                            {6.377735933437763, -0.16742020325856982, 7.48159613043575},
                                            {-0.2664502766129242, 7.6379412048479285,-6.0334381472037295},
                                            {-8.083600548852848, -0.019299084080170982, -5.950324572792536},
                                            {-6.368576526641846, 4.014403632517611, 6.2556994189037365},
                                            {-6.033330620946111, -5.806938576626706, 5.145247261803429},
                                            {4.432631751852976, 3.892553850630639, 7.7663317828111245}};
    
    /**
     * Only the first nData rows of A enter the cost.
     */
    private int nData = 15;

    public void getCoef(float[][] input, int n, double output[]) {

        nData = n;
        for(int i=0;i<n; i++)
            for(int j=0; j<3; j++)
                this.A[i][j] = input[i][j];
        
        minization(output);
    }
    
    /**
     * Fits against A as it currently stands, including any rows left from an earlier call.
     */
    public void getCoef(double[] output) {
        minization(output);
    }

    /** offsets from a face-up sample */
    public void getBasicCoef(double[] input, double[] output) {

        // Offsets that make a face-up z read gravity, e.g. z 9.83 gives 0.02.
        output[0] = input[0];
        output[1] = input[1];
        output[2] = input[2] -GRAVITY;
        
    }
    
    /** offsets from a landscape sample */
    public void getBasicCoefLandscape(double[] input, double[] output) {
        // The sign of x picks the side: 9.59 gives -0.22; -9.93 gives -0.12.
        if(input[0] > 0) {
            output[0] = input[0] - GRAVITY;
        }
        else {
            output[0] = input[0] + GRAVITY;
        }
        output[1] = input[1];
        output[2] = input[2];
    }

    /** offsets from the first stored sample, taken as face-up */
    public void getBasicCoef(double output[]) {

        output[0] = A[0][0];
        output[1] = A[0][1];
        output[2] = A[0][2] - GRAVITY;
        
    }

    /**
     * <b>solve e(p)</b>
     *  minimize p, solve min(error)
     *
     * @param dblPoints output coefficients: 3 scales followed by 3 offsets
     */
    public void minization(double dblPoints[]) {
        int i, ihi;
        int ilo;
        double yilo;
        // Seven starting vertices: 3 scales near 1 and 3 offsets each, with the last column
        // holding that vertex's cost.
        double[][] inputCoefMatrix = new double[][] { 
                                     { 0.91, 0.95, 1.07, -0.1, -0.1, -0.2, 0.},
                                     { 1.01, 0.97, 0.95, -0.1, -0.2, -0.1, 0.},
                                     { 0.97, 1.01, 0.95, -0.2, -0.1, -0.1, 0.},
                                     { 1.07, 0.95, 1.03,  0.5, -0.3, -0.3, 0.},
                                     { 1.15, 0.97, 1.05,  0.3,  0.3,  0.3, 0.},
                                     { 1.08, 0.93, 1.04, -0.5, -0.5, -0.5, 0.},
                                     { 1.02, 1.02, 1.02, -0.5,  0.5, -0.5, 0.} 
                                    };// [NPTS][NPTS];
        
        // Starts at identity; the costFunc result on the next line is discarded.
        double[] coef = new double[] { 1.0, 1.0, 1.0, 0., 0., 0. };
        double pr[] = new double[NDIMS];
        double prr[] = new double[NDIMS];
        double pe[] = new double[NDIMS];
        
        costFunc(coef);

        // evaluate coefficient of the simplex
        for (i = 0; i < NPTS; i++) {
            inputCoefMatrix[i][FUNC] = func(inputCoefMatrix[i] );
        }

            // Runs exactly MAXITER - 1 = 4999 iterations, with no early exit on convergence.
            for(int k=1; k < MAXITER; k++) {
                // find highest, next highest, lowest
                // rank (h > nh > l)
                double h = inputCoefMatrix[0][FUNC];
                double l = h;
                ihi = 0;
                ilo = 0;
                for (i = 1; i < NPTS; i++) {
                    if (inputCoefMatrix[i][FUNC] < l) {
                        l = inputCoefMatrix[i][FUNC];
                        ilo = i;
                    }
                    if (inputCoefMatrix[i][FUNC] > h) {
                        h = inputCoefMatrix[i][FUNC];
                        ihi = i;
                    }
                }
                // Starting at the lowest value lets the loop find the largest cost among vertices
                // other than ihi.
                double nh = l;
                for (i = 0; i < NPTS; i++) {
                    if (i != ihi && inputCoefMatrix[i][FUNC] > nh) {
                        nh = inputCoefMatrix[i][FUNC];
                    }
                }

                // relative "best" point in simplex
                yilo = inputCoefMatrix[ilo][FUNC];
                for (i=0; i<NDIMS; i++ )
                    coef[i] = inputCoefMatrix[ilo][i];

                // get the center of the simplex
                for (i=0; i<NDIMS; i++ )
                    prr[i] = 0.;

                // Centroid of the 6 vertices other than the worst; the divisor NDIMS is that
                // count.
                for (i=0; i<NPTS; i++ ) {
                    if (i != ihi) {
                        for (int j=0; j<NDIMS; j++ )
                            prr[j] += inputCoefMatrix[i][j];
                    }
                }

                // Reflection
                // new point = 2*(center of gravity) - old highest data
                for (i=0; i<NDIMS; i++ )
                    prr[i] /= NDIMS;
                // pr = c + (c - worst), the worst vertex mirrored through the centroid.
                for (i=0; i<NDIMS; i++ )
                    pr[i] = 2*prr[i] - inputCoefMatrix[ihi][i];

                double fr = func(pr);
                // Accepted when at least as good as the best and strictly better than the second
                // worst.
                if (yilo <= fr && fr < nh) {
                    for (i=0; i<NDIMS; i++ )
                        inputCoefMatrix[ihi][i] = pr[i] ;
                    inputCoefMatrix[ihi][FUNC] = fr ;
                }
                /*  Expansion
                 *  reflection < lowest
                 */
                else if (fr < yilo) {
                    double fe;
                    for (i=0; i<NDIMS; i++ )
                        pe[i] = 3*prr[i] - 2*inputCoefMatrix[ihi][i] ;
                    fe = func(pe );
                    if (fe < fr ) {
                            for (i=0; i<NDIMS; i++ )
                                inputCoefMatrix[ihi][i] = pe[i] ;
                            inputCoefMatrix[ihi][FUNC] = fe ;
                    }
                    else {
                            for (i=0; i<NDIMS; i++ )
                                inputCoefMatrix[ihi][i] = pr[i] ;
                            inputCoefMatrix[ihi][FUNC] = fr ;
                    }
                }
                /* Contraction
                 *  reflection < highest
                 */
                else if (fr < h ) {
                    double fc;
                    for (i=0; i<NDIMS; i++ )
                        pe[i] = 1.5*prr[i] - 0.5  * inputCoefMatrix[ihi][i];
                    fc = func(pe );
                    if (fc <= fr) {
                        for (i=0; i<NDIMS; i++ )
                            inputCoefMatrix[ihi][i] = pe[i];
                        inputCoefMatrix[ihi][FUNC] = fc;
                    }
                    else  {
                        // Shrink: every vertex except the best moves halfway toward it, costing 6
                        // evaluations.
                        for (i=0; i<NPTS; i++ ) {
                            if (i != ilo) {
                                for (int j=0; j<NDIMS; j++ ) {
                                    inputCoefMatrix[i][j] = 0.5  * inputCoefMatrix[ilo][j] + 0.5  * inputCoefMatrix[i][j];
                                }
                                inputCoefMatrix[i][FUNC] = func(inputCoefMatrix[i] );
                            }
                        }
                    }
                }
                /* Multiple Contraction
                 */
                else if (fr >= h ) {
                    double fcc;
                    for (i=0; i<NDIMS; i++ )
                        pe[i] = 0.5  * prr[i] + 0.5  * inputCoefMatrix[ihi][i] ;
                    fcc = func(pe );

                    if (fcc < h ) {
                        for (i=0; i<NDIMS; i++ )
                            inputCoefMatrix[ihi][i] = pe[i] ;
                        inputCoefMatrix[ihi][FUNC] = fcc ;
                    }
                    else {
                        for (i=0; i<NPTS; i++ ) {
                            if (i != ilo) {
                                for (int j=0; j<NDIMS; j++ ) {
                                    inputCoefMatrix[i][j] = 0.5  * inputCoefMatrix[ilo][j] + 0.5  * inputCoefMatrix[i][j];
                                }
                                inputCoefMatrix[i][FUNC] = func(inputCoefMatrix[i] );
                            }
                        }
                    }
                } // reflect[6] >= highest
            } // MAXITER

        costFunc(coef);
        // dblPoints needs at least 6 entries: scales at 0-2, offsets at 3-5.
        for (i=0; i<NDIMS; i++ )
            dblPoints[i] = coef[i] ;

    }


    /**
     *  counted evaluation of the cost function
     */
    private double func(double[] p) {
        // Static counter shared by all instances and never reset.
        ++ncalls;
        return costFunc(p);
    }
    private double costFunc(double[] p) {
        
        double res = 0.0, temp;
        
        for(int i = 0; i < nData; i++) {
            // Squared magnitude of the corrected vector. Each row adds (that minus g^2)^2: (0, 0,
            // 9.81) adds 0, and (0, 0, 10) adds about 14.17.
            temp = Math.pow(p[0] * A[i][0] - p[3], 2) + Math.pow(p[1] * A[i][1] - p[4], 2)
                 + Math.pow(p[2] * A[i][2] - p[5], 2); 
            res += Math.pow(temp - Math.pow(GRAVITY, 2), 2);
        }
            
            return res;
    }


    private double SQR(double x) {
        return (x * x);
    }

    
}
