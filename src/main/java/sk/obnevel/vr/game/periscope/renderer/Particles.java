/*
 * Simulates a fixed pool of particles from one emitter and draws each of them with one shared
 * Billboard. The constructor and start place every particle at the emitter, with velocity dir plus
 * up to ±spread of random jitter on each axis and a random life of 100 to 1099. update moves the
 * particles by the elapsed time, respawns those that have outlived their life at the current
 * emitter position, and counts down trvanie. A negative trvanie makes update and render return
 * early; it starts at -1, so nothing happens until start. start, update and render are
 * synchronized, so a restart cannot interleave with a step or a draw.
 */
package sk.obnevel.vr.game.periscope.renderer;

import android.opengl.GLES20;

import java.util.ArrayList;

import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Particles {

    private Vector3D pos;
    private Vector3D dir;
    private float size;

    private Billboard casticaBill;

    private float polara, azimut;

    public int trvanie;
    public double length = 1000;
    public float spread = 0.0002f;

    int pocet;


    ArrayList<Particle> particles;


    public Particles(int pc, Vector3D position, Vector3D dir, Billboard cbill) {

        this.size = 1f;

        pocet = pc;
        // The position is copied, so moving the emitter leaves the caller's vector alone, but dir
        // is kept by reference and later respawns use its current value.
        pos = new Vector3D(position.x, position.y, position.z);
        this.dir = dir;
        trvanie = -1;

        this.casticaBill = cbill;

        particles = new ArrayList<>(pc);

        for (int i = 0; i < pc; i++) {

            float xr = (float) Math.random() * 2f - 1f;
            float yr = (float) Math.random() * 2f - 1f;
            float zr = (float) Math.random() * 2f - 1f;

            Particle particle = new Particle((int) (Math.random() * length) + 100);

            particle.setPos(pos.x, pos.y, pos.z);
            // With spread 0.0002 and xr = -0.5, the x velocity is dir.x - 0.0001.
            particle.setVelocity((this.dir.x + xr * spread), (this.dir.y + yr * spread), (this.dir.z + zr * spread));


            particles.add(particle);

        }
    }

    public void moveEmitter(Vector3D delta) {

        pos.x += delta.x;
        pos.y += delta.y;
        pos.z += delta.z;

    }

    public void updatePos(float x, float y, float z) {

        pos.x = x;
        pos.y = y;
        pos.z = z;

    }

    /**
     * Reseeds every particle from the current emitter state and arms the emitter for time units; a
     * negative time leaves it inactive.
     */
    public synchronized void start(int time, float azimut, float polara) {

        this.azimut = azimut;
        this.polara = polara;

        for (int i = 0; i < particles.size(); i++) {

            float xr = (float) Math.random() * 2f - 1f;
            float yr = (float) Math.random() * 2f - 1f;
            float zr = (float) Math.random() * 2f - 1f;


            Particle p = particles.get(i);

            p.life = (int) (Math.random() * length) + 100;
            p.setPos(pos.x, pos.y, pos.z);
            p.setVelocity((dir.x + xr * spread), (dir.y + yr * spread), (dir.z + zr * spread));

            p.time = 0;

        }

        this.trvanie = time;

    }

    public synchronized void update(long time, float azimut, float polara) {

        this.azimut = azimut;
        this.polara = polara;

        // The angles are stored even while inactive, so the next render after start faces the
        // latest camera.
        if (trvanie < 0) return;

        for (int i = 0; i < pocet; i++) {

            Particle particle = particles.get(i);

            particle.update(time);
            // Expired particles are reset in place rather than replaced, so the pool size never
            // changes.
            if (particle.life < particle.time) {
                // ak doba zivota presiahla max life, particle sa obnovi

                float xr = (float) Math.random() * 2f - 1f;
                float yr = (float) Math.random() * 2f - 1f;
                float zr = (float) Math.random() * 2f - 1f;

                int life_max = (int) (Math.random() * length) + 100;

                particle.setPos(pos.x, pos.y, pos.z);
                particle.setVelocity((dir.x + xr * spread), (dir.y + yr * spread), (dir.z + zr * spread));

                particle.time = 0;
                particle.life = life_max;
            }

        }
        // Activity ends once the remaining duration drops below zero: start(0) followed by
        // update(16) leaves -16 and stops both update and render.
        trvanie -= time;

    }

    public void setSize(float size) {
        this.size = size;
    }

    /**
     * Texture, program and the Billboard's static index buffer are bound once; then, for each
     * particle, the single billboard is moved, resized and re-oriented before its triangle fan is
     * drawn.
     */
    public synchronized void render(float[] projectionMatrix, float[] viewMatrix) {

        if (trvanie < 0) return;

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, casticaBill._texture[0]);

        GLES20.glUseProgram(casticaBill.mProgram);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, Billboard._modelDataBuffers[1]);

        for (int i = 0; i < pocet; i++) {

            Particle p = particles.get(i);

            casticaBill.position.x = p.pos.x;
            casticaBill.position.y = p.pos.y;
            casticaBill.position.z = p.pos.z;

            // Size shrinks linearly with age: at age 0 it is 0.05 * size, at 500 it is 0.025 *
            // size, and at 1000 it reaches zero.
            casticaBill.sizeX = casticaBill.sizeY = (0.05f - p.time * 0.00005f) * size;

            casticaBill.update(azimut, polara);
            casticaBill.setTransform(projectionMatrix, viewMatrix);

            // draw the billboard
            GLES20.glDrawElements(GLES20.GL_TRIANGLE_FAN, Billboard.drawOrder.length, GLES20.GL_UNSIGNED_SHORT, 0);

        }

    }


    /**
     * One particle: position, velocity, age (time) and the age limit (life) at which update
     * respawns it.
     */
    private class Particle {

        Vector3D pos, vel;
        int life, time;

        Particle(int life) {

            vel = new Vector3D(0, 0, 0);
            pos = new Vector3D(0, 0, 0);
            this.life = life;
            time = 0;
        }

        public void setVelocity(float x, float y, float z) {
            vel.x = x;
            vel.y = y;
            vel.z = z;
        }

        public void setPos(float x, float y, float z) {
            pos.x = x;
            pos.y = y;
            pos.z = z;
        }

        /**
         * An explicit Euler step, so vel is in position units per unit of the time passed to
         * update.
         */
        public void update(long time) {
            pos.x += vel.x * time;
            pos.y += vel.y * time;
            pos.z += vel.z * time;

            this.time += time;
        }


    }
}
