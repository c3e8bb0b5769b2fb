/*
 * Models a floating mine that drifts across the water, bobs on waves and, once hit or detonated,
 * explodes and sinks. All instances share one static model, and load must create it before any
 * constructor runs, because each constructor hands it to its own GameObject. Each frame, update
 * moves the mine by its fixed velocity and recomputes its height from the base depth Ypos plus
 * wave terms. It also destroys the mine and applies damage when the mine comes near the origin.
 * destroy passes an explosion to the owner's booms list on a timer thread, which later sets
 * sinking so that update lowers the mine until isDestroyed reports it gone.
 */
package sk.obnevel.vr.game.periscope.scene;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sk.obnevel.vr.game.periscope.renderer.Boom;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

public class Mina extends Element {

    private static ModelData model; //staticky model
    public GameObject mina_obj;
    private boolean active=true; //mina este nebla detonovana
    private boolean sinking=false; //klesanie na dno
    private float Ypos=0;
    private ArrayList<GameObject> actualColliders = new ArrayList<GameObject>();

    /**
     * Velocity in units per millisecond in the xz plane; update multiplies it by the frame time.
     */
    private Vector3D smer; //smerovy vektor pohybu (translacia)

    public Mina(Scenario owner, Vector3D position){
        super(owner);
        mina_obj=new GameObject(model);
        mina_obj.position = position;
        // Points the drift toward the origin in the xz plane. A mine spawned at (4, y, 3) gets
        // direction (-0.8, 0, -0.6), so at 0.00025 per ms it covers 0.004 units in a 16 ms frame.
        smer = new Vector3D(-position.x, 0,-position.z);
        smer.normalize();
        smer.scale(0.00025f);
        mina_obj.uholOkoloY=(float)(Math.random()*2*Math.PI);
        Ypos=position.y;
    }

    public Mina(Scenario owner, Vector3D position , Vector3D direction, float silaVetra){
        super(owner);
        mina_obj=new GameObject(model);
        mina_obj.position = position;
        smer = direction;
        smer.normalize();
        // Wind strength scales the base drift speed linearly, so silaVetra 2 doubles it to 0.0005
        // per ms.
        smer.scale(0.00025f*silaVetra);
        mina_obj.uholOkoloY=(float)(Math.random()*2*Math.PI);
        Ypos=position.y;
    }


    public void hit(){
        // The hit is counted here, before destroy, whose own guard only prevents a second
        // explosion.
        owner.hit_no++;
        destroy();
    }

    public void detonate(){
        destroy();
    }

    /**
     * The mine counts as afloat once its base depth is above -0.09. A mine starting at -0.2 needs
     * (0.2 - 0.09) / 0.0002 = 550 ms of rising to get there.
     */
    public boolean isActiveAndAfloat(){
        return active && Ypos>-0.09;
    }

    private void destroy(){
        // This guard gives one explosion and one timer per mine even when a hit, a detonation and
        // proximity all fire.
        if (!active) return; //uz bola zostrelena
        active = false;

        Timer timer = new Timer();
        // The explosion is placed just below the surface, at the mine's current x and a slightly
        // shifted z.
        Boom boom = new Boom(mina_obj.position.x, -0.1f, mina_obj.position.z+0.01f, owner.soundPool);

        TimerTask mujTimerTask = new TimerTask() {
            private Timer timer;
            private Boom boom;

            public TimerTask init(Timer t, Boom b){
                this.timer=t;
                this.boom=b;
                return this;
            }

            @Override
            public void run() {
                // The booms list is shared with code outside this timer thread, so the addition is
                // made under its lock.
                synchronized (owner.booms) {
                    owner.booms.add(boom);
                }
                try {
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Sinking starts about 260 ms after destroy: the 100 ms scheduling delay plus the
                // 160 ms sleep.
                sinking=true;
                // Cancelling the timer from inside its own task ends the background thread that
                // each destroy creates.
                timer.cancel(); //Terminate the timer thread
            }
        }.init(timer, boom);

        timer.schedule(mujTimerTask, 100); //delay in milliseconds
    }

    @Override
    public void update(long diff_time , float scene_aziY, float scene_polarZ ,UniformGrid grid){

        // Sinking takes priority. A live mine below zero rises instead and is clamped at 0, so it
        // settles on the surface.
        if (sinking){
            Ypos-=0.0005f*diff_time;
        }else if (active && Ypos<0){
            Ypos+=0.0002f*diff_time;
            if (Ypos>0) Ypos=0.0f;
        }

        mina_obj.position.x += smer.x*diff_time;
        mina_obj.position.z += smer.z*diff_time;
        // hojdanie na vlnach podla polohy z
        mina_obj.position.y = Ypos+(float)(Math.sin(mina_obj.position.z*5.0)*0.01-0.01);
        // A smaller, faster wave whose value also nudges the heading, so the mine rocks as it
        // drifts.
        float nip = (float) (Math.sin(mina_obj.position.z*20.0)*0.003);

        mina_obj.position.y += nip;
        mina_obj.uholOkoloY+=nip;


        mina_obj.update(diff_time, scene_aziY, scene_polarZ,grid);

        // A squared distance below 1.5 means within about 1.22 units of the origin. The active
        // check keeps the 100 damage from being applied more than once.
        if (active &&
                (mina_obj.position.x*mina_obj.position.x+
                mina_obj.position.z*mina_obj.position.z)<1.5f){
            destroy();
            owner.makeDamage(100); //destrukcia ak sa priblizi blizko
        }

    }

    @Override
    public void renderSolid(ModelData ignored, float[] projMatrix, float[] view) {
        mina_obj.renderObject(projMatrix, view);
    }

    /**
     * Creates the shared model only once, and this must happen before any mine is constructed.
     */
    public static void load(Context myContext){
        if (model == null)
            model = new ModelData("models/mina.geom.data", myContext);
    }

    public static ModelData getModel(){
        return model;
    }

    public static void setOGL(Context myContext){
        if (model != null)
            model.setOGL("shaders/lod.vert", "shaders/lod.frag","textures/mineUV256.png");
    }

    public static void unsetOGL(){
        model.unsetOGL();
    }


    @Override
    public boolean isDestroyed() {
        // From the surface at 0.0005 per ms, the mine needs roughly 1000 ms of sinking to pass
        // -0.5. The x bounds mirror lowerLeft[0], and z is bounded only from below.
        if ( (mina_obj.position.y<-0.5f && !active) // the mine has sunk too far
                || mina_obj.position.x < UniformGrid.lowerLeft[0] // the mine has traveled too far left
                || mina_obj.position.x > -UniformGrid.lowerLeft[0] // the mine has travelled too far to right
                || mina_obj.position.z < UniformGrid.lowerLeft[1] // the mine is to far down - too far from the ship
                ){
            // then it may be destroyed
            return true;
        } else{
            // otherwise it should not be destroyed or collected, since
            // the collision can occur over many grid cells
            return false;
        }

    }

    /**
     * Narrows the grid neighbours down to those passing the exact collision test. The same list
     * object is cleared and refilled on each call, so a caller that keeps the result sees it
     * change on the next call.
     */
    public ArrayList<GameObject> returnColliders(UniformGrid space) {
        actualColliders.clear();

        List<GameObject> potentialColliders = null;
        if (mina_obj!=null){
            potentialColliders = mina_obj.getPotentialColliders(space);
        }
        if (potentialColliders != null){
            for (int i = 0; i<potentialColliders.size(); i++){
                GameObject item = potentialColliders.get(i);
                if (mina_obj.inCollision(item)){
                    actualColliders.add(item);
                }
            }
        }
        return actualColliders;
    }
}
