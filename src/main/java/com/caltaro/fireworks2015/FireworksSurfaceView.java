/*
 * Renders animated fireworks on a translucent SurfaceView, with one background thread that
 * advances and draws the scene. surfaceCreated starts a RenderThread. Once surfaceChanged has
 * sized the view, each loop of that thread runs updateFrame and then draw while holding the
 * holder's monitor. updateFrame ages particles, rockets and clouds. A rocket that reaches its
 * target leaves a cloud and calls chooseExplosion, which spawns one of four particle patterns.
 * Rockets, particles and clouds sit in Vectors guarded by three lock objects, because touch
 * launches and settings changes arrive from other threads. loadAssets must finish, setting ready,
 * before anything in the scene is updated or drawn.
 */
package com.caltaro.fireworks2015;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * Registers itself as the surface callback in the constructor, so the surface lifecycle methods
 * below drive the render thread.
 */
public class FireworksSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    
    /**
     * Decides what a particle does in onExpire: MULTIEXPLOSION particles start a second burst, and
     * DEFAULT ones do nothing.
     */
    public enum ParticleKind {
		DEFAULT, MULTIEXPLOSION
	}
    
    /**
     * Slot order is relied on elsewhere: launchRocket plays slot 0, and playExplosionSound maps
     * the explosion types to slots 1 to 4. Each resource is loaded twice into soundStreams.
     */
    private static final int[] soundIds = {
	    R.raw.fireup, 
	    R.raw.explosion1,
	    R.raw.explosion2, 
	    R.raw.explosion3,
	    R.raw.explosion_twice
	    };
    
    /**
     * Static, so it counts threads across every instance of the view; it only supplies the id
     * shown in debug logs.
     */
    static  int threadCount = 0;
    
    /**
     * Set true only at the end of loadAssets and cleared in surfaceDestroyed; while false,
     * updateFrame does nothing and draw paints only the background.
     */
    public boolean 					ready;
    public boolean 					soundEnabled;
    
    RenderThread 					renderThread;
    SurfaceHolder 					holder;
    Bitmap 							background = null;
    /**
     * Milliseconds since the last automatic launch. resetScene seeds it with the interval in
     * effect at that moment, so the next update launches a rocket at once when auto launch is on.
     */
    private int 					timeAccumulator;
    /**
     * Zero after resetScene, so the first span after a reset is huge and gets clamped to 500 ms in
     * updateFrame.
     */
    private long 					lastUpdateTime;
    private Resources 				resources;
    private Paint 					fillPaint;
    private Paint 					strokePaint;
    private Random 					random;
    /**
     * One matrix shared by every sprite draw; Particle.draw resets it before each use.
     */
    private Matrix 					matrix;

    /**
     * defaultColor through randomColors hold the resource defaults until applySettings overwrites
     * them.
     */
    private int 					defaultColor;
	private int 					explosionInterval;
	private boolean 				autoLaunch = true;
	private boolean 				randomColors = true;
	
	/**
	 * The five rocket geometry fields are computed by reinitValues from the surface size and read
	 * by the Rocket constructor.
	 */
	private int 					rocketOriginX;
    private int 					rocketOriginY;
    private int 					rocketMinX;
    private int 					rocketBaseY;
    private int 					rocketYRange;
    
    SoundPool 						soundPool;
    /**
     * Holds the sample ids returned by SoundPool.load, two per sound: index i and index i plus
     * soundIds.length both hold resource soundIds[i].
     */
    int[] 							soundStreams = new int[soundIds.length*2];
    /**
     * Set by the load listener as soon as any sample finishes loading.
     */
    boolean 						soundsLoaded;
    /**
     * rocketLock guards rockets, particleLock guards both particles and deadParticles, and
     * cloudLock guards clouds; the render thread draws each list under the same lock.
     */
    final Object 					rocketLock = new Object();
    final Object 					particleLock = new Object();
    final Object 					cloudLock = new Object();
    /**
     * One flag per sound slot; playSound flips it after each play so the two loaded copies take
     * turns.
     */
    private boolean[] 				soundAlternate = new boolean[soundIds.length];
    
    /**
     * Durations in this block are milliseconds, since they are compared with ages built from
     * elapsed milliseconds; ranges and sizes are pixels.
     */
    private final int 				fireupDuration;
	private final int 				fireupXRange;
	/**
	 * Angular frequency over rocket progress from 0 to 1: with 3 cycles it is 6π, so sin(omega *
	 * progress) completes three waves during the climb.
	 */
	private final float 			horizOscillationOmega;
	private final float 			horizOscillationAmplitude;
	private final int 				fireupTailDuration;
	private final int 				rocketSize;
	
	/**
	 * Circle burst tuning. Velocities are pixels per millisecond, the three phase fractions come
	 * from percentages, and the tail chance is a divisor.
	 */
	private final int				circleCount;
	private final int				circleDurationBase;
	private final int				circleDurationRange;
	private final float 			circleVelocityBase;
	private final float 			circleVelocityRange;
	private final float 			circleLightUpFrac;
	private final float 			circleFullBrightFrac;
	private final float 			circleDieFrac;
	private final int 				circleTailChance;

	
	/**
	 * Sphere burst tuning: sphereRings concentric rings share sphereCount particles. The vertical
	 * velocity is negative, so the burst starts by moving upward.
	 */
	private final int 				sphereRings;
	private final int 				sphereCount;
	private final int 				sphereDurationBase;
	private final int 				sphereDurationRange;
	private final float 			sphereVelocityBase;
	private final float 			sphereVelocityRange;
	private final float 			sphereVerticalVelocity;
	private final float 			sphereLightUpFrac;
	private final float 			sphereFullBrightFrac;
	private final float 			sphereDieFrac;
	private final int 				sphereTailChance;

	
	/**
	 * Star burst tuning: the number of points and the step between joined points are each a base
	 * plus a random extra.
	 */
	private final int 				starPointsBase;
	private final int 				starPointsRange;
	private final int 				starJumpBase;
	private final int 				starJumpRange;
	private final float 			starSubdivisions;
	private final int 				starRadius;
	private final int 				starDurationBase;
	private final int 				starDurationRange;
	private final float 			starVelocityBase;
	private final float 			starVelocityRange;
	private final float 			starVerticalVelocity;
	private final float 			starLightUpFrac;
	private final float 			starFullBrightFrac;
	private final float 			starDieFrac;
	private final int 				starTailChance;
	
	
	/**
	 * Multi-explosion tuning, used for the first burst; the second burst reuses the count,
	 * duration and speed stored on each particle.
	 */
	private final int 				multiPointsBase;
	private final int 				multiPointsRange;
	private final int 				multiDurationBase;
	private final int 				multiDurationRange;
	private final float 			multiVelocityBase;
	private final float 			multiVelocityRange;
	private final float 			multiLightUpFrac;
	private final float 			multiFullBrightFrac;
	private final float 			multiDieFrac;
	
	/**
	 * Added to a particle's vertical velocity once per update call, not scaled by the elapsed
	 * time.
	 */
	private final float 			gravity;
	private final int 				particleSizeBase;
	private final int 				particleSizeRange;
	private final int				lightColor;
	private final int 				cloudDuration;
	
	
	/**
	 * Particles whose update marked them dead are moved here and expired after the rocket pass in
	 * updateFrame.
	 */
	private Vector<Rocket> 			rockets;
    private Vector<Particle> 		particles;
    private Vector<Particle> 		deadParticles;
    private Vector<CloudEffect> 	clouds;
    private ExplosionType[] 		explosionTypes;
    private int[] 					colors;
    /**
     * Scratch HSV arrays reused by tintBitmap so that each pixel conversion allocates nothing.
     */
    private float[] 				hsvScratch;
    private float[] 				hsvTint;
    /**
     * Cloud size is used to centre each CloudEffect on the explosion point.
     */
    private int 					cloudWidth;
    private int 					cloudHeight;
    private Bitmap 					cloudBitmap;
    /**
     * ARGB copy of the particle sprite, read by tintBitmap; loadAssets fills it and
     * surfaceDestroyed clears it.
     */
    private int[] 					pixels;
    private int 					particleWidth;
    private int 					particleHeight;
    private Bitmap.Config 			particleConfig;
    /**
     * Negative half sizes of the sprite; Particle.draw translates by them so the sprite is centred
     * on the particle.
     */
    private float 					offsetX;
    private float 					offsetY;
    
    /**
     * Lifetime in milliseconds of each trail point of a TrailParticle; rockets replace it with
     * fireupTailDuration.
     */
    private int 					tailDuration;
	/**
	 * Set by reinitValues; the render thread locks no canvas until this is true, because rocket
	 * positions depend on the size.
	 */
	boolean 						sized = false;
	/**
	 * Long.MIN_VALUE marks that no frame has run yet, so the first pass of the loop skips the
	 * throttle sleep.
	 */
	long 							lastRenderTime = Long.MIN_VALUE;
    
    /**
     * The weights sum to 1.0 and are walked in declaration order by chooseExplosion. applySettings
     * relies on that order: sphere, circle, star, multi.
     */
    private enum ExplosionType {
		SPHERE(0.2f), CIRCLE(0.2f), STAR(0.4f), MULTIEXPLOSION(0.2f);
		public final float weight;
		public boolean enabled;
		private ExplosionType(float weight) {
			this.weight = weight;
		}

		/**
		 * enabled lives on the enum constant, so it is shared by every view instance in the
		 * process.
		 */
		public void setEnabled(boolean selected) {
			enabled = selected;
		}
	}
    
    public FireworksSurfaceView(Context context) {
		this(context, null);
	}
    
	public FireworksSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
    
	/**
	 * Reads all tuning values from resources once; only the colour, interval and switches can
	 * change afterwards, through applySettings.
	 */
	public FireworksSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        // Registers this view as the surface callback and asks for a translucent pixel format.
        setHolder(getHolder(), true);
        // Places the surface above the window so that cleared pixels show the content behind it.
        setZOrderOnTop(true);
        
		resources = context.getResources();
		
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
		
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        
        random = new Random();
        matrix = new Matrix();
        
		defaultColor = resources.getColor(R.color.fireworks_defaultcolor);
		explosionInterval = resources.getInteger(R.integer.fireworks_interval_default);
		
		fireupDuration = resources.getInteger(R.integer.fireup_duration);
		fireupXRange = resources.getDimensionPixelSize(R.dimen.fireup_axisxmove_range);
		int wavesCount = resources.getInteger(R.integer.fireup_horiz_oscillation_cycles);
		// Converts a cycle count into radians over progress 0 to 1: 2 cycles give 4π.
		horizOscillationOmega = (float) (2 * Math.PI * wavesCount);
		horizOscillationAmplitude = resources.getDimensionPixelSize(R.dimen.fireup_horiz_oscillation_amplitude);
		fireupTailDuration = resources.getInteger(R.integer.fireup_tail_drawing_duration);
		rocketSize = resources.getDimensionPixelSize(R.dimen.fireup_particle_size);

		circleCount = resources.getInteger(R.integer.explosion_circle_particlescount);
		circleDurationBase = resources.getInteger(R.integer.explosion_circle_particlesduration_base);
		circleDurationRange = resources.getInteger(R.integer.explosion_circle_particlesduration_range);
		// Divided by 1000 because velocities are multiplied by elapsed milliseconds in
		// Particle.update: a 300 px dimension gives 0.3 px per ms.
		circleVelocityBase = resources.getDimensionPixelSize(R.dimen.particle_circle_velocity_base) / 1000f;
		circleVelocityRange = resources.getDimensionPixelSize(R.dimen.particle_circle_velocity_range) / 1000f;
		// Percentages become fractions of a particle's lifetime: 30 becomes 0.3.
		circleLightUpFrac = resources.getInteger(R.integer.explosion_circle_particlephase_lightup_range) / 100f;
		circleFullBrightFrac = resources.getInteger(R.integer.explosion_circle_particlephase_fullbright_range) / 100f;
		circleDieFrac = resources.getInteger(R.integer.explosion_circle_particlephase_die_range) / 100f;
		circleTailChance = resources.getInteger(R.integer.explosion_circle_particle_with_tail);
		
		sphereRings = resources.getInteger(R.integer.explosion_sphere_ringscount);
		sphereCount = resources.getInteger(R.integer.explosion_sphere_particlescount);
		sphereDurationBase = resources.getInteger(R.integer.explosion_sphere_particlesduration_base);
		sphereDurationRange = resources.getInteger(R.integer.explosion_sphere_particlesduration_range);
		sphereVelocityBase = resources.getDimensionPixelSize(R.dimen.particle_sphere_velocity_base) / 1000f;
		sphereVelocityRange = resources.getDimensionPixelSize(R.dimen.particle_sphere_velocity_range) / 1000f;
		// Negated because screen y grows downward, so a positive dimension starts the burst moving
		// up.
		sphereVerticalVelocity = -resources.getDimensionPixelSize(R.dimen.particle_sphere_initial_vert_velocity) / 1000f;
		sphereLightUpFrac = resources.getInteger(R.integer.explosion_sphere_particlephase_lightup_range) / 100f;
		sphereFullBrightFrac = resources.getInteger(R.integer.explosion_sphere_particlephase_fullbright_range) / 100f;
		sphereDieFrac = resources.getInteger(R.integer.explosion_sphere_particlephase_die_range) / 100f;
		sphereTailChance = resources.getInteger(R.integer.explosion_sphere_particle_with_tail);
		
		starPointsBase = resources.getInteger(R.integer.explosion_star_points_base);
		starPointsRange = resources.getInteger(R.integer.explosion_star_points_range);
		starJumpBase = resources.getInteger(R.integer.explosion_star_jump_base);
		starJumpRange = resources.getInteger(R.integer.explosion_star_jump_range);
		starSubdivisions = resources.getInteger(R.integer.explosion_star_subdivisions);
		starRadius = resources.getDimensionPixelSize(R.dimen.particle_star_radius);
		starDurationBase = resources.getInteger(R.integer.explosion_star_particleduration_base);
		starDurationRange = resources.getInteger(R.integer.explosion_star_particleduration_range);
		starVelocityBase = resources.getDimensionPixelSize(R.dimen.particle_star_velocity_base) / 1000f;
		starVelocityRange = resources.getDimensionPixelSize(R.dimen.particle_star_velocity_range) / 1000f;
		starVerticalVelocity = -resources.getDimensionPixelSize(R.dimen.particle_star_initial_vert_velocity) / 1000f;
		starLightUpFrac = resources.getInteger(R.integer.explosion_star_particlephase_lightup_range) / 100f;
		starFullBrightFrac = resources.getInteger(R.integer.explosion_star_particlephase_fullbright_range) / 100f;
		starDieFrac = resources.getInteger(R.integer.explosion_star_particlephase_die_range) / 100f;
		starTailChance = resources.getInteger(R.integer.explosion_star_particle_with_tail);
		
		multiPointsBase = resources.getInteger(R.integer.explosion_multi_points_base);
		multiPointsRange = resources.getInteger(R.integer.explosion_multi_points_range);
		multiDurationBase = resources.getInteger(R.integer.explosion_multi_particleduration_base);
		multiDurationRange = resources.getInteger(R.integer.explosion_multi_particleduration_range);
		multiVelocityBase = resources.getDimensionPixelSize(R.dimen.particle_multiexplosion_velocity_base) / 1000f;
		multiVelocityRange = resources.getDimensionPixelSize(R.dimen.particle_multiexplosion_velocity_range) / 1000f;
		multiLightUpFrac = resources.getInteger(R.integer.explosion_multi_particlephase_lightup_range) / 100f;
		multiFullBrightFrac = resources.getInteger(R.integer.explosion_multi_particlephase_fullbright_range) / 100f;
		multiDieFrac = resources.getInteger(R.integer.explosion_multi_particlephase_die_range) / 100f;
		
		gravity = resources.getDimensionPixelSize(R.dimen.particle_velocity_y_change) / 1000f;
		resources.getInteger(R.integer.particle_rotation_base);
		resources.getInteger(R.integer.particle_rotation_range);
		particleSizeBase = resources.getDimensionPixelSize(R.dimen.particle_size_base);
		particleSizeRange = resources.getDimensionPixelSize(R.dimen.particle_size_range);
		tailDuration = resources.getInteger(R.integer.particle_tail_drawing_duration);
		
		lightColor = resources.getColor(R.color.particle_lightup);
		cloudDuration = resources.getInteger(R.integer.explosion_drawing_cloud_duration);
		
		rockets 			= new Vector<Rocket>();
        particles 			= new Vector<Particle>();
        deadParticles 		= new Vector<Particle>();
        clouds 				= new Vector<FireworksSurfaceView.CloudEffect>();
        explosionTypes 		= ExplosionType.values();
        // Turns off the view's click sound, so performClick in onTouchEvent plays nothing.
        setSoundEffectsEnabled(false);

        // Palette that launchRocket picks from when random colours are enabled.
        colors = new int[] { 0xFFFF0000, 0xFFFF6A00, 0xFFFFD800, 0xFFB6FF00, 0xFF00FF90,
                0xFF00FFFF, 0xFF0094FF, 0xFF0026FF, 0xFFB200FF, 0xFFFF00DC,
                0xFFFF006E };
        
        hsvScratch = new float[3];
        hsvTint = new float[3];
	}
    
    /**
     * Builds a copy of the particle sprite in the given colour. Each visible pixel takes the
     * tint's hue and has its saturation and value multiplied by the tint's, so shading is kept.
     * For example, pixel (30°, 0.5, 1.0) with tint (200°, 0.8, 0.5) becomes (200°, 0.4, 0.5).
     * Requires loadAssets to have filled pixels.
     */
    private Bitmap tintBitmap(int argb) {
        // Przy tworzeniu cieni zachowujemy wyłącznie piksele nieprzezroczyste.

        int[] bitPix = pixels;
        int bitW = particleWidth;
        int bitH = particleHeight;
        Bitmap.Config bitC = particleConfig;

        int[] resultPixels = new int[bitPix.length];

        float[] hsv = this.hsvScratch;
        float[] tintHSV = this.hsvTint;
        Color.colorToHSV(argb, tintHSV);
        for (int i = 0; i < resultPixels.length; i++) {
            int bitPixel = bitPix[i];
            // Keeps the alpha bits as they are; pixels with zero alpha are skipped and stay 0 in
            // the result.
            int alphaChannel = bitPixel & 0xff_000000;
            if (alphaChannel != 0) {
                Color.colorToHSV(bitPixel, hsv);
                hsv[0] = tintHSV[0];
                hsv[1] *= tintHSV[1];
                hsv[2] *= tintHSV[2];
                // Alpha 0 here yields only the RGB bits, which are then combined with the source
                // alpha.
                int RGB = Color.HSVToColor(0, hsv);
                resultPixels[i] = alphaChannel | RGB;
            }
        }
        // A new bitmap per call, so every explosion and rocket carries its own tinted sprite.
        return Bitmap.createBitmap(resultPixels, bitW, bitH, bitC);
    }
	
    /**
     * Spawns one ring of circleCount particles at evenly spaced angles with random speeds: 36
     * particles are 10° apart. All share one tinted bitmap.
     */
    private void spawnCircleExplosion(float x, float y, int color) {
        int particles = circleCount;
        float deltaAngle = 2 * (float) Math.PI / particles;
        float angle = 0;
        Bitmap bitmap = tintBitmap(color);
        // Decided once per burst: values 51 to 99 of 0 to 99 give sprites, so sprite-less
        // particles draw only the light circle.
        boolean withSprite = random.nextInt(100) > 50;
        while (particles-- > 0) {
            float speed = circleVelocityBase + random.nextFloat() * circleVelocityRange;
            Particle particle;
        	// True when the random int is a multiple of circleTailChance, so about one particle in
        	// circleTailChance becomes a TrailParticle, which always has a sprite. The chance must
        	// be non-zero.
        	boolean hasTail = random.nextInt() % circleTailChance == 0;
            if (hasTail) {
                particle = new TrailParticle(x, y,
                        speed * (float) Math.cos(angle),
                        speed * (float) Math.sin(angle),
                        color);
            } else {
                particle = new Particle(x, y,
                               speed * (float) Math.cos(angle),
                               speed * (float) Math.sin(angle),
                               color, withSprite);
            }
            // nextInt needs a positive range, so circleDurationRange must be at least 1.
            particle.lifetime = circleDurationBase + random.nextInt(circleDurationRange);
            particle.bitmap = bitmap;
            particle.setPhases(circleLightUpFrac, circleFullBrightFrac, circleDieFrac);
            // The render thread iterates particles under this lock, so every insertion takes it
            // too.
            synchronized (particleLock) {
                this.particles.add(particle);
            }
            angle += deltaAngle;
        }
    }
    
    /**
     * Spawns concentric rings from the outermost inward. Ring r of R gets speed r/R of one random
     * maximum and sphereCount * r / R particles. With R = 3 and 30 particles, the rings carry 30,
     * 20 and 10 particles at full, two thirds and one third speed. Every particle also gets the
     * upward sphereVerticalVelocity.
     */
    private void spawnSphereExplosion(float x, float y, int color) {
        Bitmap bitmap = tintBitmap(color);
        float maxSpeed = sphereVelocityBase + random.nextFloat() * sphereVelocityRange;
        int ringsLeft = sphereRings;
        boolean withSprite = random.nextInt(100) > 50;
        while (ringsLeft > 0) {
            float speed = (float) ringsLeft * maxSpeed / sphereRings;
            // Integer division: 25 particles over 3 rings gives the inner ring 8. A ring that
            // rounds to 0 spawns nothing.
            int particles = sphereCount * ringsLeft / sphereRings;
            float particleDeltaAngle = 2 * (float) Math.PI / particles;
            // A random starting angle per ring keeps the rings from lining up along the same
            // spokes.
            float particleAngle = random.nextFloat() * particleDeltaAngle;
            while (particles-- > 0) {
                Particle particle;
            	boolean hasTail = random.nextInt() % sphereTailChance == 0;
                if (hasTail) {
                    particle = new TrailParticle(x, y,
                            speed * (float) Math.cos(particleAngle),
                            sphereVerticalVelocity + speed * (float) Math.sin(particleAngle),
                            color);
                } else {
                    particle = new Particle(x, y,
                            speed * (float) Math.cos(particleAngle),
                            sphereVerticalVelocity + speed * (float) Math.sin(particleAngle),
                            color, withSprite);
                }
                particle.lifetime = sphereDurationBase + random.nextInt(sphereDurationRange);
                particle.bitmap = bitmap;
                particle.setPhases(sphereLightUpFrac, sphereFullBrightFrac, sphereDieFrac);
                synchronized (particleLock) {
                    this.particles.add(particle);
                }
                particleAngle += particleDeltaAngle;
            }
            ringsLeft--;
        }
    }
    
	/**
	 * Draws a star polygon by walking from point 0 in steps of pointsStep modulo points until it
	 * returns to 0. With 5 points and step 2 the walk is 0, 2, 4, 1, 3, giving five edges. With 6
	 * points and step 2 it closes after 0, 2, 4. Particles start on the edge chords at starRadius
	 * and move outward.
	 */
	private void spawnStarExplosion(float x, float y, int color) {
        int points = starPointsBase + random.nextInt(starPointsRange);
        int pointsStep = starJumpBase + random.nextInt(starJumpRange);
        float speed = starVelocityBase + random.nextFloat() * starVelocityRange;
        float rotation = random.nextFloat() * 2 * (float) Math.PI;
        Bitmap bitmap = tintBitmap(color);
        boolean withSprite = random.nextInt(100) > 50;
        int point = 0;
        while (true) {
            // The edge runs from the current point to the point pointsStep further on
            int jumpPoint = point + pointsStep;
            int nextPoint = jumpPoint % points;
            float firstAngle = (float) point / points * 2 * (float) Math.PI - rotation;
            // Uses the unwrapped jumpPoint so that secondAngle - firstAngle is always step/points
            // of a turn and never jumps back across zero.
            float secondAngle = (float) jumpPoint / points * 2 * (float) Math.PI - rotation;
            float firstStartPointX = x + starRadius * (float) Math.cos(firstAngle);
            float firstStartPointY = y + starRadius * (float) Math.sin(firstAngle);
            float secondStartPointX = x + starRadius * (float) Math.cos(secondAngle);
            float secondStartPointY = y + starRadius * (float) Math.sin(secondAngle);
            float edgeX = secondStartPointX - firstStartPointX;
            float edgeY = secondStartPointY - firstStartPointY;

            float angle = secondAngle - firstAngle;
            float subdivisions = starSubdivisions;
            int subdivision = 0;
            // subFactor runs from 0 to (n-1)/n, so an edge's end vertex is not duplicated; it is
            // spawned as the start of the next edge.
            while (subdivision < subdivisions) {
            	float subFactor = (float) subdivision / subdivisions;
                // Velocity direction is interpolated between the two vertex angles, so particles
                // along an edge fan out between the directions of its endpoints.
                float particleAngle = firstAngle + subFactor * angle;
                Particle particle;
            	boolean hasTail = random.nextInt() % starTailChance == 0;
                if (hasTail) {
                    particle = new TrailParticle(firstStartPointX + edgeX * subFactor, firstStartPointY + edgeY * subFactor,
                            speed * (float) Math.cos(particleAngle),
                            starVerticalVelocity + speed * (float) Math.sin(particleAngle),
                            color);
                } else {
                    particle = new Particle(firstStartPointX + edgeX * subFactor,
                            firstStartPointY + edgeY  * subFactor,
                            speed * (float) Math.cos(particleAngle),
                            starVerticalVelocity + speed * (float) Math.sin(particleAngle),
                            color, withSprite);
                }
                particle.lifetime = starDurationBase + random.nextInt(starDurationRange);
                particle.bitmap = bitmap;
                particle.setPhases(starLightUpFrac, starFullBrightFrac, starDieFrac);
                synchronized (particleLock) {
                    particles.add(particle);
                }
                ++subdivision;
            }
            if (nextPoint == 0) {
                break;
            }
            point = nextPoint;
        }
    }
    
    /**
     * Works in two modes. Called with no parent, it picks a count, duration and speed, spawns the
     * first burst at (x, y), and stores the second-burst parameters on every particle. When one of
     * those particles expires, onExpire calls back with it as parent, and a burst of the stored
     * size appears at its position in its colour. The second-generation particles get extra =
     * null, so their own expiry returns at once and the chain stops after two levels.
     */
    private void spawnMultiExplosion(float x, float y, int color, Particle parentParticle) {
        int particles;
        int particleDuration;
        float speed;
        Bitmap bitmap;
        Object[] sourceExtra;

        if (parentParticle == null) {
            particles = multiPointsBase + random.nextInt(multiPointsRange);
            particleDuration = multiDurationBase + random.nextInt(multiDurationRange);
            speed = multiVelocityBase + random.nextFloat() * multiVelocityRange;
            // The first burst's particle count and the second burst's count are drawn separately;
            // speed and duration are shared by both levels.
            bitmap = tintBitmap(color);
            // Parameters of the second burst each particle makes when it expires
            sourceExtra = new Object[]{
                    new int[]{multiPointsBase + random.nextInt(multiPointsRange), particleDuration},
                    new float[]{speed}
            };
        } else {
            Object[] extra = parentParticle.extra;
            if (extra == null) {
                return;
            }
            x = parentParticle.posX;
            y = parentParticle.posY;
            color = parentParticle.color;
            bitmap = parentParticle.bitmap;
            int[] intExtra = (int[]) extra[0];
            float[] floatExtra = (float[]) extra[1];
            particles = intExtra[0];
            particleDuration = intExtra[1];
            speed = floatExtra[0];
            sourceExtra = null;
        }

        // Evenly spaced directions with a random offset: 12 particles are 30° apart, starting
        // somewhere in the first 30°.
        float angleStep = 2 * (float) Math.PI / particles;
        float angle = random.nextFloat() * angleStep;
        while (particles-- > 0) {
        	TrailParticle particle;
            particle = new TrailParticle(x, y, (float) (Math.cos(angle) * speed), (float) (Math.sin(angle) * speed), color);
            particle.kind = ParticleKind.MULTIEXPLOSION;
            particle.lifetime = particleDuration;
            // Zero gravity keeps both levels as expanding circles rather than falling arcs.
            particle.gravity = 0;

            particle.extra = sourceExtra;
            particle.bitmap = bitmap;
            particle.setPhases(multiLightUpFrac, multiFullBrightFrac, multiDieFrac);
            synchronized (particleLock) {
                this.particles.add(particle);
            }
            angle += angleStep;
        }
    }
    
	/**
	 * Queues a rocket towards (x, y); -1, -1 makes the Rocket constructor pick a random target.
	 * The cloud bitmap travels with the rocket so that CloudEffect can draw it at the burst.
	 */
	private void launchRocket(int x, int y) {
    	int color = defaultColor;
        if (randomColors) {
            color = colors[random.nextInt(colors.length)];
        }
        synchronized (rocketLock) {
            rockets.add(new Rocket(color, cloudBitmap, x, y));
        }
        // Slot 0 of soundIds is the launch sound.
        playSound(0);
    }
    
	/**
	 * Maps each explosion type to its soundIds slot, 1 to 4; types outside the switch stay silent.
	 */
	private void playExplosionSound(ExplosionType type) {
        int index;
        switch (type) {
            case SPHERE:
                index = 2;
                break;
            case CIRCLE:
                index = 1;
                break;
            case STAR:
                index = 3;
                break;
            case MULTIEXPLOSION:
                index = 4;
                break;
            default:
                return;
        }
        playSound(index);
    }

	/**
	 * Walks the cumulative weights until the running sum passes a random factor at an enabled
	 * type, then spawns that pattern. With factor 0.5, SPHERE gives 0.2, CIRCLE 0.4 and STAR 0.8,
	 * so STAR is chosen if enabled. If STAR is disabled, MULTIEXPLOSION at 1.0 is chosen next.
	 * Past the end, index wraps and the sum keeps growing, so the next enabled type in order wins.
	 * At least one type must be enabled for the method to return.
	 */
	private ExplosionType chooseExplosion(float x, float y, int color) {
        float factor = random.nextFloat();
        float choice = 0;
        int index = 0;
        ExplosionType type = ExplosionType.STAR;

        // Weighted pick; wraps around the types until an enabled one is reached
        while (true) {
            if (index > explosionTypes.length - 1) {
                index = 0;
            }
            choice += explosionTypes[index].weight;
            if (choice > factor && explosionTypes[index].enabled) {
                type = explosionTypes[index];
                switch (type) {
                    case SPHERE:
                        spawnSphereExplosion(x, y, color);
                        break;
                    case CIRCLE:
                        spawnCircleExplosion(x, y, color);
                        break;
                    case STAR:
                        spawnStarExplosion(x, y, color);
                        break;
                    case MULTIEXPLOSION:
                        spawnMultiExplosion(x, y, color, null);
                        break;
                }

                break;
            }
            ++index;
        }
        // Always the type that was just spawned, since the loop only exits after assigning it.
        return type;
    }
	
	// Each call alternates between two of the loaded samples for the given slot.
    private void playSound(int soundId) {
        // A no-op while the pool is released or sound is off, and the alternation flag then stays
        // unchanged.
        if (soundPool != null && soundEnabled) {
        	// When the flag is set it uses soundStreams[soundId], otherwise the slot's second copy
        	// at soundStreams[soundId + soundIds.length].
        	int streamId = soundAlternate[soundId] ? soundId : soundId + soundIds.length;
            // Full volume on both channels, priority 1, no looping, normal rate.
            soundPool.play(soundStreams[streamId], 1, 1, 1, 0, 1);
            soundAlternate[soundId] = !soundAlternate[soundId];
        }
    }
    
    /**
     * Without register, only the holder reference is replaced, and no callback or format is set on
     * it.
     */
    public void     setHolder(SurfaceHolder holder, boolean register) {
        this.holder = holder;
        if (register) {
	        holder.addCallback(this);
	        holder.setFormat(PixelFormat.TRANSLUCENT);
        }
    }
    
	/**
	 * Creates a pool of up to ten simultaneous streams and loads every sound twice, using i %
	 * length. Copies the sprite's pixels for tintBitmap and keeps the cloud bitmap. ready is set
	 * only after all of these fields are assigned.
	 */
	public void loadAssets() {
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                soundsLoaded = true;
            }
        });
        for (int i = 0; i < soundStreams.length; ++i) {
            soundStreams[i] = soundPool.load(getContext(), soundIds[i % soundIds.length], 1);
        }

        // The casts require both drawables to be bitmap drawables; any other drawable type throws
        // ClassCastException.
        BitmapDrawable drawable = (BitmapDrawable) resources.getDrawable(R.drawable.firework_particle);
        Bitmap particleBitmap = drawable.getBitmap();

        particleConfig = particleBitmap.getConfig();
        particleWidth = particleBitmap.getWidth();
        particleHeight = particleBitmap.getHeight();
        pixels = new int[particleWidth * particleHeight];
        particleBitmap.getPixels(pixels, 0, particleWidth, 0, 0, particleWidth, particleHeight);
        // Unary minus binds before the shift, so a 33 px wide sprite gives -33 >> 1 = -17.
        offsetX = -particleWidth >> 1;
        offsetY = -particleHeight >> 1;

        drawable = (BitmapDrawable) resources.getDrawable(R.drawable.firework_cloud);
        cloudBitmap = drawable.getBitmap();
        cloudWidth = cloudBitmap.getWidth();
        cloudHeight = cloudBitmap.getHeight();
        
        ready = true;
    }

    /**
     * Clears the scene, then copies the settings; the four enable flags follow explosionTypes
     * order. A reload runs under the holder's monitor, which the render thread holds for each
     * frame, so assets are never swapped mid-frame.
     */
    public void applySettings(FireworksSettings settings, boolean reloadAssets) {
        resetScene();
        randomColors = settings.randomColor;
        defaultColor = settings.color;
        explosionInterval = settings.fireworksInterval;
        soundEnabled = settings.sound;
        autoLaunch = settings.autoRun;

        // These indices must match the declaration order of ExplosionType.
        explosionTypes[0].setEnabled(settings.sphere);
        explosionTypes[1].setEnabled(settings.circle);
        explosionTypes[2].setEnabled(settings.star);
        explosionTypes[3].setEnabled(settings.multi);

        if (reloadAssets) {
            synchronized (holder) {
                cloudBitmap = null;
                if (soundPool != null) {
                    soundPool.release();
                }
                System.gc();
                loadAssets();
            }
        }
    }
    
    /**
     * Advances the scene by the wall-clock time since the last call, clamped to 0 to 500 ms so
     * that clock jumps or long pauses cannot move particles far. The order is: particles, then
     * rockets (which may explode into new particles and clouds), then expiry of dead particles,
     * then auto launches, then clouds.
     */
    public void updateFrame() {
        if (ready) {
            long currentTime = System.currentTimeMillis();
            int timeSpan = (int) (currentTime - lastUpdateTime);
            lastUpdateTime = currentTime;

            if (timeSpan < 0) {
                timeSpan = 0;
            } else if (timeSpan > 500) {
                timeSpan = 500;
            }

            synchronized (particleLock) {
                for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
                    Particle particle = it.next();
                    particle.update(timeSpan);
                    if (particle.dead) {
                        // Dead particles are expired after this loop rather than inside it,
                        // because a multi-explosion expiry adds to particles, which would break
                        // this iterator.
                        deadParticles.add(particle);
                        it.remove();
                    }
                }
            }
            synchronized (rocketLock) {
                for (Iterator<Rocket> it = rockets.iterator(); it.hasNext(); ) {
                    Rocket rocket = it.next();
                    rocket.update(timeSpan);
                    if (rocket.dead) {
                        it.remove();
                        // The rocket's final position is its target, so the cloud and the burst
                        // both appear exactly there.
                        clouds.add(new CloudEffect(rocket.posX, rocket.posY, rocket.color, rocket.image));
                        ExplosionType type = chooseExplosion(rocket.posX, rocket.posY, rocket.color);
                        playExplosionSound(type);
                    }
                }
            }
            // Under particleLock, so resetScene on another thread cannot clear the list mid-loop.
            synchronized (particleLock) {
                for (Particle particle : deadParticles) {
                    particle.onExpire();
                }
                deadParticles.removeAllElements();
            }
            timeAccumulator += timeSpan;
            // Catches up on several launches when a span covers more than one interval: interval
            // 200 and accumulator 450 give two rockets with 50 left. While auto launch is off, the
            // accumulator is not drained.
            while (timeAccumulator >= explosionInterval && autoLaunch) {
                timeAccumulator -= explosionInterval;
                launchRocket(-1, -1);
            } 	

            synchronized (cloudLock) {
                for (Iterator<CloudEffect> iterator = clouds.iterator(); iterator.hasNext(); ) {
                    CloudEffect cloudEffect = iterator.next();
                    cloudEffect.update(timeSpan);
                    if (cloudEffect.finished) {
                        iterator.remove();
                    }
                }
            }
        }
    }
    
    /**
     * autoPause pauses every active stream of the pool.
     */
    public void pauseSound() {
    	if (soundPool != null) {
    		soundPool.autoPause();
    	}
    }
    
	/**
	 * Places the rocket origin at the bottom centre, below the edge by the largest particle size,
	 * so rockets start off-screen. Target heights are percentages of the height measured up from
	 * the bottom. With h = 1000 and percentages of 50 and 30, rocketBaseY is 500 and targets fall
	 * between y 201 and 500.
	 */
	private void reinitValues(int w, int h) {
        rocketOriginX = w >> 1;
        rocketOriginY = h + particleSizeBase + particleSizeRange;
        rocketMinX = rocketOriginX - (fireupXRange >> 1);
        rocketBaseY = h - (h * resources.getInteger(R.integer.fireup_height_percent_base) / 100);
        rocketYRange = (h * resources.getInteger(R.integer.fireup_height_percent_range) / 100);
        sized = true;
        DebugLog.logDebug("reinitValuesOnSurfaceChanges() dla " + w + "x" + h);
	}
	
    /**
     * Blocks the caller until the render loop ends, retrying the join after each interrupt. The
     * field is then cleared so that surfaceCreated can start a new thread.
     */
    public void stopRenderThread() {
        if (renderThread != null) {
        	boolean retry = true;
            renderThread.setRunning(false);
            while (retry) {
                try {
                	DebugLog.logDebug("joining");
                    renderThread.join();
                    retry = false;
                    DebugLog.logDebug("joined");
                    renderThread = null;
                } catch (InterruptedException e) {
                }
            }
        }
    }

	public void restart() {
		resetScene();
		this.invalidate();
	}
	
	/**
	 * Empties all four lists and resets the timers; the next update then has a clamped 500 ms
	 * span.
	 */
	private void resetScene() {
		lastUpdateTime = 0;
        timeAccumulator = explosionInterval;
        synchronized (particleLock) {
        	particles.removeAllElements();
        }
        synchronized (rocketLock) {
        	rockets.removeAllElements();
        }
        synchronized (particleLock) {
        	deadParticles.removeAllElements();
        }
        synchronized (cloudLock) {
        	clouds.removeAllElements();
        }
	}
	
	/**
     * CloudEffect is the brief brightening effect that is drawn at the point
     * where a rocket explodes.
     */
	private class CloudEffect {
        public int alpha;
		public boolean finished;
        public int age;
		public float x;
		public float y;
		public Bitmap bitmap;
		public final int duration;

		public CloudEffect(float x, float y, int color, Bitmap bitmap) {
			this.x = x - (cloudWidth >> 1);
			this.y = y - (cloudHeight >> 1);
			this.bitmap = bitmap;
			duration = cloudDuration;
		}

		public void update(int timeSpan) {
		    age += timeSpan;
			// Alpha is only recomputed while the cloud is still within its duration.
			if (age < cloudDuration) {
				float progress = (float) age / cloudDuration;
				alpha = (int) (progress * -4.0 * (progress - 1.0f) * 100.0);
			}
			if (age >= duration) {
				finished = true;
			}
		}

		public void draw(Canvas canvas) {
			if (age < cloudDuration && bitmap != null) {
			    fillPaint.setAlpha(alpha);
			    canvas.drawBitmap(bitmap, x, y, fillPaint);
			}
		}
	}

    public void setBackground(Bitmap background) {
        this.background = background;
    }

	/**
	 * Recomputes rocket geometry on every size change and sets sized, which lets the render thread
	 * start drawing.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        reinitValues(width, height);
	}

	/**
	 * Starts a thread only when none exists; stopRenderThread clears the field when a surface goes
	 * away.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        if (renderThread == null) {
        	renderThread = new RenderThread();
        	renderThread.setRunning(true);
        	renderThread.start();
        }
		DebugLog.logDebug("surfaceCreated ended");
	}
	
    /**
     * Stops the render thread before releasing anything, so no frame runs on released resources.
     * Clearing ready keeps updates and scene drawing off until loadAssets runs again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRenderThread();
        ready = false;
        background = null;
        cloudBitmap = null;
        pixels = null;
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        System.gc();
        DebugLog.logDebug("surfaceDestroyed ended");
    }
	
    /**
     * Thread in which objects (particles) on the SurfaceView are:
     * - updated and
     * - drawn.
     */
    public class RenderThread extends Thread {
        /**
         * Volatile because setRunning is called from other threads while run reads it in a loop.
         */
        private volatile boolean running = false;
        
        private int id = threadCount;
        
        public RenderThread() {
        	threadCount = id + 1;
        }
        
        public void setRunning(boolean running) {
            this.running = running;
            DebugLog.logDebug("[" + id + "] setRun to=" + running);
        }

        @Override
        public void run() {
        	DebugLog.logDebug("[" + id + "] run() started");
            while (running) {
                Canvas canvas = null;
                // When the surface is invalid or not yet sized, no frame is drawn, but the loop
                // still runs its throttle.
                if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
                	if (sized) {
		                try {
		                	canvas = holder.lockCanvas();
		                    if(canvas!=null){
			                	// The same monitor is taken by applySettings while reloading and
			                	// by onTouchEvent while launching, so they never interleave with a
			                	// frame.
			                	synchronized (holder) {
									updateFrame();
			                        draw(canvas);
			                	}
		                    }
		                }
		                finally {
		                  // do this in a finally so that if an exception is thrown
		                  // during the above, we don't leave the Surface in an
		                  // inconsistent state
		                	if(canvas!=null && holder!=null){
		                		// Exceptions from posting are swallowed, so the loop keeps
		                		// running.
		                		try {
		                			holder.unlockCanvasAndPost(canvas);
								} catch (IllegalArgumentException e) {
								}
		                	}
		                 }
		                
                	}
                }
                // Keep at least 25 ms between frames
                long currentTime = System.currentTimeMillis();
				// If only 10 ms have passed since the last frame, the thread sleeps 15 ms.
				if (lastRenderTime == Long.MIN_VALUE) {
					lastRenderTime = currentTime;
				} else if (currentTime - lastRenderTime < 25) {
					try {
						Thread.sleep(25 - (currentTime - lastRenderTime));
					} catch (InterruptedException e) {
						
					}
				}
				lastRenderTime = currentTime;
            }
        	DebugLog.logDebug("[" + id + "] run() ended");
        }
    }

    /**
     * While auto launch is on, touches are not consumed and trigger nothing. Otherwise every event
     * is consumed, so the view keeps receiving the gesture. Lifting the finger launches a rocket
     * aimed at the touch point, under the holder's monitor so the launch cannot interleave with a
     * frame or an asset reload.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (autoLaunch) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            synchronized (holder) {
                launchRocket((int) event.getX(), (int) event.getY());
            }
            performClick();
        }
        return true;
    }
    
	/**
	 * Paints the background or clears the surface to transparent, then draws clouds, rockets and
	 * particles in that order, so particles end up on top. Each list is read under its own lock.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
			
        Bitmap bitmap = background;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        if (ready) {
            synchronized (cloudLock) {
                for (CloudEffect cloudEffect : clouds) {
                    cloudEffect.draw(canvas);
                }
	        }
            synchronized (rocketLock) {
                for (Rocket rocket : rockets) {
                    rocket.draw(canvas);
                }
	        }
            synchronized (particleLock) {
                for (Particle particle : particles) {
                    particle.draw(canvas);
                }
            }
        }
    }
	
	/**
     * Particle is a simple object that remembers its position (posX, posY),
     * velocity (velX and velY) and color, as well as its lifetime and age.
     * The position of a particle is updated based on its velocity and
     * the time that the particle was on screen. By default particles fade in
     * for 30% of their lifetime, stay at full opacity for 40%, then fade out
     * for the final 30%.
     */
	private class Particle {

        /**
         * The particle fields are public and set directly by the spawn methods after construction.
         * lifetime and age are in milliseconds, and the velocities are in pixels per millisecond.
         */
        public int lifetime;
        public int alpha;
		public int color;
		public boolean dead;
        /**
         * While positive, the particle neither ages, moves nor draws.
         */
        public int delay;
        public float posX;
		public float posY;
		public float velX;
		public float velY;
		public int age;
		public Bitmap bitmap;
        public Object[] extra;
        public float radius;
        public float scale;
        public int peakAlpha;
        public int spriteAlpha;
        public float size;
        public float gravity;
        public ParticleKind kind;

        protected float fadeInFraction;
        protected float holdStart;
        protected float holdFraction;
        protected float fadeOutStart;
        protected float fadeOutSpan;
        private boolean hasSprite;

        /**
         * Gravity and a random size between particleSizeBase and particleSizeBase +
         * particleSizeRange are fixed here. particleSizeRange must be positive for nextInt.
         */
        public Particle(float posX, float posY, float velX, float velY, int color, boolean drawWithSprite) {
			this.color = color;
			this.posX = posX; 
			this.posY = posY;
			this.velX = velX;
			this.velY = velY;
            this.hasSprite = drawWithSprite;
            kind = ParticleKind.DEFAULT;
            gravity = FireworksSurfaceView.this.gravity;
            size = particleSizeBase + random.nextInt(particleSizeRange);
            peakAlpha = 255;
            spriteAlpha = 255;
            setPhases(0.3f, 0.4f, 0.3f);
		}

        /**
         * Called by updateFrame after the particle has left the live list; only multi-explosion
         * particles react.
         */
        public void onExpire() {
            switch (kind) {
				case MULTIEXPLOSION:
                    spawnMultiExplosion(posX, posY, color, this);
					break;
                default:
            }
        }

        /**
         * Converts three phase fractions into start points: 0.3, 0.4, 0.3 gives hold from 0.3 and
         * fade-out from 0.7 lasting 0.3.
         */
        public void setPhases(float fadeInFraction, float holdFraction, float fadeOutFraction) {
            this.fadeInFraction = fadeInFraction;
            this.holdStart = fadeInFraction;
            this.holdFraction = holdFraction;
            this.fadeOutStart = holdStart + holdFraction;
            this.fadeOutSpan = fadeOutFraction;
        }

        /**
         * During fade-in, the light circle's alpha follows 4f(1 - f), peaking halfway, while the
         * radius and sprite opacity grow linearly. After fade-in the circle is off, and the sprite
         * holds full opacity and then fades linearly. With lifetime 1000 and 0.3/0.4/0.3, age 150
         * gives f = 0.5, circle alpha 255 and sprite alpha 127. Age 850 gives sprite alpha 128.
         * The particle is marked dead on the first update that starts with age at or past
         * lifetime.
         */
        public void update(int timeSpan) {
            if (age < lifetime) {
                if (delay > 0) {
                    delay -= timeSpan;
                    if (delay <= 0) {
                        // Only the time left over after the delay counts: delay 10 and span 25
                        // advance the particle by 15 ms.
                        timeSpan = -delay;
                    } else {
                        timeSpan = 0;
                    }
                }
            	if (delay <= 0) {
                    age += timeSpan;
                    posX += velX * timeSpan;
                    posY += velY * timeSpan;
                    velY += gravity;
                    float progress = (float) age / lifetime;
                    if (progress < fadeInFraction) {
                        float fadeIn = progress / fadeInFraction;
                        alpha = (int) (-4 * fadeIn * (fadeIn - 1) * peakAlpha);
                        radius = (size * fadeIn) / 2;
                        spriteAlpha = (int) (peakAlpha * fadeIn);
                        // Scale is relative to the sprite's width, so at full scale the sprite is
                        // drawn size pixels wide.
                        scale = (size * fadeIn) / particleWidth;
                    } else {
                        if (progress < holdStart + holdFraction) {
                            alpha = 0;
                            spriteAlpha = 255;
                        } else {
                            float fadeOut = (progress - fadeOutStart) / fadeOutSpan;
                            alpha = 0;
                            spriteAlpha = peakAlpha - (int) (peakAlpha * fadeOut);
                        }
                        scale = size / particleWidth;
                    }
                    if (spriteAlpha < 0) {
                        spriteAlpha = 0;
                    } else if (spriteAlpha > 255) {
                        spriteAlpha = 255;
                    }
            	}
            } else {
                dead = true;
            }
        }

        /**
         * Draws the light circle in lightColor, then the sprite centred on the position,
         * translated by the half-size offsets, scaled, and moved to posX, posY.
         */
        public void draw(Canvas canvas) {
            if (delay <= 0 && age < lifetime) {
                fillPaint.setColor(lightColor);
                fillPaint.setAlpha(alpha);
                canvas.drawCircle(posX, posY, radius, fillPaint);
                if (hasSprite) {
                    matrix.reset();
                    matrix.setTranslate(offsetX, offsetY);
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(posX, posY);
                    fillPaint.setAlpha(spriteAlpha);
                    canvas.drawBitmap(bitmap, matrix, fillPaint);
                }
            }
        }
	}

    /**
     * TrailParticle is an enhanced particle object that carries along with it
     * a tail, drawn as a series of line segments. Every update adds the current
     * position to the tail, and tail points older than trailDuration are dropped.
     */

	private class TrailParticle extends Particle {

		/**
		 * Each trail point holds x, y and its age in milliseconds.
		 */
		protected Vector<int[]> trail;
		public int trailDuration;
        protected float trailWidth;

        /**
         * Always passes true for the sprite, so tailed particles draw their bitmap as well.
         */
        public TrailParticle(float x, float y, float velX, float velY, int color) {
			super(x, y, velX, velY, color, true);
			trailDuration = tailDuration;
			trail = new Vector<int[]>();
		}

		@Override
		public void update(int timeSpan) {
			super.update(timeSpan);
			// aktualizuj czas życia kawałków wektora 'trail'
			for (Iterator<int[]> it = trail.iterator(); it.hasNext();) {
				int[] trailPoint = it.next();
				trailPoint[2] += timeSpan;
				if (trailPoint[2] >= trailDuration) {
					it.remove();
				}
			}
			// The newest point is appended after the ageing pass, so it starts at age 0.
			trail.add(new int[] { (int) posX, (int) posY, 0 });
            // Width grows linearly with age, up to half the particle size at the end of its life.
            trailWidth = size * age * 0.5f / lifetime;
		}
		

		/**
		 * Draws segments from the newest point back to the oldest. Each one is thinner, and faded
		 * by s(2 - s) of the sprite alpha, where s falls from 1 to 1/n. At s = 0.5 that gives
		 * three quarters of the alpha and half the width. The particle itself is then drawn on
		 * top.
		 */
		@Override
		public void draw(Canvas canvas) {
            strokePaint.setColor(color);
            int trailSize = trail.size();
            float segmentX = posX, segmentY = posY;
            float segmentAlpha, drawSize;
			for (int i = trailSize - 1; i >= 0; --i) {
                segmentAlpha = (float) (i + 1) / trailSize;
				int[] trailPoint = trail.elementAt(i);
                strokePaint.setAlpha((int) (-spriteAlpha * segmentAlpha * (segmentAlpha - 2)));
				drawSize = trailWidth * segmentAlpha;
                strokePaint.setStrokeWidth(drawSize);
                canvas.drawLine(segmentX, segmentY, trailPoint[0], trailPoint[1], strokePaint);
                segmentX = trailPoint[0];
                segmentY = trailPoint[1];
			}
			super.draw(canvas);
		}
	}
	
	/**
	 * Rocket is the ascending projectile that is drawn before each explosion.
	 *
	 */
	private class Rocket extends TrailParticle {

        /**
         * The cloud bitmap, handed to the CloudEffect created when the rocket explodes.
         */
        public Bitmap image;
        public int startX;
		public int startY;
		public int targetX;
		public int targetY;

        /**
         * The sprite is tinted per rocket, and size and tail time are replaced after the
         * superclass constructor has set the particle defaults.
         */
        public Rocket(int color, Bitmap image, int targetX, int targetY) {
			super(rocketOriginX, rocketOriginY, 0, 0, color);
			lifetime = fireupDuration;
			startX = rocketOriginX;
			startY = rocketOriginY;
			
			if(targetX != -1 && targetY != -1){
                this.targetX = targetX;
                this.targetY = targetY;
			} else {
				this.targetX = rocketMinX + random.nextInt(fireupXRange);
				this.targetY = rocketBaseY - random.nextInt(rocketYRange);
			}
			trailDuration = fireupTailDuration;
            size = rocketSize;
            bitmap = tintBitmap(color);
            this.image = image;
		}

		/**
		 * The superclass update ages the trail and fades. The position is then overwritten: x
		 * moves linearly plus a sideways sway damped by (1 - p), which is zero at both ends. y
		 * eases by p(2 - p), fast at first and slowing to a stop, so at p = 0.5 it is three
		 * quarters of the way up. When age reaches lifetime within this update, the rocket snaps
		 * to the target and dies, so updateFrame explodes it there in the same frame.
		 */
		@Override
		public void update(int timeSpan) {
			super.update(timeSpan);
			if (age < lifetime) {
				float progress = (float) age / lifetime;
				posX = startX + (int) ((targetX - startX) * progress);
                posX += (float) ((1 - progress) * horizOscillationAmplitude * Math.sin(horizOscillationOmega * progress));
				posY = startY + (int) ((targetY - startY) * progress * (2 - progress));
                scale = size / particleWidth;
			} else {
				posX = targetX;
				posY = targetY;
				dead = true;
			}
		}
	}

}
