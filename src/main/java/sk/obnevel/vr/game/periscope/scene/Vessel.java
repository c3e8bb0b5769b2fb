/*
 * Moves a ship along a linked chain of route targets, steering toward the current target and
 * blending speed between the velocities of the leg's start and end by remaining squared distance.
 * Within squared distance 6 of a target it advances to the next one and may play a horn through
 * the shared sound pool. Torpedo hits lower life, and at zero or below potopLod starts sinking,
 * whose tilt direction is chosen 600 ms later from where the hit landed. Each update rebuilds the
 * model matrix and inserts the bounding box into the UniformGrid, which avoidObj then queries to
 * bend the heading away from nearby objects.
 */
package sk.obnevel.vr.game.periscope.scene;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.opengl.Matrix;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.rozhranie.Headset;
import sk.obnevel.vr.game.periscope.scenarios.Route;
import sk.obnevel.vr.game.periscope.scene.util.BoundingBox;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Vessel extends GameObject{
    /**
     * Type codes: CIVILIAN gets the larger bounding box and MILITARY_LEVEL2 starts with double
     * life.
     */
    public static final int MILITARY_LEVEL1 = 0,
                            CIVILIAN = 1,
                            BARQUE = 2,
                            MILITARY_LEVEL2 = 3;
    public int type;
    public int life;
    
    /**
     * Tilt in radians, built up only while sinking and clamped to plus or minus PI/2.
     */
    private float uholNaklonenia = 0;
    /**
     * Tilt rate per millisecond, whose sign is set by the timer in potopLod; it is volatile
     * because that timer runs on its own thread.
     */
    public volatile float potapanie;
    public boolean potapamSa = false;
    public boolean podVodou = false;
    float speed = 0;
    /**
     * Squared distance from the start of the current leg to its target, used as the denominator of
     * the speed blend.
     */
    private float distance2;
    private float initSpeed;
    private float targetSpeed;
    /**
     * Sink rate per millisecond; potopLod zeroes it so the hull does not drop during the first 600
     * ms after the fatal hit.
     */
    private volatile float dy = 3.5e-5f;
    /**
     * Falloff of the avoidance weight with squared distance, e.g. squared distance 100 gives
     * exp(-3), about 0.05.
     */
    final double koef2 = -3.0e-2;
    private SoundPool soundPool = null;
    /**
     * Shared by all vessels, and -1 until loadSound succeeds.
     */
    static int soundId = -1;
    
    
    public Vessel(ModelData model, Route dataPreObjekt, SoundPool sound, int typ) {
        super(model);
        type = typ;
        if (typ==CIVILIAN) 
            _box = new BoundingBox(this, 7, 24);
        else 
            _box = new BoundingBox(this, 1, 2);
        life = 100;
        if (type==MILITARY_LEVEL2) life*=2;
        
        // Route positions are x, z pairs, so index 1 goes to position.z.
        position.x = dataPreObjekt.start.position[0];
        position.z = dataPreObjekt.start.position[1];
        goToTarget = dataPreObjekt.start.next;
        float dx = goToTarget.position[0] - position.x;
        float dz = goToTarget.position[1] - position.z;
        // Heading convention used throughout: cos gives the x step and minus sin the z step, so a
        // target on +x gives 0 and one on -z gives PI/2.
        uholOkoloY = (float)Math.atan2(-dz, dx);
        distance2 = (dx*dx + dz*dz);
        initSpeed = dataPreObjekt.start.velocity;
        targetSpeed = dataPreObjekt.start.next.velocity;
        
        soundPool=sound;
    }
    
    public boolean isDamaged() {
        // Damaged means below the starting life of the type.
        return (type == MILITARY_LEVEL2? life<200: life < 100) ;
    }
    
    @Override
    public void update(long elapsedMS, float cameraYaw, float cameraPitch, UniformGrid mriezka) {
        float targetDx = goToTarget.position[0] - position.x;
        float targetDz = goToTarget.position[1] - position.z;
        float targetThetaY = (float)Math.atan2(-targetDz, targetDx);
        
        //thetaY = rozdiel vo vektore natocenia a vektore k ciela
        float thetaY = targetThetaY - uholOkoloY;
        // Wraps the turn into [-PI, PI] so the ship turns the short way, e.g. target 3.0 and
        // heading -3.0 give 6.0, which becomes about -0.28.
        if (thetaY < -Math.PI)
            thetaY += 2 * Math.PI;
        else if (thetaY > Math.PI)
            thetaY -= 2 * Math.PI;
        
        float distance = (targetDx*targetDx + targetDz*targetDz);
        // Squared distance below 6 means within about 2.45 units of the target.
        if (distance < 6) {
            if (uholOkoloY >  Math.PI)
                uholOkoloY -= 2 * Math.PI;
            else if (uholOkoloY < -Math.PI)
                uholOkoloY += 2 * Math.PI;
     
            // At the last target goToTarget stays the same, so the ship keeps circling toward it.
            if (goToTarget.next != null) {
                goToTarget = goToTarget.next;
                if (soundPool != null)
                    GameActivity.playSound3D(position, cameraYaw, soundId, soundPool);
            }
            targetDx = goToTarget.position[0] - position.x;
            targetDz = goToTarget.position[1] - position.z;
            distance = (targetDx*targetDx + targetDz*targetDz);
            distance2 = distance;
            // Keeps the division in the speed blend below finite.
            if (distance2 == 0) distance2 = 0.0000001f;
            initSpeed = targetSpeed;
            targetSpeed = goToTarget.velocity;
        }
        
        if (!potapamSa) {
            // The ratio falls from 1 at the leg start to 0 at the target, moving speed from
            // initSpeed to targetSpeed, e.g. 0.004 and 0.002 at ratio 0.5 give 0.003; while
            // sinking speed is not blended but decays instead.
            float dist = distance / distance2;
            speed = initSpeed - targetSpeed;
            speed = dist * speed + targetSpeed;
        }

        // Distance is reused here as the length travelled this frame.
        distance = elapsedMS * speed;
        
        // Turn rate scales with speed and is capped at 0.0003 rad per millisecond, so a 16 ms
        // frame turns at most 0.0048 rad and a stopped ship does not turn.
        thetaY = thetaY * speed * 0.2f;
        if (thetaY>0.0003)
            thetaY = 0.0003f;
        else if (thetaY<-0.0003)
            thetaY = -0.0003f;
        uholOkoloY += thetaY * elapsedMS;

        float xOff = (float)(Math.cos(uholOkoloY));
        float zOff = -(float)(Math.sin(uholOkoloY));
        position.x += xOff * distance;
        position.z += zOff * distance;
        
        // The matrix is rebuilt from scratch each frame in this order: camera yaw, translation to
        // position, ship heading, then the sinking tilt below.
        loadIdentity();//vycisti modelovu maticu
        
        rotateY(Headset.radToDeg(cameraYaw));
        move(position);
        rotateY(Headset.radToDeg(uholOkoloY));
        _box.update(elapsedMS);
        
        if (potapamSa) {
            if (potapanie > 0) {
                // Tilt grows toward PI/2 or -PI/2 by the sign of potapanie; during the first 600
                // ms potapanie is 0, so nothing changes.
                if (uholNaklonenia < Math.PI/2)
                    uholNaklonenia += potapanie * elapsedMS;
                else 
                    uholNaklonenia = (float) (Math.PI/2);
            } else {
                if (uholNaklonenia > -Math.PI/2)
                    uholNaklonenia += potapanie * elapsedMS;
                else 
                    uholNaklonenia = (float) (-Math.PI/2);
            }

            rotateZ(Headset.radToDeg(uholNaklonenia));
            podVodou = _box.otoceneOkoloZ(uholNaklonenia);
            // Sinking speeds up with tilt, e.g. at PI/2 about 0.00053 is added to dy.
            position.y -= (dy + ( uholNaklonenia > 0 ? uholNaklonenia: -uholNaklonenia)*0.00034f) * elapsedMS;
            // Speed drops by 1e-6 per millisecond each millisecond and is floored at 0.
            if (speed > 0) speed -= elapsedMS * 1e-6f;
            if (speed < 0) speed =0;
        }
        // Insertion also writes cellIdsIn, which potentInSameCell and getPotentialColliders read
        // back.
        mriezka.insertObject(_box);
        
        if(_box._voda != null){
            //korekcia pohybu
            Matrix.translateM(this.waterAziModelMatrix, 0, 0, waterYoffset, 0);
            Matrix.scaleM(waterAziModelMatrix, 0, waterScaleX, waterScaleY, waterScaleZ);
        }
    }

    /**
     * The new leg starts from the current speed, so there is no jump in speed.
     */
    public void setTarget(Route.Target target) {
        goToTarget = target;
        float dx = goToTarget.position[0] - position.x;
        float dz = goToTarget.position[1] - position.z;
        distance2 = (dx*dx + dz*dz);
        if (distance2 == 0) distance2 = 0.0000001f;
        initSpeed = speed;
        targetSpeed = goToTarget.velocity;
    }
    
    public void zasah(Torpedo torpedo) {
        life -= torpedo.make_damage;
        if (life<=0)
            potopLod(torpedo.position.x, torpedo.position.z);
    }
    
    /**
     * Repeated fatal hits are ignored once sinking has started.
     */
    protected void potopLod(final float x, final float z) {
        if (potapamSa) return;
        potapanie = 0;
        potapamSa = true;
        dy = 0;
            
        // naklon a klesanie sa spustia s oneskorenim podla miesta zasahu
        final Timer timer = new Timer();
        timer.schedule( 
            new TimerTask() {
                float PosX;
                float PosZ;
                    
                private TimerTask init(float hitX, float hitZ) {
                    PosX = hitX;
                    PosZ = hitZ;
                    return this;
                }
                @Override
                public void run() {
                    timer.cancel();
                    // The sign comes from projecting the hit offset onto the heading, e.g. heading
                    // 0 and a hit 5 units ahead on x give -1.75e-4, so the ship tilts toward
                    // -PI/2; a hit behind tilts it the other way.
                    potapanie = -3.5e-5f * (float)((PosX - position.x) * Math.cos(uholOkoloY) - (PosZ - position.z) * Math.sin(uholOkoloY));
                    dy = 3.5e-5f ;
                }
            }.init(x, z), 
            600 
        ); 
    }

    /**
     * Returns true at once if obj already shares a cell; otherwise it probes the point 10 units
     * ahead along the heading and returns true only if that cell lies in the grid, is not one the
     * vessel occupies, and holds obj's box.
     */
    private boolean potentInSameCell(GameObject obj, double dx, double dz,
            UniformGrid mriezka) {
        double znemu =  1.0;
        List<BoundingBox> hranicneBoxy = mriezka.getPotentialColliders(_box);
        int i, count = hranicneBoxy.size();
        for (i=0; i<count; i++){
            if(hranicneBoxy.get(i).gameObj == obj){
                znemu = 0.9;
                break;
            }
        }
        if (znemu <1.0) return true;
        double xMiesto = position.x + znemu*( 10.0f * dx);
        double zMiesto = position.z + znemu*( 10.0f * dz);
        //najdem kde je jeho bodik x, z v mriezke
        int li = (int)Math.floor((xMiesto - UniformGrid.lowerLeft[0]) / UniformGrid.dx);
        int lj = (int)Math.floor((zMiesto - UniformGrid.lowerLeft[1]) / UniformGrid.dz);
        //najdi cell kde je objekt aktualne pozicia bodika
        if (li<0 || li> UniformGrid.columns -1 || lj<0 || lj> UniformGrid.rows -1) return false;
        final int poziciaIndex = li + lj*UniformGrid.columns;
        if (mriezka.mriezka.length <= poziciaIndex) return false;
        // Cells the vessel already occupies were covered by the collider scan above.
        if (cellIdsIn[0] == poziciaIndex || cellIdsIn[1] == poziciaIndex 
                || cellIdsIn[2] == poziciaIndex || cellIdsIn[3] == poziciaIndex) {
            return false;
        }
        int jCount = mriezka.mriezka[poziciaIndex].size();
        for (i=0; i < jCount; i++)
            if(mriezka.mriezka[poziciaIndex].get(i).gameObj == obj){
                        return true;
            }
        return false;
    }
    
    /**
     * Bends the heading away from obj with a weight that falls off with squared distance and grows
     * with speed and frame time.
     */
    public void avoidObj(GameObject obj, UniformGrid mriezka, long elapsedMS) {
        if (obj == null || obj == this) return;
        double dx = Math.cos(uholOkoloY);
        double dz = -Math.sin(uholOkoloY);
        if (!potentInSameCell(obj, dx, dz, mriezka))
            return;
        float difX = obj.position.x - position.x;
        float difZ = obj.position.z - position.z;
        
        double dist = difX*difX + difZ*difZ;
        if (dist == 0) return;
        float velkost = (float)Math.sqrt(dist);
        // jednotkova normala k smeru na objekt
        float normX = -difZ / velkost;
        float normZ = difX / velkost;

        //ostrost kolizie cim vacsie cislo v minus exponente tym ostrejšie otača
        float w = (float)Math.exp(koef2 * dist) * elapsedMS * speed;
        float dotProduct = (float)(normX * dx + normZ * dz);
        // A normal pointing backward is flipped and damped to 0.6, and above weight 0.006 the ship
        // is also pushed back along its heading and away from obj by 0.9 times the weight.
        if (dotProduct < 0) {
            //vypocitaj otocenie rieky o smer lode
            normX = -normX * 0.6f;
            normZ = -normZ * 0.6f;
            //korekcia pozicie utkneutie v riekach
            float posun;
            if (w>0.006f)
                posun = 0.9f * w;
            else 
                posun = 0;
            position.x -= posun * dx ;
            position.z -= posun * dz ;
            float pomer = posun / velkost;
            position.x -= difX * pomer;
            position.z -= pomer * difZ;
        }
        
        normX *= w;
        normZ *= w;
        //vypocitaj novú dr ahu sucet normalne vectorra z kolizie a víchrice
        uholOkoloY = (float)(Math.atan2(-(dz + normZ), (dx + normX)));
        
    }
    @Override
    public void addWater(ModelData wc){
        // Water scales come from the model's extents, with the depth divided by 0.075.
        waterScaleY = Math.abs(model.min_Y)/0.075f; //scale
        waterScaleX = model.max_X; //scale
        waterScaleZ = model.max_Z; //scale
        this._box.setWater(wc);
    }
    
    public static void loadSound(SoundPool pool, Context appContext) {
        AssetManager assets = appContext.getAssets();
        // The descriptor is closed after loading; on failure the stack trace is printed and
        // soundId is left as it was.
        try (AssetFileDescriptor horn = assets.openFd("sound/ship_horn.ogg")) {
            soundId = pool.load(horn, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void unloadSound(SoundPool soundpool) {
        if (soundpool!=null)
            soundpool.unload(soundId);
    }
}
