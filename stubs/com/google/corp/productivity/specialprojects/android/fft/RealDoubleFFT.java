// Stand-in for com.google.corp.productivity.specialprojects.android.fft.RealDoubleFFT: forward real Fourier transform.
package com.google.corp.productivity.specialprojects.android.fft;

/**
 * Forward transform of n real values, in place, unnormalised, in FFTPACK's packed order:
 * [X0, Re X1, Im X1, Re X2, Im X2, ...], with Re X(n/2) last when n is even. A direct O(n^2) sum.
 */
public class RealDoubleFFT {
    private final int n;
    private final double[] cos, sin, out;

    public RealDoubleFFT(int n) {
        this.n = n;
        cos = new double[n];
        sin = new double[n];
        out = new double[n];
        for (int i = 0; i < n; i++) {
            cos[i] = Math.cos(2 * Math.PI * i / n);
            sin[i] = Math.sin(2 * Math.PI * i / n);
        }
    }

    public void ft(double[] x) {
        for (int k = 0; 2 * k <= n; k++) {
            double re = 0, im = 0;
            // t runs through j*k mod n
            for (int j = 0, t = 0; j < n; j++, t = (t + k) % n) {
                re += x[j] * cos[t];
                im -= x[j] * sin[t];
            }
            if (k == 0) out[0] = re;
            else if (2 * k == n) out[n - 1] = re;
            else {
                out[2 * k - 1] = re;
                out[2 * k] = im;
            }
        }
        System.arraycopy(out, 0, x, 0, n);
    }
}
