/*
 * Animates many copies of one bitmap drifting across its bounds, each with its own random size,
 * start position, speed, tilt and spin. A ValueAnimator that repeats forever serves only as a
 * frame clock. Its update listener measures the wall time since the last frame, moves every
 * particle, wraps the ones past the far edge back to the start, and invalidates. draw then places
 * each particle through a shared Matrix. Particles are rebuilt whenever the bounds change, because
 * their positions depend on the bounds, and the animator is restarted there and in setVisible.
 */
package com.heinrichreimersoftware.iloveyou.ui;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Random;

public class FallingBitmapDrawable extends Drawable {

    private Bitmap bitmap;

    private ColorFilter colorFilter = null;
    private Paint paint = new Paint();

    private Random random = new Random();

    /**
     * Wall-clock time of the previous frame. It is reset before every animator start so the first
     * step does not include the time spent stopped.
     */
    private long lastFrameTime;

    private int orientation = ORIENTATION_DOWN;
    private int recycleMode = RECYCLE_ABOVE;

    /**
     * Each base/jitter pair defines a uniform range base - jitter to base + jitter. Sizes are in
     * px, speeds in px per second, angles in degrees and spins in degrees per second.
     */
    private int baseSize = 30;
    private int sizeJitter = 25;

    private float baseSpeed = 100;
    private float speedJitter = 50;

    private float baseAngle = 0;
    private float angleJitter = 90;

    private float baseSpin = 0;
    private float spinJitter = 45;

    private int backgroundColor = Color.TRANSPARENT;

    private ArrayList<Particle> particles = new ArrayList<>();
    /**
     * Scaled copies keyed by particle width. One source bitmap and its aspect ratio fix the
     * height, so particles of equal width share one bitmap.
     */
    private SparseArray<Bitmap> scaledBitmaps = new SparseArray<>();

    private ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private Matrix matrix = new Matrix();

    public FallingBitmapDrawable(Bitmap bitmap, int orientation, int recycleMode, int particleCount) {
        this.bitmap = bitmap;
        this.orientation = orientation;
        this.recycleMode = recycleMode;

        paint.setAlpha(255);

        // These particles use the field defaults and the bounds as they stand now, which are empty
        // for a new drawable. onBoundsChange rebuilds them once real bounds arrive, by which time
        // the Builder's values are in place.
        addParticles(particleCount);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long curFrameTime = System.currentTimeMillis();
                // E.g. 16 ms between frames gives 0.016 s, so a particle moving at 100 px/s moves
                // 1.6 px.
                float secondsSinceLastFrame = (curFrameTime - lastFrameTime) / 1000f;
                lastFrameTime = curFrameTime;

                for (int i = 0; i < particles.size(); i++) {
                    Particle p = particles.get(i);
                    p.y += p.fallSpeed * secondsSinceLastFrame;

                    // Once the top edge passes the bottom of the bounds, y = -height puts the
                    // particle just outside the start edge so it slides back in.
                    if (p.y > getBounds().height()) {
                        p.y = -p.height;
                        if (recycleMode == RECYCLE_ANYWHERE) {
                            p.x = random.nextFloat() * (getBounds().width() - p.width);
                        }
                    }

                    p.angle += p.spinSpeed * secondsSinceLastFrame;
                }

                invalidateSelf();
            }
        });

        animator.setRepeatCount(ValueAnimator.INFINITE);

        // The duration is irrelevant to the motion, which is driven by real elapsed time; the
        // animator only supplies update callbacks.
        animator.setDuration(3000);
    }

    private Particle createParticle(Rect bounds, Bitmap bitmap) {
        Particle particle = new Particle();

        // E.g. a 100x50 bitmap gives a ratio of 0.5, so a particle 30 px wide is 15 px tall.
        float rectRatio = (float) bitmap.getHeight() / bitmap.getWidth();

        // With the defaults the width falls in 5..54 px. sizeJitter must be positive because
        // nextInt throws on 0.
        particle.width = (baseSize - sizeJitter) + random.nextInt(sizeJitter * 2);
        particle.height = (int) (particle.width * rectRatio);

        // Keeps the whole particle inside the width, from 0 up to width minus particle width.
        particle.x = random.nextFloat() * (bounds.width() - particle.width);

        if (recycleMode == RECYCLE_ABOVE) {
            // Starts each particle between one height above the top and the top edge itself, so it
            // enters from off-screen.
            particle.y = -particle.height + (random.nextFloat() * particle.height);
        } else {
            // Spreads particles over the whole height so the area is already filled at the start.
            particle.y = random.nextFloat() * (bounds.height() - particle.height);
        }

        particle.fallSpeed = (baseSpeed - speedJitter) + (random.nextFloat() * 2 * speedJitter);

        particle.angle = (baseAngle - angleJitter) + (random.nextFloat() * 2 * angleJitter);
        particle.spinSpeed = (baseSpin - spinJitter) + (random.nextFloat() * 2 * spinJitter);

        particle.bitmap = scaledBitmaps.get(particle.width);

        if (particle.bitmap == null) {
            particle.bitmap = Bitmap.createScaledBitmap(bitmap, particle.width, particle.height, true);

            scaledBitmaps.put(particle.width, particle.bitmap);
        }

        return particle;
    }

    /**
     * A negative count removes particles instead. The loop below then does not run, because the
     * count is below zero.
     */
    public void addParticles(int particleCount) {
        if (particleCount < 0) {
            removeParticles(-particleCount);
        }

        for (int i = 0; i < particleCount; i++) {
            Particle particle = createParticle(getBounds(), bitmap);
            particles.add(particle);
        }
    }

    /**
     * Removes from the end of the list. Asking for more particles than exist throws
     * IndexOutOfBoundsException.
     */
    public void removeParticles(int particleCount) {
        if (particleCount < 0) {
            addParticles(-particleCount);
        }

        for (int i = 0; i < particleCount; i++) {
            particles.remove(particles.size() - 1);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (Color.alpha(backgroundColor) > 0) {
            canvas.drawColor(backgroundColor);
        }

        for (int i = 0; i < particles.size(); i++) {
            Particle p = particles.get(i);

            // Moves the bitmap's centre to the origin, rotates around it, then moves it to the
            // particle's place. Without the first step the bitmap would spin around its corner.
            matrix.setTranslate(-p.width / 2, -p.height / 2);
            matrix.postRotate(p.angle);
            // For any orientation other than ORIENTATION_DOWN, y is measured from the bottom, so
            // particles rise instead of fall.
            matrix.postTranslate(p.x + (p.width / 2),
                    orientation == ORIENTATION_DOWN
                            ? p.y + (p.height / 2)
                            : getBounds().height() - (p.height / 2) - p.y);

            canvas.drawBitmap(p.bitmap, matrix, paint);
        }
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    @Override
    public int getOpacity() {
        // A fully opaque background makes the drawable opaque, and a missing background with alpha
        // 0 makes it fully transparent.
        switch (Color.alpha(backgroundColor)) {
            case 255: // Fully opaque background
                return PixelFormat.OPAQUE;
            case 0: // No background
                if (paint.getAlpha() == 0) {
                    return PixelFormat.TRANSPARENT;
                }
            // Case 0 with a non-zero alpha falls through to here, since particles still draw
            // partly over what lies below.
            default:
                return PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Keeps the particle count but rebuilds every particle, since x and y were drawn from the
        // old bounds.
        int count = particles.size();
        particles.clear();
        addParticles(count);

        animator.cancel();
        lastFrameTime = System.currentTimeMillis();
        animator.start();
    }

    /**
     * The view hides its background when it is detached, replaced or its window is hidden. The
     * animator stops then, so it no longer holds this drawable, and starts again when shown.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            animator.cancel();
        } else if (changed) {
            // Resets the clock so particles do not jump by the time the drawable was hidden.
            lastFrameTime = System.currentTimeMillis();
            animator.start();
        }
        return changed;
    }

    @Override
    public void setAlpha(int alpha) {
        // Clamps to 0..255, e.g. 300 becomes 255 and -5 becomes 0.
        paint.setAlpha(Math.min(Math.max(alpha, 0), 255));

        this.invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.colorFilter = cf;
        paint.setColorFilter(cf);

        this.invalidateSelf();
    }

    /**
     * Mutable per-particle state. x and y are the top-left offset in px, and angle is in degrees.
     */
    private class Particle {
        private Bitmap bitmap;

        private float x, y;
        private int width, height;
        private float fallSpeed;
        private float angle, spinSpeed;
    }

    /**
     * Collects options and copies them into the drawable after construction. The particles made in
     * the constructor are rebuilt with these values on the first bounds change.
     */
    public static class Builder {
        private Bitmap bitmap;

        private int orientation = FallingBitmapDrawable.ORIENTATION_DOWN;
        private int recycleMode = FallingBitmapDrawable.RECYCLE_ABOVE;
        private int particleCount = 8;

        private int baseSize = 30;
        private int sizeJitter = 25;

        private float baseSpeed = 100;
        private float speedJitter = 50;

        private float angleBase = 0;
        private float angleJitter = 90;

        private float spinBase = 0;
        private float spinJitter = 45;

        private int backgroundColor = Color.TRANSPARENT;
        private int alpha = 255;

        public Builder setAngle(float base, float jitter) {
            this.angleBase = base;
            this.angleJitter = jitter;
            return this;
        }

        public Builder setAlpha(int alpha) {
            this.alpha = alpha;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setParticleCount(int particleCount) {
            this.particleCount = particleCount;
            return this;
        }

        public Builder setRecycleMode(int recycleMode) {
            this.recycleMode = recycleMode;
            return this;
        }

        public Builder setSize(int base, int jitter) {
            this.baseSize = base;
            this.sizeJitter = jitter;
            return this;
        }

        public Builder setSpeed(float base, float jitter) {
            this.baseSpeed = base;
            this.speedJitter = jitter;

            return this;
        }

        /**
         * Zero jitter means every particle spins at exactly base degrees per second.
         */
        public Builder setSpin(float base) {
            this.spinBase = base;
            this.spinJitter = 0;

            return this;
        }

        public FallingBitmapDrawable build() {
            FallingBitmapDrawable drawable = new FallingBitmapDrawable(bitmap, orientation, recycleMode, particleCount);

            drawable.baseSize = baseSize;
            drawable.sizeJitter = sizeJitter;

            drawable.baseSpeed = baseSpeed;
            drawable.speedJitter = speedJitter;

            drawable.baseAngle = angleBase;
            drawable.angleJitter = angleJitter;

            drawable.baseSpin = spinBase;
            drawable.spinJitter = spinJitter;

            drawable.backgroundColor = backgroundColor;
            // Goes through setAlpha so the value is clamped to 0..255.
            drawable.setAlpha(alpha);

            return drawable;
        }
    }

    /**
     * Particles will fall down and recycle above
     */
    public static final int ORIENTATION_DOWN = 1;

    /**
     * Particles will recycle above their target zone
     */
    public static final int RECYCLE_ABOVE = 1;

    /**
     * Particles will recycle anywhere in their target zone
     */
    public static final int RECYCLE_ANYWHERE = 0;
}
