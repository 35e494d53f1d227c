/*
 * Maps an animation fraction to a value by linear interpolation over an evenly spaced sample table
 * given by a subclass; inputs at or beyond 0 and 1 return exactly 0 and 1.
 */
package app.anim;

import android.view.animation.Interpolator;

/**
 * Interpolator driven by a table of evenly spaced samples, interpolating
 * linearly between neighbouring samples
 */
abstract class TableInterpolator implements Interpolator {

    private final float[] _samples;
    private final float _step;

    public TableInterpolator(float[] samples) {
        _samples = samples;
        _step = 1.0f / (_samples.length - 1);
    }

    @Override
    public float getInterpolation(float a) {
        if (a >= 1)
            return 1;
        if (a <= 0)
            return 0;

        // The cap at length-2 keeps bucket+1 in range. With 5 samples (step 0.25) and a=0.6, the
        // bucket is 2 and the remainder is 0.4.
        int bucket = Math.min((int) (a * (_samples.length - 1)), _samples.length - 2);
        float remainder = (a - bucket * _step) / _step;

        return _samples[bucket] + (_samples[bucket + 1] - _samples[bucket]) * remainder;
    }

}
